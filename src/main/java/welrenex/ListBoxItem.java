/*
 * Holds an option's display text in a package-visible final field.
 */
package welrenex;

/**
 * An option of a page's list box: its text, whether it may be chosen, and its id.
 */
public class ListBoxItem {

    final String text;

    public ListBoxItem(String text, int enabled, int id) {
        this.text = text;
    }
}
