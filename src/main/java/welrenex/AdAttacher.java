/*
 * An ad source that also places another source's view into a layout.
 */
package welrenex;

/**
 * The place an ad's view is put into once it is made; getTarget is that place.
 */
public interface AdAttacher extends AdSource {
    void attach(AdSource source, AdLayout layout);
}
