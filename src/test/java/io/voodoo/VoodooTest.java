/*
 * Checks two things: the rating dialog that AppRater.Show builds on a bare Robolectric activity,
 * and the messages its buttons leave in UnityPlayer.MESSAGES. show() clears MESSAGES before
 * opening the dialog, so each test reads the first message its own click produced at index 0. A
 * third test starts FabricMultiDexApplication as the test application and checks that
 * FabricInitializer records an Android caller.
 */
package io.voodoo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import io.fabric.unity.android.FabricInitializer;
import io.voodoo.fabricmultidex.FabricMultiDexApplication;
import io.voodoo.voodooapprater.AppRater;
import io.voodoo.voodooapprater.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VoodooTest {

    private AlertDialog show() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.MESSAGES.clear();
        AppRater.Show(activity, activity, "Rate us", "Do you like it?", "Rate", "Later");
        // The latest dialog is the one Show just built, since a new activity is created for each
        // call.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void positiveButtonSendsRoundedStarsOnceRated() {
        AlertDialog dialog = show();
        assertEquals("Do you like it?", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        Button yes = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The positive button stays disabled until a non-zero rating is set, and setting the
        // rating back to 0 disables it again.
        assertFalse(yes.isEnabled());
        RatingBar rating = dialog.findViewById(R.id.rating);
        rating.setRating(3.5f);
        assertTrue(yes.isEnabled());
        rating.setRating(0f);
        assertFalse(yes.isEnabled());
        rating.setRating(3.5f);
        yes.performClick();
        // Idling runs anything the click posted to the main looper before MESSAGES is read.
        ShadowLooper.idleMainLooper();
        // Each message is object, method and argument; the 3.5-star rating goes out rounded to
        // "4".
        assertArrayEquals(new String[]{"VoodooAppRater", "OnPositiveButtonClick", "4"}, UnityPlayer.MESSAGES.get(0));
    }

    @Test
    public void neutralButtonSendsDecline() {
        AlertDialog dialog = show();
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        // The neutral button sends its method with an empty argument.
        assertArrayEquals(new String[]{"VoodooAppRater", "OnNeutralButtonClick", ""}, UnityPlayer.MESSAGES.get(0));
    }

    @Test
    @Config(application = FabricMultiDexApplication.class)
    public void applicationStartInitialisesFabric() {
        assertEquals(FabricInitializer.Caller.Android, FabricInitializer.initializedBy);
    }
}
