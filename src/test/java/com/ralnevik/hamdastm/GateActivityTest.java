/*
 * Drives GateActivity under Robolectric with TamperGuard's cached state forced through Gate. With
 * state 0, the activity must run the real checks, and the test expects them to fail, show a dialog
 * that cannot be cancelled, and end the task only after a click. With state 1, it expects the
 * launch intent to pass to MainActivity unchanged.
 */
package com.ralnevik.hamdastm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Listing TaskShadow here makes Shadow.extract return it for the activity, so the test can read
 * taskRemoved.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TaskShadow.class)
public class GateActivityTest {

    @Test
    public void failedGateShowsTheDialogWhoseButtonClosesTheTask() throws Exception {
        Gate.set(0);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs create, start and resume, so the dialog is actually shown before it is
        // inspected.
        GateActivity activity = Robolectric.buildActivity(GateActivity.class, launch).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        // The dialog text must match character for character, including the zero-width joiners.
        assertEquals("\u0628\u0631\u0646\u0627\u0645\u0647 \u062f\u0633\u062a\u200c\u06a9\u0627\u0631\u06cc \u0634\u062f\u0647\u061b \u0646\u0633\u062e\u0647\u200c\u06cc \u0631\u0633\u0645\u06cc \u0631\u0627 \u0627\u0632 official-app.example \u0646\u0635\u0628 \u06a9\u0646\u06cc\u062f",
                shadowOf(dialog).getMessage().toString());
        // On failure, nothing is forwarded and the activity stays open until the button is
        // pressed.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's button handler reaches the activity through a message on the main looper,
        // so idle() has to run before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // True here means finishAndRemoveTask was called, not just finish.
        assertTrue(((TaskShadow) Shadow.extract(activity)).taskRemoved);
    }

    @Test
    public void passedGateForwardsTheLaunchIntentToMainActivity() throws Exception {
        Gate.set(1);
        // An action, data and an extra are all set, so each one can be checked on the forwarded
        // intent.
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/a")).putExtra("k", "v");
        // create() alone is enough, because the forward and the finish have to be done by the end
        // of onCreate.
        GateActivity activity = Robolectric.buildActivity(GateActivity.class, launch).create().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(Uri.parse("https://example.org/a"), next.getData());
        assertEquals("v", next.getStringExtra("k"));
        assertTrue(activity.isFinishing());
        // This relies on Robolectric resetting the latest dialog between tests, so a dialog left
        // from the other test cannot show up here.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
