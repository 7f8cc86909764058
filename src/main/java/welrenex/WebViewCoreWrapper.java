/*
 * Wraps a web view core object in a named type; instances hold no fields.
 */
package welrenex;

/**
 * A web view's internal core (below API 19), as found by reflection.
 */
public class WebViewCoreWrapper {

    public WebViewCoreWrapper(Object core) {
    }
}
