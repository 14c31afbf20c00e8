/*
 * Starts MainActivity under Robolectric with the gate state forced through Gate. With state 0, the
 * activity must send the user back to GateActivity in a fresh task and never create the Capacitor
 * bridge. With state 1, the bridge must register SecureToken, load the local origin, and serve the
 * bundled page with Capacitor's JavaScript injected.
 */
package com.ralnevik.hamdastm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void failedGateRestartsGateActivityInAClearedTask() throws Exception {
        // State 0 makes MainActivity run the checks itself, and they fail under Robolectric.
        Gate.set(0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GateActivity.class.getName(), next.getComponent().getClassName());
        int cleared = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // The mask ignores other flags but needs both of these. If only NEW_TASK were set, the
        // result would be NEW_TASK and not equal to cleared.
        assertEquals(cleared, next.getFlags() & cleared);
        assertTrue(activity.isFinishing());
        // A null bridge shows the activity left before building Capacitor.
        assertNull(activity.getBridge());
    }

    @Test
    public void passedGateStartsTheBridgeOnTheBundledApp() throws Exception {
        Gate.set(1);
        // setup() runs the full lifecycle, so the bridge has loaded its start URL by the time it
        // is read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Bridge bridge = activity.getBridge();
        assertNotNull(bridge.getPlugin("SecureToken"));
        WebView webView = bridge.getWebView();
        String url = shadowOf(webView).getLastLoadedUrl();
        // Capacitor serves the bundled app from this local origin, so no page is fetched from the
        // network.
        assertEquals("http://localhost", url);

        // The WebView asks its client for the page; the bridge serves the bundled index.html
        // with Capacitor's native bridge injected.
        WebResourceResponse page = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, get(url + "/"));
        String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html.contains("<title>Hamdast</title>"));
        // androidBridge is the JavaScript interface name that Capacitor's native bridge script
        // refers to. Finding it shows the script was injected.
        assertTrue(html.contains("androidBridge"));
    }

    /**
     * A minimal main-frame GET with no headers, no redirect and no gesture, like a first page
     * load.
     */
    private static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
