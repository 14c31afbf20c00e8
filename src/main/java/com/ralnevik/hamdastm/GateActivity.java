package com.ralnevik.hamdastm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

/**
 * Gate activity: runs TamperGuard and, if the app is clean, forwards the
 * launch intent to MainActivity and finishes. If tampered, shows a Persian
 * message and closes the task, so the WebView is never reached.
 */
public class GateActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Synchronous check on the launch path.
        if (TamperGuard.check(this)) {
            // Copying the launch intent keeps its action, data and extras for MainActivity.
            Intent go = new Intent(getIntent());
            go.setClass(this, MainActivity.class);
            startActivity(go);
            // No transition animation.
            overridePendingTransition(0, 0);
            finish();
        } else {
            // The dialog cannot be cancelled. Its only button closes the whole task, so
            // MainActivity is never started.
            new AlertDialog.Builder(this)
                    .setMessage("\u0628\u0631\u0646\u0627\u0645\u0647 \u062f\u0633\u062a\u200c\u06a9\u0627\u0631\u06cc \u0634\u062f\u0647\u061b \u0646\u0633\u062e\u0647\u200c\u06cc \u0631\u0633\u0645\u06cc \u0631\u0627 \u0627\u0632 official-app.example \u0646\u0635\u0628 \u06a9\u0646\u06cc\u062f")
                    .setCancelable(false)
                    .setPositiveButton("\u0628\u0633\u062a\u0646", (d, w) -> finishAndRemoveTask())
                    .show();
        }
    }
}
