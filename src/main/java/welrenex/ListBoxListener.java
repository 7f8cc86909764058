/*
 * showListBox passes the options and whether more than one may be chosen; show puts the box on
 * screen.
 */
package welrenex;

import java.util.List;

/**
 * Shows the list box (an HTML select) a web page opens, below API 19.
 */
public interface ListBoxListener {

    void showListBox(List<ListBoxItem> items, boolean multiple);

    void show();
}
