/*
 * Calls SecureToken's set, get and clear the way the web app does. Each call posts a JSON message
 * to the WebView's androidBridge interface, then polls until the bridge evaluates a
 * window.Capacitor.fromNative reply with the same callbackId. Before each test, the in-memory
 * AndroidKeyStore provider is installed and the gate is marked passed, so MainActivity builds the
 * bridge. The stored value is read back from the SharedPreferences file hs_secure, key t.
 */
package com.ralnevik.hamdastm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.security.Security;

import keystore.AndroidKeyStoreProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Calls SecureToken the way the web app's JS does: through Capacitor's androidBridge. */
@RunWith(RobolectricTestRunner.class)
public class SecureTokenPluginTest {
    /**
     * A reply is this prefix, then the reply JSON, then one closing parenthesis.
     */
    private static final String REPLY = "window.Capacitor.fromNative(";

    private MainActivity activity;
    private WebView webView;
    /**
     * Gives each call its own callbackId. JUnit makes a new instance per test, so the first id in
     * every test is "1".
     */
    private int callbacks;

    @Before
    public void startBehindTheGate() throws Exception {
        // Security.addProvider does not add a provider whose name is already installed, so this is
        // a no-op after the first test. The provider's keys are static, so they outlive each test.
        Security.addProvider(new AndroidKeyStoreProvider()); // as the device has it
        Gate.set(1);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    @Test
    public void setThenGetGivesTheValueBackAndStoresItEncrypted() throws Exception {
        assertTrue(call("set", "{\"value\":\"token-123\"}").getBoolean("success"));
        String blob = prefs().getString("t", null);
        // The stored form is two Base64 parts joined by one colon, and the plaintext must not
        // appear in it.
        assertTrue(blob.matches("[A-Za-z0-9+/=]+:[A-Za-z0-9+/=]+"));
        assertFalse(blob.contains("token-123"));

        JSONObject got = call("get", "{}");
        assertEquals("token-123", got.getJSONObject("data").getString("value"));
    }

    @Test
    public void clearThenGetResolvesWithNull() throws Exception {
        call("set", "{\"value\":\"token-123\"}");
        assertTrue(call("clear", "{}").getBoolean("success"));
        JSONObject got = call("get", "{}");
        assertTrue(got.getBoolean("success"));
        JSONObject data = got.getJSONObject("data");
        // has and isNull together require value to be present as JSON null, not left out.
        assertTrue(data.has("value") && data.isNull("value"));
    }

    @Test
    public void setWithoutValueAndAlteredBlobReject() throws Exception {
        JSONObject noValue = call("set", "{}");
        assertFalse(noValue.getBoolean("success"));
        assertEquals("no value", noValue.getJSONObject("error").getString("message"));

        call("set", "{\"value\":\"token-123\"}");
        String blob = prefs().getString("t", null);
        int c = blob.indexOf(':') + 1; // the first ciphertext character
        // Swaps the first ciphertext character between A and B, so the blob stays valid Base64 but
        // decodes to different bytes. For example, ":Aq" becomes ":Bq", and get has to reject the
        // result.
        prefs().edit().putString("t", blob.substring(0, c) + (blob.charAt(c) == 'A' ? 'B' : 'A')
                + blob.substring(c + 1)).commit();
        JSONObject altered = call("get", "{}");
        assertFalse(altered.getBoolean("success"));
        assertEquals("secure get failed", altered.getJSONObject("error").getString("message"));
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("hs_secure", Context.MODE_PRIVATE);
    }

    /** Posts the call as native-bridge.js does and waits for the reply the bridge evaluates. */
    private JSONObject call(String method, String options) throws Exception {
        String id = String.valueOf(++callbacks);
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // callbackId, pluginId, methodName and options are the fields native-bridge.js posts. The
        // options text is spliced in as raw JSON.
        bridge.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"SecureToken\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        // The plugin may finish on another thread. Each round drains the main looper and then
        // sleeps 10 ms, so the wait gives up after about 500 × 10 ms = 5 s.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Only the last evaluated script is visible, so a script from an earlier call is
            // skipped by the callbackId check.
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(REPLY)) {
                // Strips the prefix and the final ")", leaving just the reply object.
                JSONObject reply = new JSONObject(js.substring(REPLY.length(), js.length() - 1));
                if (id.equals(reply.getString("callbackId"))) return reply;
            }
            Thread.sleep(10);
        }
        fail("no reply to " + method);
        // fail always throws; this return only satisfies the compiler.
        return null;
    }
}
