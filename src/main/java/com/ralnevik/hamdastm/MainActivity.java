package com.ralnevik.hamdastm;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Reached directly, the gate runs again. A cached pass skips the asset hashing.
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Enforce the gate even if this component is reached without GateActivity.
        if (!TamperGuard.passedAlready() && !TamperGuard.check(this)) {
            // Restarting in a cleared task lands on GateActivity. The cached fail there shows the
            // dialog.
            startActivity(new Intent(this, GateActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finishAndRemoveTask();
            // The framework requires super.onCreate to be called.
            super.onCreate(null);
            return;
        }
        // MUST register before BridgeActivity.onCreate (which creates the Bridge).
        registerPlugin(SecureTokenPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
