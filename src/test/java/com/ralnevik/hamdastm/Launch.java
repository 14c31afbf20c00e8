/*
 * Runs the app as the Android launcher would, and prints what it shows instead of asserting. It
 * looks up the package's launcher activity and builds it through setup. Then it presses the
 * positive button of the latest alert dialog, drains the main looper, and prints the dialog text,
 * the button label and whether the task was removed. It does not set TamperGuard's state, and it
 * needs the activity to have shown a dialog.
 */
package com.ralnevik.hamdastm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: does the Android launcher's part under Robolectric. Not a test (mvn test leaves it
 * out); run it with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TaskShadow.class)
public class Launch {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // This gives the intent for the activity the manifest marks MAIN and LAUNCHER. If there is
        // none, it is null and the next line throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String name = launch.getComponent().getClassName();
        System.out.println("Launcher activity: " + name);
        // asSubclass throws a ClassCastException if the named class is not an Activity.
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launch)
                .setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        System.out.println("Dialog: " + shadowOf(dialog).getMessage());
        System.out.println("Button: " + button.getText());
        button.performClick();
        // Runs the click's queued message, which finishes the activity.
        shadowOf(Looper.getMainLooper()).idle();
        // The returned object is a TaskShadow because of the @Config on this class.
        TaskShadow shadow = Shadow.extract(activity);
        System.out.println("Finished: " + activity.isFinishing() + ", task removed: " + shadow.taskRemoved);
    }
}
