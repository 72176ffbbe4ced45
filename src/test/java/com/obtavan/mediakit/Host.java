/*
 * Builds a Cordova shell around the plugin for Robolectric tests and offers helpers that call
 * actions the way the JavaScript bridge does. Before each test, `startApp` creates the activity
 * and reads the plugin entries from the app's config. It then builds a WebView whose
 * `sendPluginResult` records every result by callback id instead of delivering it to JavaScript.
 * The tests call `exec` to get a callback id, play the user and the OS with `grant` and
 * `answerPermissionDialog`, and finally wait with `ok` or `error`. These run the main looper until
 * a non-kept result arrives.
 */
package com.obtavan.mediakit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Cordova app shell around MediaKit: plugins from res/xml/config.xml, calls made as the JS bridge makes them. */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {

    /**
     * A minimal activity that forwards `onPause` to the Cordova WebView, so `controller.pause()`
     * reaches the plugin's pause handling.
     */
    public static class App extends AppCompatActivity {
        CordovaWebViewImpl webView;

        @Override
        protected void onPause() {
            super.onPause();
            webView.handlePause(true);
        }
    }

    protected ActivityController<App> controller;
    protected App activity;
    protected CordovaInterfaceImpl cordova;
    protected CordovaWebViewImpl webView;
    /**
     * Results can be sent from background threads while the test thread reads them, hence the
     * concurrent map and copy-on-write lists.
     */
    private final Map<String, List<PluginResult>> results = new ConcurrentHashMap<>();
    /**
     * A per-instance counter that keeps callback ids unique within a test; JUnit creates a new
     * instance for each test, so ids restart each time.
     */
    private int calls;

    @Before
    public void startApp() throws Exception {
        // FileProvider keeps a static cache of path mappings per authority. Clearing it makes each
        // test's new activity resolve its own cache and files directories instead of reusing
        // earlier ones.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();

        controller = Robolectric.buildActivity(App.class).setup();
        activity = controller.get();
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(activity);
        cordova = new CordovaInterfaceImpl(activity);
        // Overrides result delivery so nothing reaches a real JavaScript bridge; each result is
        // appended to its callback's list, and kept progress results are retained too.
        webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, parser.getPreferences())) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                results.computeIfAbsent(callbackId, k -> new CopyOnWriteArrayList<>()).add(result);
            }
        };
        // The activity needs the WebView to forward pause events to it.
        activity.webView = webView;
        webView.init(cordova, parser.getPluginEntries(), parser.getPreferences());
        // Must follow `webView.init`, because the plugin manager the interface hooks into is
        // created there.
        cordova.onCordovaInit(webView.getPluginManager());
    }

    /** Calls an action as cordova.exec does; returns the callback id. */
    protected String exec(String action, String jsonArgs) {
        // Ids look like MediaKit1, MediaKit2 and so on, matching the keys under which
        // `sendPluginResult` stores the answers.
        String id = "MediaKit" + (++calls);
        webView.getPluginManager().exec("MediaKit", action, id, jsonArgs);
        return id;
    }

    /** Plays the user who granted the permission before. */
    protected void grant(String permission) {
        // Grants the permission at the application level, so the plugin's permission checks see it
        // as already held.
        shadowOf(activity.getApplication()).grantPermissions(permission);
    }

    /** Plays the user and the OS: accepts the explanation dialog, then answers each requested permission. */
    protected void answerPermissionDialog(String permission, int... osAnswers) throws Exception {
        // Accepts the plugin's own explanation dialog; the looper is then idled so the plugin can
        // go on to make the OS permission request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The requested permission must come first, and the number of answers must match the
        // number of requested permissions, so a mismatch fails here rather than later.
        assertEquals(permission, asked.requestedPermissions[0]);
        assertEquals(osAnswers.length, asked.requestedPermissions.length);
        for (int i = 0; i < osAnswers.length; i++) {
            // Granted answers are also applied to the shadow application, so later permission
            // checks agree with what the OS reported.
            if (osAnswers[i] == PackageManager.PERMISSION_GRANTED) grant(asked.requestedPermissions[i]);
        }
        // Delivers the OS answer through Cordova, which routes it to the plugin by request code.
        cordova.onRequestPermissionResult(asked.requestCode, asked.requestedPermissions, osAnswers);
    }

    /** Every result sent so far to a callback, kept ones included. */
    protected List<PluginResult> sent(String id) {
        // Returns an empty list for an id that has received nothing yet, so callers can test for
        // emptiness without a null check.
        return results.getOrDefault(id, List.of());
    }

    /** Waits (running the main looper) for the callback's final result. */
    protected PluginResult last(String id) throws InterruptedException {
        // Polls every 10 ms for up to 10 seconds, idling the main looper on each pass so work the
        // plugin posts there can finish.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (PluginResult r : sent(id)) {
                // Kept results, such as download progress, are skipped, so only the result that
                // ends the callback is returned.
                if (!r.getKeepCallback()) return r;
            }
        }
        throw new AssertionError("no result for " + id);
    }

    protected JSONObject ok(String id) throws Exception {
        PluginResult r = last(id);
        // The message is used as the assertion text, so a failed call shows its error string.
        assertEquals(r.getMessage(), PluginResult.Status.OK.ordinal(), r.getStatus());
        // Returns null when the OK result is not JSON, for example a plain string or a bare
        // status.
        return r.getMessageType() == PluginResult.MESSAGE_TYPE_JSON ? new JSONObject(r.getMessage()) : null;
    }

    protected String error(String id) throws Exception {
        PluginResult r = last(id);
        assertEquals(r.getMessage(), PluginResult.Status.ERROR.ordinal(), r.getStatus());
        // Error results carry a string message, which tests match by prefix or in full.
        return r.getStrMessage();
    }
}
