/*
 * Serializable, final holder constructed from two level names, two more strings, a feature count,
 * a currency amount and a default value; its constructor body is empty, so instances carry no
 * fields.
 */
package welrenex;

import java.io.Serializable;

public final class AdConfig5 implements Serializable
{

    private static final long serialVersionUID = 6164269684142553284L;

    public AdConfig5(final String adLevel, final String hdLevel, final String hS,
            final String hS2, final int levelFeatures, final int currencyAmount,
            final String defaultValue)
    {

    }

}
