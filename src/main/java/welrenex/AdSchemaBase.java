/*
 * Serializable base that fixes the engine type at construction and leaves the render type to
 * subclasses.
 */
package welrenex;

import java.io.Serializable;

public abstract class AdSchemaBase implements AdSchema, Serializable
{

    private static final long serialVersionUID = 4231138971788339216L;
    private final int engineType;

    AdSchemaBase(final int eType)
    {
        this.engineType = eType;
    }

    @Override
    public final int getEngineType()
    {
        return engineType;
    }
}
