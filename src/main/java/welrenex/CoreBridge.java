/*
 * Implements ListBoxListener by remembering the list passed to showListBox and building an
 * AlertDialog from it in show, so showListBox must come first.
 */
package welrenex;

import android.app.AlertDialog;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Shows a page's list box as a dialog, below API 19, where the web view's own list box needs an
 * Activity.
 */
public class CoreBridge implements ListBoxListener {

    private final Context context;
    private final List<ListBoxItem> items = new ArrayList<ListBoxItem>();
    private boolean multiple;

    /**
     * The dialog needs neither the web view's core nor an executor.
     */
    public CoreBridge(Context context, WebViewCoreWrapper core, Executor executor) {
        this.context = context;
    }

    @Override
    public void showListBox(List<ListBoxItem> items, boolean multiple) {
        // The items are copied, so later changes to the caller's list do not reach the dialog.
        this.items.clear();
        this.items.addAll(items);
        this.multiple = multiple;
    }

    @Override
    public void show() {
        String[] texts = new String[items.size()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = items.get(i).text;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The multiple-choice list starts with every box unchecked, and the single list shows
        // plain items; neither one is given a click listener here.
        if (multiple) {
            builder.setMultiChoiceItems(texts, new boolean[texts.length], null);
        } else {
            builder.setItems(texts, null);
        }
        builder.show();
    }
}
