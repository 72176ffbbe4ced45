/*
 * Drives the plugin's quick, synchronous actions through the host's Cordova bridge and checks the
 * JSON or error each one sends back. Each test calls `exec` and then waits on the returned
 * callback id with `ok` or `error`. The Android side effects are then read from Robolectric
 * shadows: the WebView's last script, the window's navigation bar colour, started activities and
 * sent broadcasts. The permission tests also play the user through the explanation dialog and the
 * OS answers that `Host` provides.
 */
package com.obtavan.mediakit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.webkit.WebView;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import java.io.File;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class CoreActionsTest extends Host {

    /**
     * Dispatches insets with a 24 px top bar, a 48 px bottom bar and an IME of the given height to
     * the decor view, then returns the script the plugin evaluated. The main looper must be idled
     * first because the script is evaluated on it; without the idle, the last evaluated script
     * would be stale or null.
     */
    private String insetsScript(int imeBottom) {
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, imeBottom))
                .build();
        ViewCompat.dispatchApplyWindowInsets(activity.getWindow().getDecorView(), insets);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((WebView) webView.getView()).getLastEvaluatedJavascript();
    }

    @Test
    public void windowInsetsBecomeCssSizeVariables() {
        int screen = activity.getResources().getDisplayMetrics().heightPixels;
        // An IME bottom of 248 includes the 48 px navigation bar, so the keyboard's own height is
        // expected to be 248 - 48 = 200.
        String open = insetsScript(248);
        assertTrue(open, open.contains("set('kb-height', 200)"));
        // The visible height subtracts both bars and the keyboard from the full display height, so
        // a 2000 px screen would give 2000 - 24 - 48 - 200 = 1728.
        assertTrue(open, open.contains("set('visible-height', " + (screen - 24 - 48 - 200) + ")"));
        assertTrue(open, open.contains("set('screen-height', " + screen + ")"));
        assertTrue(open, open.contains("classList.add('keyboard-open')"));

        // An IME inset of 0 must both zero the variable and drop the class, so the keyboard-open
        // state cannot stick after the keyboard closes.
        String closed = insetsScript(0);
        assertTrue(closed, closed.contains("set('kb-height', 0)"));
        assertTrue(closed, closed.contains("classList.remove('keyboard-open')"));
    }

    @Test
    public void clearCacheDeletesThePluginCacheFiles() throws Exception {
        File dir = new File(activity.getCacheDir(), "mediakit");
        // The `&&` chain stops at the first step that fails, so the assertion only passes if the
        // directory and both files were all newly created.
        assertTrue(dir.mkdirs() && new File(dir, "a.jpg").createNewFile() && new File(dir, "b.mp4").createNewFile());
        // Both files live under cache/mediakit, so the reported count should be exactly 2 and the
        // directory should be left empty but present.
        assertEquals(2, ok(exec("clearCache", "[]")).getInt("deleted"));
        assertEquals(0, dir.list().length);
    }

    @Test
    public void isexistChecksPlainAndFileUriPaths() throws Exception {
        File f = new File(activity.getCacheDir(), "here.txt");
        assertTrue(f.createNewFile());
        JSONObject plain = ok(exec("isexist", "[\"" + f.getAbsolutePath() + "\"]"));
        assertTrue(plain.getBoolean("exists"));
        JSONObject uri = ok(exec("isexist", "[\"file://" + f.getAbsolutePath() + "\"]"));
        assertTrue(uri.getBoolean("exists"));
        assertEquals(f.getAbsolutePath(), uri.getString("localPath"));
        assertFalse(ok(exec("isexist", "[\"" + f.getAbsolutePath() + ".gone\"]")).getBoolean("exists"));
        // An empty path is rejected as an argument error rather than answered with `exists:
        // false`.
        assertTrue(error(exec("isexist", "[\"\"]")).startsWith("INVALID_ARGS"));
    }

    @Test
    public void setNavbarColorAppliesTheColour() throws Exception {
        ok(exec("set_navbar_color", "[\"#FF0000\"]"));
        assertEquals(Color.RED, activity.getWindow().getNavigationBarColor());
        // A string that cannot be parsed as a colour fails inside the action, which gives a
        // different error code from a missing argument.
        assertTrue(error(exec("set_navbar_color", "[\"reddish\"]")).startsWith("SET_NAVBAR_COLOR_FAILED"));
        assertTrue(error(exec("set_navbar_color", "[\"\"]")).startsWith("INVALID_ARGS"));
    }

    @Test
    public void hasPermissionsSplitsGrantedAndDenied() throws Exception {
        grant(Manifest.permission.CAMERA);
        // The plugin's short names are used, not Android permission strings; only CAMERA is
        // granted, so the other name must land in `denied`.
        JSONObject st = ok(exec("hasPermissions", "[[\"camera\",\"audioRecord\"]]"));
        assertEquals("[\"camera\"]", st.getJSONArray("granted").toString());
        assertEquals("[\"audioRecord\"]", st.getJSONArray("denied").toString());
    }

    /**
     * Starts a camera request and answers the explanation dialog and the OS prompt with the given
     * result; returns the callback id to wait on.
     */
    private String requestCameraThroughDialog(int osAnswer) throws Exception {
        String id = exec("requestPermissions", "[[\"camera\"]]");
        answerPermissionDialog(Manifest.permission.CAMERA, osAnswer);
        return id;
    }

    @Test
    public void requestPermissionsAnswersAtOnceOrAfterTheDialog() throws Exception {
        // A denial still arrives as an OK result; the failure is carried in the `ok` and `error`
        // fields, not in the callback status.
        JSONObject denied = ok(requestCameraThroughDialog(PackageManager.PERMISSION_DENIED));
        assertFalse(denied.getBoolean("ok"));
        assertEquals("PERMISSION_DENIED", denied.getString("error"));

        String declined = exec("requestPermissions", "[[\"camera\"]]");
        // Pressing the negative button on the explanation dialog ends the request without ever
        // asking the OS.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("PERMISSION_DENIED", ok(declined).getString("error"));

        String both = exec("requestPermissions", "[[\"camera\",\"audioRecord\"]]");
        // Camera is denied and audio granted, so one refusal among several permissions is enough
        // to make the whole request report `ok: false`.
        answerPermissionDialog(Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        assertFalse(ok(both).getBoolean("ok"));

        JSONObject granted = ok(requestCameraThroughDialog(PackageManager.PERMISSION_GRANTED));
        assertTrue(granted.getBoolean("ok"));
        assertEquals("requestPermissions", granted.getString("action"));

        // Once the permission is already held, the request is answered at once with the granted
        // and denied lists, and no dialog is shown.
        grant(Manifest.permission.CAMERA);
        JSONObject all = ok(exec("requestPermissions", "[[\"camera\"]]"));
        assertEquals("[\"camera\"]", all.getJSONArray("granted").toString());
        assertEquals(0, all.getJSONArray("denied").length());
    }

    @Test
    public void installOpensTheApkThroughTheFileProvider() throws Exception {
        File apk = new File(activity.getCacheDir(), "app.apk");
        assertTrue(apk.createNewFile());
        ok(exec("install", "[\"file://" + apk.getAbsolutePath() + "\"]"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/vnd.android.package-archive", view.getType());
        // The expected content Uri maps the file under the app cache to the `cache` path of the
        // host's FileProvider authority, so the installer never sees the raw file path.
        assertEquals("content://com.obtavan.mediakit.host.cdv.core.file.provider/cache/app.apk", view.getData().toString());
        // The read-grant flag is needed because the package installer runs in another app and
        // could not otherwise open the content Uri.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // A missing APK must end the call with an error status; the message itself is not checked.
        error(exec("install", "[\"" + apk.getAbsolutePath() + ".gone\"]"));
    }

    @Test
    public void reAlbumBroadcastsAScanAndAnswers() throws Exception {
        ok(exec("re_album", "[\"file:///sdcard/DCIM/a.jpg\"]"));
        // Only one broadcast is expected, so the scan request is the first entry in the
        // application's broadcast list.
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals("file:///sdcard/DCIM/a.jpg", scan.getData().toString());
        assertTrue(error(exec("re_album", "[\"\"]")).startsWith("INVALID_ARGS"));
    }
}
