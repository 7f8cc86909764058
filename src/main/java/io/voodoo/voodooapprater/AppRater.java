/*
 * Shows a rating dialog for a Unity game: an AlertDialog with the app icon, a message and a star
 * bar, whose two buttons report back to the Unity object "VoodooAppRater". The positive button
 * stays disabled until at least one star is set, and its message carries the rounded rating.
 */
package io.voodoo.voodooapprater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

public class AppRater {
    private static String TAG = "VoodooAppRater";

    public static void Show(Context context, final Activity activity, String title, String text, String btnYes, String btnNo) {
        String packageName = context.getPackageName();
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, R.style.VoodooRatingDialog);

        dialogBuilder.setTitle(title);
        // Back presses and outside taps cannot close the dialog, so the user has to leave through
        // one of its buttons.
        dialogBuilder.setCancelable(false);

        // If the icon lookup fails, the dialog is shown without an icon.
        try {
            Drawable icon = context.getPackageManager().getApplicationIcon(packageName);
            dialogBuilder.setIcon(icon);
        } catch (Exception ignored) { }

        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.rating_bar_layout, null);
        dialogBuilder.setView(view);

        final RatingBar ratingBar = view.findViewById(R.id.rating);
        TextView textView = view.findViewById(R.id.message);

        textView.setText(text);

        dialogBuilder.setPositiveButton(btnYes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The rating is rounded to a whole number and sent as text, e.g. 3.5 stars becomes
                // "4".
                UnityPlayer.UnitySendMessage("VoodooAppRater", "OnPositiveButtonClick", "" + Math.round(ratingBar.getRating()));
            }
        });

        dialogBuilder.setNeutralButton(btnNo, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UnityPlayer.UnitySendMessage("VoodooAppRater", "OnNeutralButtonClick", "");
            }
        });

        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();
        // getButton needs the dialog to be shown first; disabling the button here makes the user
        // pick a rating before confirming.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // A rating of one star or more enables the positive button, and going back to zero
                // disables it again.
                if (rating >= 1.0f) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        });
    }
}
