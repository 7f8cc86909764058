/*
 * A TaggedValue built from a name and a value, with an empty tag unless a tag is given.
 */
package welrenex;

public class NamedValue extends TaggedValue {
	public NamedValue(String name, String value) {
		super(name, "", value);
	}

	public NamedValue(String name, String tag, String value) {
		super(name, tag, value);
	}
}
