/*
 * Empty interface used as the type of a loader's listener field.
 */
package welrenex;

public interface AdLoadHandler
{
}
