/*
 * An immutable, serializable pair of strings set once in the constructor; neither is checked, so
 * either may be null.
 */
package welrenex;

import java.io.Serializable;

public final class KeyValuePair implements Serializable
{
	private static final long serialVersionUID = -7005991155640609510L;
	private final String key;
	private final String value;

	public KeyValuePair(String key, String value)
	{
		this.key = key;
		this.value = value;
	}

	public final String getKey()
	{
		return this.key;
	}

	public final String getValue()
	{
		return this.value;
	}
}
