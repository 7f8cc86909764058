/*
 * Contract exposing the two integer codes that pick an ad's engine and its render path.
 */
package welrenex;

public interface AdSchema
{
    int getEngineType();

    int getRenderType();
}
