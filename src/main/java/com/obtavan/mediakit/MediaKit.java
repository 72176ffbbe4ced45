package com.obtavan.mediakit;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.view.Window;

import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.media3.common.C;
import androidx.media3.common.Effect;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.effect.Presentation;
import androidx.media3.transformer.AudioEncoderSettings;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.DefaultEncoderFactory;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.EditedMediaItemSequence;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.Transformer;
import androidx.media3.transformer.VideoEncoderSettings;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One plugin instance serves every call from the WebView, so the fields below are shared between
 * actions, the UI thread and the pool threads that finish the work.
 */
public class MediaKit extends CordovaPlugin {

    /**
     * Request code for every runtime permission request: the requestPermissions action, the camera
     * actions and startRecord. onRequestPermissionResult ignores every other code.
     */
    private static final int REQ_PERMS        = 10101;
    /**
     * Request codes passed to startActivityForResult. onActivityResult tells the picker, photo and
     * video flows apart by these values.
     */
    private static final int REQ_PICK_MEDIA   = 20101;
    private static final int REQ_PICK_FILE    = 20102;
    private static final int REQ_TAKE_PHOTO   = 20103;
    private static final int REQ_RECORD_VIDEO = 20104;
    private static final String[] DEFAULT_DOC_MIME_TYPES = new String[] {
            "application/pdf",
            "text/plain",
            "text/csv",
            "text/markdown",
            "text/html",
            "application/json",
            "application/xml",
            "text/xml",
            "audio/*",
            "application/zip",
            "application/x-zip-compressed",
            "application/x-7z-compressed",
            "application/x-rar-compressed",
            "application/vnd.rar",
            "application/msword",
            "application/vnd.ms-excel",
            "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "application/vnd.oasis.opendocument.text",
            "application/vnd.oasis.opendocument.spreadsheet",
            "application/vnd.oasis.opendocument.presentation",
            "application/rtf",
            "application/epub+zip"
    };


    /**
     * Callback of the single outstanding picker, camera or permission request. The result handlers
     * copy it and set the field back to null before answering, so each parked callback is answered
     * at most once.
     */
    private CallbackContext pendingCallback;
    /**
     * Name of the action that parked pendingCallback. After a grant, onRequestPermissionResult
     * uses it to decide which flow to resume.
     */
    private String pendingAction;
    // Arguments kept while a permission request is in flight
    private JSONObject pendingArgs = null;
    private int lastImeBottom = -1;
    private int lastGestureBottom = -1;

    /**
     * Picker options stored by pickMedia and pickFile and read later by handlePickResult on a
     * worker thread. maxCount is clamped to 1..9, so 20 becomes 9 and 0 becomes 1.
     */
    private int pendingMaxCount = 9;
    /**
     * When true, handlePickResult tries to keep read access to each picked Uri beyond the current
     * session.
     */
    private boolean pendingPersist     = true;
    /**
     * When true, each pick is copied into the cache so that it gets a plain file path and
     * cachePath.
     */
    private boolean pendingCopyToCache = true;
    /**
     * FileProvider Uri handed to the camera app as EXTRA_OUTPUT. It is set together with
     * pendingOutputFile just before the camera is launched and cleared after its result.
     */
    private Uri pendingOutputUri = null;
    /**
     * File behind pendingOutputUri. onActivityResult checks its length to learn whether the camera
     * app wrote into it.
     */
    private File pendingOutputFile = null;
    /**
     * State of startAudioRecording and stopAudioRecordingAndResult. It is separate from the
     * audioRecorder fields used by startRecord and stopRecord.
     */
    private MediaRecorder recorder = null;
    private File recorderFile = null;
    /**
     * MediaRecorder of the startRecord flow. A pool thread creates it, and
     * internalStopAndCallback, internalStopNoEmit and cleanupRecorder each release it and set it
     * to null.
     */
    private MediaRecorder audioRecorder = null;
    /**
     * m4a target of the current recording. Every stop path clears it, so code that must delete the
     * file afterwards keeps its own reference first.
     */
    private File audioOutFile = null;
    /**
     * Wall-clock time at which recording started. It gives the reported duration and the under-500
     * ms rejection, and is 0 while idle.
     */
    private long audioStartAtMs = 0L;

    // Auto-stop for audio recording
    private final Handler audioHandler = new Handler(Looper.getMainLooper());
    /**
     * Auto-stop task posted on audioHandler. Every stop path removes it, so a timer from an
     * earlier recording cannot stop a later one.
     */
    private Runnable audioTimeoutRunnable = null;

    // Callback of stopRecord, also answered when recording stops automatically
    private CallbackContext pendingStopCallback = null;

    /**
     * Set as soon as startRecordInternal accepts a request and cleared by the stop paths. Both
     * stop methods return early when it is false, so when the timer and the user race, the second
     * stop does nothing.
     */
    private boolean isRecording = false;

    /**
     * Running downloads by downloadId. A download removes its own entry in its finally block, so
     * cancelling one that already ended answers NOT_FOUND. The map is concurrent because execute
     * and the pool threads both touch it.
     */
    private final ConcurrentHashMap<String, DownloadTask> downloadTasks = new ConcurrentHashMap<>();

    /**
     * Per-download state shared between the copy loop on a pool thread and cancelDownloadById.
     */
    static class DownloadTask {
        /**
         * Set by cancelDownloadById. The copy loop checks it after each read and throws
         * InterruptedIOException, so a cancel takes effect when the next chunk arrives.
         */
        final AtomicBoolean canceled = new AtomicBoolean(false);

        // MediaStore entry when saving to the public Downloads collection
        Uri publicUri = null;

        // Target file when saving to the app cache
        File cacheFile = null;

        private DownloadTask() {}
    }

    /**
     * Registers an insets listener on the decor view. On every insets change (keyboard shown or
     * hidden, system bars changing) it pushes the screen, visible and keyboard heights into the
     * page as CSS variables.
     */
    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();

        View root = cordova.getActivity().getWindow().getDecorView();

        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            // heightPixels is the display height in physical pixels. Each value is divided by
            // density below to give dp.
            int screenHeight = cordova.getActivity().getResources().getDisplayMetrics().heightPixels;
            float density = cordova.getActivity().getResources().getDisplayMetrics().density;

            Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
            Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());

            // Keyboard height above the system bars
            int imeHeight = Math.max(0, imeInsets.bottom - systemInsets.bottom);

            // Height left for content after system bars and keyboard
            int visibleHeight = screenHeight - systemInsets.top - systemInsets.bottom - imeHeight;

            // Worked example at density 2.75: screen 2400 px, top bar 110, bottom bar 66, IME
            // bottom 900. That gives imeHeight 834 and visibleHeight 1390 px, which truncate to
            // 872 dp screen, 505 dp visible and 303 dp keyboard.
            int screenHeightDp = (int) (screenHeight / density);
            int visibleHeightDp = (int) (visibleHeight / density);
            int imeHeightDp = (int) (imeHeight / density);

            // Logs every insets pass at error level under the MediaKit tag, which makes the sizes
            // easy to find in logcat.
            Log.e("MediaKit", String.format("MK_APPLY | Screen: %ddp | Visible: %ddp | KB: %ddp",
                    screenHeightDp, visibleHeightDp, imeHeightDp));

            // Expose the sizes as CSS variables (px and rem)
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Builds an arrow function that is called at once. For each value it sets
                    // --name in px (dp used as CSS px) and --name-rem divided by the root font
                    // size, e.g. 303 dp with a 16 px root gives 18.9375rem. It adds or removes the
                    // keyboard-open class on body depending on whether the keyboard height is
                    // above 0. The values are plain integers, so the string needs no escaping.
                    String fullJs =  "res => {" +
                            "  const rootSize = parseFloat(getComputedStyle(document.documentElement).fontSize);" +
                            "  const set = (name, dp) => {" +
                            "    document.documentElement.style.setProperty('--' + name, dp + 'px');" +
                            "    document.documentElement.style.setProperty('--' + name + '-rem', (dp / rootSize) + 'rem');" +
                            "  };" +
                            "  set('screen-height', " + screenHeightDp + ");" +
                            "  set('visible-height', " + visibleHeightDp + ");" +
                            "  set('kb-height', " + imeHeightDp + ");" +
                            "  document.body.classList." + (imeHeightDp > 0 ? "add" : "remove") + "('keyboard-open');" +
                            "}";

                    // The engine is called from the UI thread, which is why the script runs inside
                    // runOnUiThread. No result callback is needed.
                    webView.getEngine().evaluateJavascript("(" + fullJs + ")()", null);
                }
            });

            // Returning the insets unchanged lets the views below still receive and apply them.
            return insets;
        });
    }

    /**
     * Sets a --ime-bottom variable in px on the root element. It returns quietly when there is no
     * activity or web view engine and ignores script errors.
     */
    private void injectImeBottomToCss(int imeBottomPx) {
        final String js =
                "(() => {" +
                        "  document.documentElement.style.setProperty('--ime-bottom', '" + imeBottomPx + "px');" +
                        "})()";

        final Activity activity = (cordova != null) ? cordova.getActivity() : null;
        if (activity == null) return;

        activity.runOnUiThread(() -> {
            try {
                if (webView == null || webView.getEngine() == null) return;
                webView.getEngine().evaluateJavascript(js, null);
            } catch (Exception ignored) {}
        });
    }

    /**
     * Only raises the task's canceled flag and answers success at once. The download's own
     * callback later gets the canceled result, and cleanup happens on the download thread.
     */
    private void cancelDownloadById(String downloadId, CallbackContext cb) {
        if (downloadId == null || downloadId.isEmpty()) {
            cb.error("INVALID_ARGS: downloadId required");
            return;
        }

        DownloadTask t = downloadTasks.get(downloadId);
        if (t == null) {
            cb.error("NOT_FOUND");
            return;
        }

        t.canceled.set(true);
        cb.success();
    }

    /**
     * Starts one download on the thread pool and streams events to the same callback: progress
     * events keep it open, and a final done, canceled or error result closes it. timeoutMs
     * (default 30000) is used for both the connect and the read timeout. saveTo "downloads" writes
     * to the shared Downloads collection; any other value writes to the plugin cache.
     */
    private void startDownload(JSONObject args, CallbackContext cb) {
        final String url = args.optString("url", "");
        final String saveTo = args.optString("saveTo", "cache");
        final String filename = args.optString("filename", "");
        // Folder under shared storage used only for the "downloads" target.
        final String relativePath = args.optString("relativePath", "Download/escape");
        final int timeoutMs = args.has("timeoutMs") ? args.optInt("timeoutMs") : 30000;

        if (url == null || url.isEmpty()) {
            cb.error("INVALID_ARGS: url required");
            return;
        }

        // The id joins the current millis with a random number below 100000. The caller first sees
        // it in the initial progress event, which is how it gets the id for cancelDownload.
        final String downloadId = "dl_" + System.currentTimeMillis() + "_" + ((int)(Math.random() * 100000));
        final DownloadTask t = new DownloadTask();
        // Registered before the worker starts, so a cancel works from the first event on.
        downloadTasks.put(downloadId, t);

        // First event: received 0 and total -1, which gives percent 0, with the callback kept
        // open.
        emitProgress(cb, downloadId, 0, -1, true);

        cordova.getThreadPool().execute(() -> {
            HttpURLConnection conn = null;
            InputStream in = null;
            OutputStream out = null;

            Uri publicUri = null;
            File cacheFile = null;

            long received = 0;
            long total = -1;

            try {
                URL u = new URL(url);
                conn = (HttpURLConnection) u.openConnection();
                conn.setInstanceFollowRedirects(true);
                conn.setConnectTimeout(timeoutMs);
                conn.setReadTimeout(timeoutMs);

                // headers
                JSONObject headers = args.optJSONObject("headers");
                // Each key of the optional headers object becomes a request header, with its value
                // converted to a string by optString. Empty keys are skipped.
                if (headers != null) {
                    Iterator<String> it = headers.keys();
                    while (it.hasNext()) {
                        String k = it.next();
                        String v = headers.optString(k, "");
                        if (k != null && !k.isEmpty()) conn.setRequestProperty(k, v);
                    }
                }

                conn.connect();

                int code = conn.getResponseCode();
                // Any status outside 200..299, redirects left unresolved included, becomes an
                // IOException such as "HTTP 404" and takes the error path.
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code);
                }

                total = conn.getContentLengthLong(); // may be -1
                String mime = conn.getContentType();
                // Without a Content-Type the MIME type is guessed from the requested filename and
                // falls back to application/octet-stream.
                if (mime == null || mime.isEmpty()) {
                    mime = guessMimeType(filename);
                }

                // Target: public Downloads collection or app cache
                if ("downloads".equalsIgnoreCase(saveTo)) {
                    // Shared-storage target: a new MediaStore Downloads row is inserted and the
                    // body is written through its Uri.
                    ContentResolver cr = cordova.getActivity().getContentResolver();
                    ContentValues values = new ContentValues();

                    String displayName = (filename != null && !filename.isEmpty()) ? filename : ("dl_" + System.currentTimeMillis());
                    values.put(MediaStore.Downloads.DISPLAY_NAME, displayName);
                    values.put(MediaStore.Downloads.MIME_TYPE, mime);
                    // IS_PENDING 1 keeps the entry hidden from other apps while it is being
                    // written. The done branch sets it to 0, and the failure paths delete the row.
                    values.put(MediaStore.Downloads.IS_PENDING, 1);
                    // Places the file in this folder of shared storage, "Download/escape" unless
                    // the caller gives relativePath.
                    values.put(MediaStore.Downloads.RELATIVE_PATH, relativePath);

                    Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                    publicUri = cr.insert(collection, values);
                    // insert returns null when the row cannot be created, and that is treated as a
                    // failure.
                    if (publicUri == null) throw new IOException("MediaStore insert failed");

                    // Stored on the task as well as in the local variable. cleanupPartialDownload
                    // clears both task fields.
                    t.publicUri = publicUri;

                    out = cr.openOutputStream(publicUri, "w");
                    if (out == null) throw new IOException("openOutputStream failed");
                } else {
                    // Cache target: the same mediakit folder as the other outputs, so clearCache
                    // also deletes downloads kept here.
                    File baseDir = new File(cordova.getActivity().getCacheDir(), "mediakit");
                    if (!baseDir.exists()) baseDir.mkdirs();

                    // Without a filename the file is named dl_ followed by the current millis.
                    String name = (filename == null || filename.isEmpty()) ? ("dl_" + System.currentTimeMillis()) : filename;
                    File target = new File(baseDir, name);
                    // The canonical check rejects names that leave the folder. For example "../x"
                    // resolves to the cache dir itself and fails with "Invalid filename".
                    if (!isInsideDir(baseDir, target)) {
                        throw new IOException("Invalid filename: " + filename);
                    }
                    cacheFile = target;

                    // An earlier file with the same name is replaced.
                    if (cacheFile.exists()) {
                        cacheFile.delete();
                    }

                    t.cacheFile = cacheFile;
                    out = new FileOutputStream(cacheFile);
                }

                in = conn.getInputStream();
                // 64 KiB read buffer. A read may return fewer bytes, and only n bytes are written.
                byte[] buf = new byte[64 * 1024];
                long lastEmitTs = 0;
                int n;

                while ((n = in.read(buf)) != -1) {
                    // Checked after each read returns and before the chunk is written, so nothing
                    // is written after a cancel is seen.
                    if (t.canceled.get()) {
                        throw new InterruptedIOException("CANCELED");
                    }

                    out.write(buf, 0, n);
                    received += n;

                    // Throttle progress events to one per 200 ms
                    long now = System.currentTimeMillis();
                    // At most one progress event per 200 ms. The first chunk always emits because
                    // lastEmitTs starts at 0. With chunks every 50 ms, about every fourth chunk
                    // emits.
                    if (now - lastEmitTs >= 200) {
                        lastEmitTs = now;
                        emitProgress(cb, downloadId, received, total, true);
                    }
                }

                // flush
                out.flush();

                // A final progress event goes out regardless of the throttle, so the page sees the
                // last byte count before the done result.
                emitProgress(cb, downloadId, received, total, true);

                JSONObject done = new JSONObject();
                done.put("type", "done");
                done.put("downloadId", downloadId);
                done.put("received", received);
                done.put("total", total);
                // With a known total, percent is received*100/total rounded and capped at 100,
                // e.g. 1536 of 2048 bytes gives 75. With an unknown total the done event reports
                // 100.
                done.put("percent", (total > 0) ? (int)Math.min(100, Math.round(received * 100.0 / total)) : 100);

                if (publicUri != null) {
                    // release pending=0
                    ContentResolver cr = cordova.getActivity().getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Downloads.IS_PENDING, 0);
                    // Clearing IS_PENDING is what makes the finished download visible to other
                    // apps.
                    cr.update(publicUri, values, null, null);

                    done.put("publicUri", publicUri.toString());
                    done.put("mimeType", mime);
                    // name is the requested filename or empty. It never carries the dl_ display
                    // name used when no filename was given.
                    done.put("name", (filename != null && !filename.isEmpty()) ? filename : "");
                } else if (cacheFile != null) {
                    done.put("localPath", Uri.fromFile(cacheFile).toString());
                    done.put("cachePath", cacheFile.getAbsolutePath());
                    done.put("size", cacheFile.length());
                    done.put("mimeType", mime);
                    done.put("name", cacheFile.getName());
                }

                // keepCallback false ends the event stream for this download.
                PluginResult pr = new PluginResult(PluginResult.Status.OK, done);
                pr.setKeepCallback(false);
                cb.sendPluginResult(pr);

            } catch (InterruptedIOException cancel) {
                // cancel cleanup; a read or connect timeout lands here too and is reported as a failure
                cleanupPartialDownload(t, publicUri, cacheFile);
                try {
                    JSONObject canceled = new JSONObject();
                    canceled.put("type", "canceled");
                    canceled.put("downloadId", downloadId);
                    // A raised canceled flag is reported as an OK result of type canceled. Any
                    // other InterruptedIOException becomes an ERROR result that starts with
                    // DOWNLOAD_FAILED.
                    PluginResult pr = t.canceled.get() ? new PluginResult(PluginResult.Status.OK, canceled)
                            : new PluginResult(PluginResult.Status.ERROR, "DOWNLOAD_FAILED: " + cancel.getMessage());
                    pr.setKeepCallback(false);
                    cb.sendPluginResult(pr);
                } catch (Exception ignored) {}
            } catch (Exception e) {
                // error cleanup
                cleanupPartialDownload(t, publicUri, cacheFile);
                // The error text is DOWNLOAD_FAILED followed by the exception message, e.g.
                // "DOWNLOAD_FAILED: HTTP 500" or a MediaStore insert failure.
                PluginResult pr = new PluginResult(PluginResult.Status.ERROR, "DOWNLOAD_FAILED: " + e.getMessage());
                pr.setKeepCallback(false);
                cb.sendPluginResult(pr);
            } finally {
                // Streams are closed here, after the result has already been sent and after any
                // cleanup has deleted the partial output.
                try { if (in != null) in.close(); } catch (Exception ignored) {}
                try { if (out != null) out.close(); } catch (Exception ignored) {}
                if (conn != null) conn.disconnect();
                // The entry is removed last, so a cancel arriving after this point answers
                // NOT_FOUND.
                downloadTasks.remove(downloadId);
            }
        });
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. A separator is appended to
     * the base so that a sibling such as mediakit2 does not count as inside mediakit. The folder
     * itself is not inside itself.
     */
    private static boolean isInsideDir(File dir, File f) throws IOException {
        String base = dir.getCanonicalPath();
        String p = f.getCanonicalPath();
        return p.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Removes what a failed or cancelled download left: the MediaStore row and the partial cache
     * file. Errors are ignored, and both task fields are cleared.
     */
    private void cleanupPartialDownload(DownloadTask t, Uri publicUri, File cacheFile) {
        // public
        if (publicUri != null) {
            try {
                cordova.getActivity().getContentResolver().delete(publicUri, null, null);
            } catch (Exception ignored) {}
        }
        // cache
        try {
            if (cacheFile != null && cacheFile.exists()) cacheFile.delete();
        } catch (Exception ignored) {}
        t.publicUri = null;
        t.cacheFile = null;
    }

    /**
     * Sends one progress event. percent is 0 while the total is unknown and otherwise rounded and
     * capped at 100. keep true leaves the JavaScript callback registered for more events. JSON and
     * send errors are swallowed.
     */
    private void emitProgress(CallbackContext cb, String downloadId, long received, long total, boolean keep) {
        try {
            int percent = (total > 0) ? (int)Math.min(100, Math.round(received * 100.0 / total)) : 0;
            JSONObject p = new JSONObject();
            p.put("type", "progress");
            p.put("downloadId", downloadId);
            p.put("received", received);
            p.put("total", total);
            p.put("percent", percent);

            PluginResult pr = new PluginResult(PluginResult.Status.OK, p);
            pr.setKeepCallback(keep);
            cb.sendPluginResult(pr);
        } catch (Exception ignored) {}
    }

    /**
     * Chooses a MIME type from the file extension only, ignoring case. A null or unknown name
     * gives the fallback.
     */
    private String guessMimeType(String filenameGuess) {
        // Fallback when the server sends no content type
        String fallback = "application/octet-stream";

        if (filenameGuess == null) return fallback;
        String f = filenameGuess.toLowerCase();
        if (f.endsWith(".jpg") || f.endsWith(".jpeg")) return "image/jpeg";
        if (f.endsWith(".png")) return "image/png";
        if (f.endsWith(".gif")) return "image/gif";
        if (f.endsWith(".webp")) return "image/webp";
        if (f.endsWith(".mp4")) return "video/mp4";
        if (f.endsWith(".m4a")) return "audio/mp4";
        if (f.endsWith(".mp3")) return "audio/mpeg";
        if (f.endsWith(".pdf")) return "application/pdf";
        return fallback;
    }

    /**
     * Dispatches on the action name. Known actions return true even when they report a failure
     * through cb.error. Only an unknown action returns false. Several actions answer later from
     * other threads or result handlers.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext cb) throws JSONException {

        if ("re_album".equals(action)) {
            String path = (args != null && args.length() > 0) ? args.optString(0, "") : "";
            if (path == null || path.isEmpty()) {
                cb.error("INVALID_ARGS: path required");
                return true;
            }

            if(cordova != null){
                File f = new File(path.replaceFirst("file://", ""));
                Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                i.setData(Uri.fromFile(f));
                Activity activity = cordova.getActivity();
                if (activity == null) {
                    cb.error("NO_ACTIVITY");
                    return true;
                }

                activity.sendBroadcast(i);
            }

            cb.success();
            return true;
        }

        // set_navbar_color: Color.parseColor accepts forms such as #RRGGBB, #AARRGGBB and some
        // color names. A bad string throws and is reported as SET_NAVBAR_COLOR_FAILED. Window
        // changes run on the UI thread.
        if("set_navbar_color".equals(action)){
            String color = (args != null && args.length() > 0) ? args.optString(0, "") : "";
            if (color == null || color.isEmpty()) {
                cb.error("INVALID_ARGS: color required");
                return true;
            }

            Activity activity = cordova.getActivity();
            if (activity == null) {
                cb.error("NO_ACTIVITY");
                return true;
            }

            activity.runOnUiThread(() -> {
                try {
                    Window window = activity.getWindow();
                    if (window == null) {
                        cb.error("NO_WINDOW");
                        return;
                    }

                    window.setNavigationBarColor(Color.parseColor(color));
                    cb.success();
                } catch (Exception e) {
                    cb.error("SET_NAVBAR_COLOR_FAILED: " + e.getMessage());
                }
            });

            return true;
        }

        if ("isexist".equals(action)) {
            String inputPath = (args != null && args.length() > 0) ? args.optString(0, "") : "";
            if (inputPath == null || inputPath.isEmpty()) {
                cb.error("INVALID_ARGS: path required");
                return true;
            }

            try {
                String localPath = inputPath;
                if (inputPath.startsWith("file://")) {
                    localPath = Uri.parse(inputPath).getPath();
                }
                if (inputPath.startsWith("content://")) {
                    localPath = ensureLocalFilePath(inputPath);
                }

                // An empty or null local path counts as not existing. The reply echoes both the
                // given path and the path it resolved to.
                boolean exists = (localPath != null && localPath.length() > 0) && new File(localPath).exists();
                JSONObject out = new JSONObject();
                out.put("exists", exists);
                out.put("path", inputPath);
                out.put("localPath", localPath != null ? localPath : "");
                cb.success(out);
            } catch (Exception e) {
                cb.error("ISEXIST_FAILED: " + e.getMessage());
            }
            return true;
        }

        // download: missing options become an empty object, which then fails with "url required".
        if ("download".equals(action)) {
            JSONObject opt = (args != null && args.length() > 0) ? args.optJSONObject(0) : null;
            startDownload(opt != null ? opt : new JSONObject(), cb);
            return true;
        }

        if ("cancelDownload".equals(action)) {
            String downloadId = (args != null && args.length() > 0) ? args.optString(0, "") : "";
            cancelDownloadById(downloadId, cb);
            return true;
        }

        // hasPermissions: takes an array of keys such as camera or images and returns which of
        // them are granted, without asking the user.
        if ("hasPermissions".equals(action)) {
            cb.success(checkPermissions(args.optJSONArray(0)));
            return true;
        }

        if ("requestPermissions".equals(action)) {
            // keys such as "camera", "audioRecord", ...
            JSONArray keys = args.optJSONArray(0);
            // Keys are mapped to Android permission names with duplicates removed. Unknown keys
            // add nothing.
            List<String> need = mapToAndroidPermissions(keys);

            // Only the permissions not granted yet
            List<String> pending = new ArrayList<>();
            for (String p : need) {
                if (!cordova.hasPermission(p)) pending.add(p);
            }

            // When nothing is missing, every given key is reported as granted, unknown keys
            // included, and no dialog is shown.
            if (pending.isEmpty()) {
                JSONObject ok = new JSONObject();
                ok.put("granted", new JSONArray(mapToKeyList(keys)));
                ok.put("denied",  new JSONArray());
                cb.success(ok);
                return true;
            }

            Log.d("Mediakit CordovaPlugin", "\u5f00\u59cb\u8bf7\u6c42\u6743\u9650: "+pending);
            // The callback is parked until the system answers or the user declines the dialog.
            pendingCallback = cb;
            pendingAction = action;

            // Explain the first missing permission, then request all of them
            if (!cordova.hasPermission(pending.get(0))) {

                // A generic explanation that names the permission is used, and it is replaced by a
                // camera-specific text when CAMERA is the first missing permission.
                String tips = "\u6211\u4eec\u9700\u8981\u4f7f\u7528\u60a8\u7684\u6743\u9650:"+pending.get(0);
                if(Manifest.permission.CAMERA.equals(pending.get(0))){
                    tips = "\u6211\u4eec\u9700\u8981\u4f7f\u7528\u60a8\u7684\u6444\u50cf\u5934\u6765\u62cd\u7167\uff0c\u5f55\u50cf\u6216\u626b\u63cf\u4e8c\u7ef4\u7801\u3002\u7528\u4e8e\u804a\u5929\u6216\u66f4\u65b0\u5934\u50cf";
                }
                // The dialog cannot be dismissed by back or outside taps, so only its two buttons
                // close it. The positive one requests every missing permission in one system
                // dialog. The negative one answers through declinePermission with
                // PERMISSION_DENIED.
                new AlertDialog.Builder(cordova.getActivity())
                        .setTitle("\u6743\u9650\u8bf4\u660e")
                        .setMessage(tips)
                        .setPositiveButton("\u5141\u8bb8", (dialog, which) -> {
                            cordova.requestPermissions(this, REQ_PERMS, pending.toArray(new String[0]));
                        })
                        .setNegativeButton("\u53d6\u6d88", (dialog, which) -> declinePermission())
                        .setCancelable(false)
                        .show();
            }

            return true;
        }

        // compressImage: runs synchronously inside execute and answers with doCompressImage's
        // result or COMPRESS_IMAGE_FAILED.
        if ("compressImage".equals(action)) {
            JSONObject opt = (args != null) ? args.optJSONObject(0) : null;
            try {
                if (opt == null) opt = new JSONObject();
                JSONObject out = doCompressImage(opt);
                cb.success(out);
            } catch (Exception e) {
                cb.error("COMPRESS_IMAGE_FAILED: " + e.getMessage());
            }
            return true;
        }

        // compressVideo: startCompressVideo answers later from the Transformer listener.
        if ("compressVideo".equals(action)) {
            JSONObject opt = (args != null) ? args.optJSONObject(0) : null;
            if (opt == null) opt = new JSONObject();
            startCompressVideo(opt, cb);
            return true;
        }

        // pickMedia: opens the system document picker limited to images, videos or both and
        // answers in onActivityResult.
        if ("pickMedia".equals(action)) {
            JSONObject opt = (args != null) ? args.optJSONObject(0) : null;
            if (opt == null) opt = new JSONObject();

            pendingMaxCount = clamp(opt.optInt("maxCount", 9), 1, 9);
            pendingPersist = opt.optBoolean("persist", true);
            pendingCopyToCache = opt.optBoolean("copyToCache", true);

            JSONArray mediaTypes = opt.optJSONArray("mediaTypes");
            boolean wantImages = true, wantVideos = true;
            if (mediaTypes != null && mediaTypes.length() > 0) {
                wantImages = false;
                wantVideos = false;
                for (int i = 0; i < mediaTypes.length(); i++) {
                    String mt = mediaTypes.optString(i, "");
                    if ("image".equalsIgnoreCase(mt)) wantImages = true;
                    if ("video".equalsIgnoreCase(mt)) wantVideos = true;
                }
                if (!wantImages && !wantVideos) { wantImages = true; wantVideos = true; }
            }

            // OPEN_DOCUMENT returns document Uris that can be granted lasting access. Multi-select
            // is always on, and maxCount is applied after the user returns, in handlePickResult.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            // enable multi-select
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

            if (wantImages && !wantVideos) intent.setType("image/*");
            else if (wantVideos && !wantImages) intent.setType("video/*");
            else {
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
            }

            pendingCallback = cb;
            pendingAction = action;

            // Wrapped in a chooser with a title. The request code lets onActivityResult route the
            // result to handlePickResult.
            cordova.startActivityForResult(this, Intent.createChooser(intent, "\u9009\u62e9\u5a92\u4f53\u6587\u4ef6"), REQ_PICK_MEDIA);
            return true;
        }

        // pickFile: same flow as pickMedia, but filtered by the caller's mimeTypes or by
        // DEFAULT_DOC_MIME_TYPES.
        if ("pickFile".equals(action)) {
            JSONObject opt = (args != null) ? args.optJSONObject(0) : null;
            if (opt == null) opt = new JSONObject();

            pendingMaxCount = clamp(opt.optInt("maxCount", 9), 1, 9);
            pendingPersist = opt.optBoolean("persist", true);
            pendingCopyToCache = opt.optBoolean("copyToCache", true);

            JSONArray mimeTypes = opt.optJSONArray("mimeTypes");

            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            // enable multi-select for file picks
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

            if (mimeTypes != null && mimeTypes.length() > 0) {
                intent.setType("*/*");
                String[] mimes = new String[mimeTypes.length()];
                for (int i = 0; i < mimeTypes.length(); i++) {
                    mimes[i] = mimeTypes.optString(i, "*/*");
                }
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimes);
            } else {
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, DEFAULT_DOC_MIME_TYPES);
            }

            pendingCallback = cb;
            pendingAction = action;

            cordova.startActivityForResult(this, Intent.createChooser(intent, "\u9009\u62e9\u6587\u4ef6"), REQ_PICK_FILE);
            return true;
        }

        // takePhoto: the callback is parked here so that a permission grant can resume this action
        // through onRequestPermissionResult.
        if ("takePhoto".equals(action)) {
            pendingCallback = cb;
            pendingAction = action;
            startTakePhoto(action, cb);
            return true;
        }

        // recordVideo: defaults are 120 s and quality 1. The options go into pendingArgs so that a
        // permission grant can replay the call with them.
        if ("recordVideo".equals(action)) {
            JSONObject opt = (args != null) ? args.optJSONObject(0) : null;
            int maxDurationSec = (opt != null) ? opt.optInt("maxDurationSec", 120) : 120;
            int quality = (opt != null) ? opt.optInt("quality", 1) : 1;
            pendingCallback = cb;
            pendingAction = action;
            pendingArgs = opt;
            startRecordVideo(action, args, maxDurationSec, quality, cb);
            return true;
        }

        // captureMedia: unlike takePhoto and recordVideo, it fails at once without the camera
        // permission instead of asking for it.
        if ("captureMedia".equals(action)) {

            if (!cordova.hasPermission(Manifest.permission.CAMERA)) {
                cb.error("NO_PERMISSION: camera");
                return true;
            }

            JSONObject opt = (args != null) ? args.optJSONObject(0) : null;
            if (opt == null) opt = new JSONObject();

            boolean allowPhoto = opt.optBoolean("allowPhoto", true);
            boolean allowVideo = opt.optBoolean("allowVideo", true);

            int maxDurationSec = opt.optInt("maxDurationSec", 120);
            // Any quality other than 0 is treated as 1.
            int quality = opt.optInt("quality", 1) != 0 ? 1 : 0;

            pendingCallback = cb;
            pendingAction = action;

            showCaptureChooser(action, args, allowPhoto, allowVideo, maxDurationSec, quality, cb);
            return true;
        }


        if ("startRecord".equals(action)) {
            JSONObject opt = (args != null) ? args.optJSONObject(0) : null;
            startRecord(opt != null ? opt : new JSONObject(), cb);
            return true;
        }
        if ("stopRecord".equals(action)) {
            stopRecord(cb);
            return true;
        }
        if ("cancelRecord".equals(action)) {
            cancelRecord(cb);
            return true;
        }

        // generateVideoThumbnail: runs synchronously. Extraction failures still answer success,
        // with empty thumbnail paths and usually an error key.
        if ("generateVideoThumbnail".equals(action)) {
            JSONObject opt = (args != null) ? args.optJSONObject(0) : null;
            if (opt == null) opt = new JSONObject();

            String inputPath = opt.optString("inputPath", "");
            long timeMs      = opt.optLong("timeMs", 0);

            if (inputPath == null || inputPath.isEmpty()) {
                cb.error("INVALID_ARGS: inputPath required");
                return true;
            }

            JSONObject out = generateThumbnail(inputPath, timeMs);
            cb.success(out);
            return true;
        }

        // clearCache: deletes the files in the plugin cache folder and returns how many were
        // removed.
        if ("clearCache".equals(action)) {
            cb.success(clearCacheDir());
            return true;
        }

        if ("install".equals(action)) {
            // getString throws JSONException when there is no first argument. That exception
            // leaves execute instead of reaching cb.error.
            String apkPath = args.getString(0);
            if (apkPath == null || apkPath.isEmpty()) {
                cb.error("APK \u8def\u5f84\u4e0d\u80fd\u4e3a\u7a7a");
                return true;
            }
            installApk(apkPath, cb);
            return true;
        }
        
        cb.error("Unknown action: " + action);
        return false;
    }

    /**
     * Only the four request codes below are handled. Results arriving while no callback is parked
     * are dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        CallbackContext cb = pendingCallback;
        if (cb == null) return;

        // Both pickers clear the parked state first, then answer CANCELLED when the user backs out
        // or no data came back.
        if (requestCode == REQ_PICK_FILE || requestCode == REQ_PICK_MEDIA) {
            pendingCallback = null;
            pendingAction = null;

            if (resultCode != Activity.RESULT_OK || data == null) {
                cb.error("CANCELLED");
                return;
            }

            // Copying the picks can take long: off the main thread
            cordova.getThreadPool().execute(() -> {
                try {
                    // handlePickResult reads pendingMaxCount, pendingPersist and
                    // pendingCopyToCache as they are when this worker runs.
                    JSONObject ret = handlePickResult(data);
                    cb.success(ret);
                } catch (Exception e) {
                    cb.error("PICK_FAILED: " + e.getMessage());
                }
            });
            return;
        }
        
        if (requestCode == REQ_TAKE_PHOTO) {
            pendingCallback = null;
            pendingAction = null;

            // A non-OK result is reported with diagnostics. For example "TAKE_PHOTO_CANCELLED
            // resultCode=0 dataUri=null pendingLen=0", because startTakePhoto creates the output
            // file empty, and pendingLen is -1 when the file is missing.
            if (resultCode != Activity.RESULT_OK) {
                long len = (pendingOutputFile != null && pendingOutputFile.exists()) ? pendingOutputFile.length() : -1;
                Uri dataUri = (data != null) ? data.getData() : null;
                cb.error("TAKE_PHOTO_CANCELLED resultCode=" + resultCode + " dataUri=" + dataUri + " pendingLen=" + len);
                pendingOutputFile = null;
                pendingOutputUri = null;
                return;
            }

            try {
                File outFile = pendingOutputFile;

                // Success needs a non-empty file. startTakePhoto creates the file beforehand, so
                // exists() alone would not prove that the camera wrote anything.
                boolean ok = (outFile != null && outFile.exists() && outFile.length() > 0);
                // Some camera apps ignore EXTRA_OUTPUT and return a content Uri instead
                if (!ok) {
                    Uri dataUri = (data != null) ? data.getData() : null;
                    if (dataUri != null) {
                        try {
                            // Any failure of this copy is ignored, and the next fallback is tried.
                            copyUriToFile(dataUri, outFile);
                            ok = (outFile.exists() && outFile.length() > 0);
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                }

                // Last resort: the small preview bitmap in the "data" extra
                if (!ok && data != null && data.getExtras() != null) {
                    Object bmpObj = data.getExtras().get("data");
                    if (bmpObj instanceof Bitmap) {
                        try {
                            Bitmap bmp = (Bitmap) bmpObj;
                            // The preview bitmap is written to the same output file as a JPEG at
                            // quality 95.
                            saveBitmapToJpeg(bmp, outFile, 95);
                            ok = (outFile.exists() && outFile.length() > 0);
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                }
                if (!ok) {
                    Uri dataUri = (data != null) ? data.getData() : null;
                    cb.error("PHOTO_NOT_SAVED: file missing/empty, dataUri=" + dataUri);
                    return;
                }

                // The result always reports image/jpeg, whichever fallback produced the file.
                JSONObject ret = new JSONObject();
                ret.put("path", Uri.fromFile(outFile).toString());
                ret.put("cachePath", outFile.getAbsolutePath());
                ret.put("size", outFile.length());
                ret.put("mimeType", "image/jpeg");
                ret.put("name", outFile.getName());
                // Adds rotation, width and height from EXIF or the image header, and display
                // dimensions.
                enrichImageMeta(outFile, ret);

                try {
                    // Thumbnail with a longest edge of at most 720 at quality 85. If it fails, the
                    // result is sent without the thumb fields.
                    JSONObject t = makeImageThumb(outFile, 720, 85);
                    ret.put("thumbLocalPath", t.optString("thumbLocalPath", ""));
                    ret.put("thumbCachePath", t.optString("thumbCachePath", ""));
                    ret.put("thumbSize", t.optLong("thumbSize", 0L));
                    ret.put("thumbMimeType", t.optString("thumbMimeType", "image/jpeg"));
                    ret.put("thumbName", t.optString("thumbName", ""));
                    if (t.has("thumbWidth"))  ret.put("thumbWidth",  t.optInt("thumbWidth", 0));
                    if (t.has("thumbHeight")) ret.put("thumbHeight", t.optInt("thumbHeight", 0));
                } catch (Exception ignored) {}

                cb.success(ret);
            } catch (Exception e) {
                cb.error("TAKE_PHOTO_FAILED: " + e.getMessage());
            } finally {
                pendingOutputFile = null;
                pendingOutputUri = null;
            }
            return;
        }

        // Video capture follows the photo flow but without the preview-bitmap fallback.
        if (requestCode == REQ_RECORD_VIDEO) {
            pendingCallback = null;
            pendingAction = null;

            if (cb == null) {
                pendingOutputFile = null;
                pendingOutputUri = null;
                return;
            }
            if (resultCode != Activity.RESULT_OK) {
                long len = (pendingOutputFile != null && pendingOutputFile.exists()) ? pendingOutputFile.length() : -1;
                Uri dataUri = (data != null) ? data.getData() : null;
                cb.error("RECORD_VIDEO_CANCELLED resultCode=" + resultCode + " dataUri=" + dataUri + " pendingLen=" + len);
                pendingOutputFile = null;
                pendingOutputUri = null;
                return;
            }

            try {
                File outFile = pendingOutputFile;

                boolean ok = (outFile != null && outFile.exists() && outFile.length() > 0);
                // Fall back to the returned content Uri
                if (!ok) {
                    Uri dataUri = (data != null) ? data.getData() : null;
                    if (dataUri != null && outFile != null) {
                        // Unlike the photo flow, a failed copy here is not caught locally. It ends
                        // in RECORD_VIDEO_FAILED.
                        copyUriToFile(dataUri, outFile);
                        ok = (outFile.exists() && outFile.length() > 0);
                    }
                }

                if (!ok) {
                    Uri dataUri = (data != null) ? data.getData() : null;
                    cb.error("VIDEO_NOT_SAVED: file missing/empty, dataUri=" + dataUri);
                    return;
                }

                JSONObject ret = new JSONObject();
                ret.put("path", Uri.fromFile(outFile).toString());
                ret.put("cachePath", outFile.getAbsolutePath());
                ret.put("size", outFile.length());
                ret.put("mimeType", "video/mp4");
                ret.put("name", outFile.getName());

                try {
                    // Adds width, height, duration, rotation, display dimensions and isPortrait
                    // when the file can be read.
                    enrichVideoMeta(outFile, ret);
                } catch (Exception ignored) {}

                try {
                    // generateThumbnail names its size, type and name keys without the thumb
                    // prefix, so they are renamed here.
                    JSONObject t = generateThumbnail(outFile.getAbsolutePath(), 0L);
                    if (t != null) {
                        ret.put("thumbLocalPath", t.optString("thumbLocalPath", ""));
                        ret.put("thumbCachePath", t.optString("thumbCachePath", ""));
                        ret.put("thumbSize", t.optLong("size", 0L));
                        ret.put("thumbMimeType", t.optString("mimeType", "image/jpeg"));
                        ret.put("thumbName", t.optString("name", ""));
                        if (t.has("thumbWidth"))  ret.put("thumbWidth",  t.optInt("thumbWidth", 0));
                        if (t.has("thumbHeight")) ret.put("thumbHeight", t.optInt("thumbHeight", 0));
                    }
                } catch (Exception ignored) {}

                cb.success(ret);
            } catch (Exception e) {
                cb.error("RECORD_VIDEO_FAILED: " + e.getMessage());
            } finally {
                pendingOutputFile = null;
                pendingOutputUri = null;
            }
            return;
        }
    }

    /**
     * Streams the Uri's content into destFile, replacing what was there. The loop stops when read
     * returns 0 or -1. Failures to open or copy are thrown to the caller.
     */
    private void copyUriToFile(Uri srcUri, File destFile) throws Exception {
        if (srcUri == null || destFile == null) throw new IllegalArgumentException("srcUri or destFile is null");

        ContentResolver cr = cordova.getActivity().getContentResolver();
        InputStream in = null;
        OutputStream out = null;

        try {
            in = cr.openInputStream(srcUri);
            if (in == null) throw new Exception("Cannot open input stream for uri: " + srcUri);

            out = new FileOutputStream(destFile, false);
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.flush();
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignored) {}
            if (out != null) try { out.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Writes the bitmap as JPEG at the given quality and replaces destFile. The stream is closed
     * even when compress throws.
     */
    private void saveBitmapToJpeg(Bitmap bmp, File destFile, int quality) throws Exception {
        if (bmp == null || destFile == null) throw new IllegalArgumentException("bitmap or destFile is null");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(destFile, false);
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            fos.flush();
        } finally {
            if (fos != null) try { fos.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Gathers the picked Uris, from ClipData when present (multi-select) and otherwise from
     * getData. A LinkedHashSet drops duplicates and keeps their order. For example, 12 picks with
     * maxCount 9 give 9 items, selectedCount 12 and truncated true.
     */
    private JSONObject handlePickResult(Intent data) throws Exception {
        LinkedHashSet<Uri> uniq = new LinkedHashSet<>();

        Uri single = data.getData();
        ClipData clip = data.getClipData();

        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri u = clip.getItemAt(i).getUri();
                if (u != null) uniq.add(u);
            }
        } else if (single != null) {
            uniq.add(single);
        }

        int selectedCount = uniq.size();
        boolean truncated = selectedCount > pendingMaxCount;

        JSONArray list = new JSONArray();
        int taken = 0;

        for (Uri uri : uniq) {
            if (taken >= pendingMaxCount) break;

            // persist permission
            if (pendingPersist) {
                // Only the read and write grant bits of the result intent are passed on. When the
                // grant cannot be kept, takePersistableUriPermission throws, and that failure is
                // ignored.
                int flags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                try {
                    cordova.getActivity().getContentResolver().takePersistableUriPermission(uri, flags);
                } catch (Exception ignored) {
                }
            }

            JSONObject item = queryMeta(uri);

            if (pendingCopyToCache) {
                JSONObject copy = copyToCache(uri, item.optString("name", ""), item.optString("mimeType", ""));
                // One failed copy aborts the whole pick with PICK_FAILED. Files already copied for
                // earlier items stay in the cache.
                if (copy.has("error")) throw new IOException("copyToCache failed: " + copy.optString("error"));
                item.put("path", copy.optString("path", ""));
                item.put("cachePath", copy.optString("cachePath", ""));
                // The provider's size is kept. The copied byte count is used only when the
                // provider reported -1 or 0.
                if (item.optLong("size", -1) <= 0 && copy.optLong("size", -1) > 0) {
                    item.put("size", copy.optLong("size"));
                }
                // Without a cache copy, images get no width or height, because enrichDimensions
                // reads images only through cachePath.
                enrichDimensions(item);
            } else {
                enrichDimensions(item);
            }

            list.put(item);
            taken++;
        }

        JSONObject result = new JSONObject();
        result.put("items", list);
        result.put("selectedCount", selectedCount);
        result.put("maxCount", pendingMaxCount);
        result.put("truncated", truncated);
        return result;
    }

    /**
     * Best effort: adds width and height, and for videos also duration and rotation, to a picked
     * item. Any failure leaves the item as it was.
     */
    private void enrichDimensions(JSONObject item) {
        try {
            String mimeType = item.optString("mimeType", "");
            String cachePath = item.optString("cachePath", "");
            String path = item.optString("path", "");

            // Image sizes come from a bounds-only decode, which reads the header and no pixels.
            // The EXIF orientation is not applied here.
            if (mimeType.startsWith("image/")) {
                if (cachePath == null || cachePath.isEmpty()) return;

                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(cachePath, opt);
                if (opt.outWidth > 0 && opt.outHeight > 0) {
                    item.put("width",  opt.outWidth);
                    item.put("height", opt.outHeight);
                }
            } else if (mimeType.startsWith("video/")) {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                    // Prefer cache file (stable)
                    if (cachePath != null && !cachePath.isEmpty()) {
                        mmr.setDataSource(cachePath);
                    } else if (path != null && path.startsWith("file://")) {
                        mmr.setDataSource(Uri.parse(path).getPath());
                    } else if (path != null && path.startsWith("content://")) {
                        mmr.setDataSource(cordova.getActivity(), Uri.parse(path));
                    } else {
                        String uriStr = item.optString("uri", "");
                        if (uriStr.startsWith("content://")) {
                            mmr.setDataSource(cordova.getActivity(), Uri.parse(uriStr));
                        }
                    }

                    String wStr     = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    String hStr     = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    String durStr   = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    String rotStr   = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

                    int w   = (wStr != null)   ? Integer.parseInt(wStr)   : 0;
                    int h   = (hStr != null)   ? Integer.parseInt(hStr)   : 0;
                    int rot = (rotStr != null) ? Integer.parseInt(rotStr) : 0;

                    // Report display dimensions for rotated videos
                    if (rot == 90 || rot == 270) {
                        // For example, 1920x1080 with rotation 90 is reported as width 1080 and
                        // height 1920.
                        int tmp = w; w = h; h = tmp;
                    }

                    if (w > 0) item.put("width",  w);
                    if (h > 0) item.put("height", h);

                    if (durStr != null) item.put("duration", Long.parseLong(durStr));
                    item.put("rotation", rot);
                } finally {
                    try { mmr.release(); } catch (Exception ignored) {}
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Compresses one image to a new JPEG in the cache. It decodes with power-of-two subsampling,
     * applies the EXIF orientation, scales the longest edge down to maxEdge, flattens transparency
     * onto bgColor and writes at the given quality. GIFs are returned as they are, with skipped
     * true.
     */
    private JSONObject doCompressImage(JSONObject opt) throws Exception {
        String inputPathStr = opt.optString("inputPath", "");
        if (inputPathStr == null || inputPathStr.isEmpty()) throw new IllegalArgumentException("inputPath required");

        // Defaults are a 1280 px longest edge and quality 78. Quality is clamped to 1..100, so 0
        // becomes 1 and 150 becomes 100.
        int maxEdge = opt.optInt("maxEdge", 1280);
        int quality = opt.optInt("quality", 78);
        if (quality < 1) quality = 1;
        if (quality > 100) quality = 100;

        String bgHex = opt.optString("bgColor", "#FFFFFF");

        String localPath = ensureLocalFilePath(inputPathStr);

        String srcMime = guessImageMime(localPath);

        // GIFs are returned untouched
        if ("image/gif".equals(srcMime)) {
            File f = new File(localPath);
            JSONObject same = new JSONObject();
            same.put("skipped", true);
            same.put("reason", "gif");
            same.put("path", Uri.fromFile(f).toString());
            same.put("cachePath", f.getAbsolutePath());
            same.put("size", f.length());
            same.put("mimeType", "image/gif");
            same.put("name", f.getName());
            return same;
        }

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(localPath, bounds);

        int w0 = bounds.outWidth;
        int h0 = bounds.outHeight;
        if (w0 <= 0 || h0 <= 0) throw new IllegalStateException("decode bounds failed");

        // Halves until the sampled edge fits. For 4000x3000 and maxEdge 1280, 4000 and 2000 are
        // too big, and 4000/4 = 1000 fits, so inSample becomes 4 and decoding gives about
        // 1000x750.
        int maxSide = Math.max(w0, h0);
        int inSample = 1;
        while (maxSide / inSample > maxEdge) inSample *= 2;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = inSample;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Bitmap bmp = BitmapFactory.decodeFile(localPath, opts);
        if (bmp == null) throw new IllegalStateException("decode failed");

        // The orientation is applied to the decoded pixels, because BitmapFactory ignores the EXIF
        // orientation tag.
        bmp = applyExifRotationIfNeeded(localPath, bmp);

        int bw = bmp.getWidth();
        int bh = bmp.getHeight();
        float scale = 1f;

        int curMax = Math.max(bw, bh);
        // Scales again only when the decoded bitmap's longest edge still exceeds maxEdge. For
        // example, 1300x975 with maxEdge 1280 gives a scale of 0.9846 and 1280x960.
        if (curMax > maxEdge) scale = (float) maxEdge / curMax;

        // Factors very close to 1 skip rescaling, which avoids a copy that would change almost
        // nothing.
        if (scale < 0.999f) {
            int nw = Math.max(1, Math.round(bw * scale));
            int nh = Math.max(1, Math.round(bh * scale));
            Bitmap scaled = Bitmap.createScaledBitmap(bmp, nw, nh, true);
            if (scaled != bmp) bmp.recycle();
            bmp = scaled;
        }

        // JPEG has no alpha, so draw transparent images onto the background color
        if (bmp.hasAlpha()) {
            // The flattened copy replaces the source bitmap, which is then recycled.
            Bitmap flat = flattenToJpegBackground(bmp, bgHex);
            if (flat != bmp) bmp.recycle();
            bmp = flat;
        }

        // Output file named imgc_ plus millis plus 8 UUID characters, in the plugin cache folder.
        File outFile = createCacheFile("jpg", "imgc_");
        FileOutputStream fos = new FileOutputStream(outFile);
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, fos);
        fos.flush();
        fos.close();
        bmp.recycle();

        // Reads the written file's header back, so the reported width and height are those of the
        // actual JPEG.
        BitmapFactory.Options verify = new BitmapFactory.Options();
        verify.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(outFile.getAbsolutePath(), verify);

        JSONObject out = new JSONObject();
        out.put("path", Uri.fromFile(outFile).toString());
        out.put("cachePath", outFile.getAbsolutePath());
        out.put("size", outFile.length());
        out.put("mimeType", "image/jpeg");
        out.put("name", outFile.getName());
        out.put("width", verify.outWidth);
        out.put("height", verify.outHeight);

        out.put("skipped", false);
        out.put("srcSize", new File(localPath).length());
        out.put("srcMimeType", srcMime);

        return out;
    }

    /**
     * Reads up to 12 header bytes and matches the GIF, PNG, JPEG and RIFF/WEBP signatures. On no
     * match or a read error it uses the extension, and unknown extensions count as JPEG.
     */
    private String guessImageMime(String path) {
        // Sniff magic bytes first, fall back to the extension
        try (FileInputStream fis = new FileInputStream(path)) {
            byte[] head = new byte[12];
            int n = fis.read(head);
            if (n >= 6 && head[0]=='G' && head[1]=='I' && head[2]=='F') return "image/gif";
            if (n >= 8 && (head[0] & 0xFF)==0x89 && head[1]=='P' && head[2]=='N' && head[3]=='G') return "image/png";
            if (n >= 3 && (head[0] & 0xFF)==0xFF && (head[1] & 0xFF)==0xD8 && (head[2] & 0xFF)==0xFF) return "image/jpeg";
            if (n >= 12 && head[0]=='R' && head[1]=='I' && head[2]=='F' && head[3]=='F' &&
                    head[8]=='W' && head[9]=='E' && head[10]=='B' && head[11]=='P') return "image/webp";
        } catch (Exception ignored) {}

        String p = path.toLowerCase(Locale.ROOT);
        if (p.endsWith(".gif")) return "image/gif";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".webp")) return "image/webp";
        return "image/jpeg";
    }

    /**
     * Returns a new bitmap matching the EXIF orientation and recycles the source when a copy was
     * made. Rotations of 90, 180 and 270 and horizontal and vertical flips are handled. Any other
     * value, and any error, returns the source unchanged.
     */
    private Bitmap applyExifRotationIfNeeded(String path, Bitmap src) {
        try {
            ExifInterface ei = new ExifInterface(path);
            int ori = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            Matrix m = new Matrix();
            switch (ori) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    m.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    m.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    m.postRotate(270);
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    m.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    m.postScale(1, -1);
                    break;
                default:
                    return src;
            }

            Bitmap rotated = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
            if (rotated != src) src.recycle();
            return rotated;
        } catch (Exception ignored) {
            return src;
        }
    }

    /**
     * Draws the source over a solid background in a new ARGB bitmap. bgHex falls back to white
     * when it is empty or cannot be parsed. The source is not recycled here; callers do that.
     */
    private Bitmap flattenToJpegBackground(Bitmap src, String bgHex) {
        int bg = Color.WHITE;
        try {
            if (bgHex != null && !bgHex.isEmpty()) bg = Color.parseColor(bgHex);
        } catch (Exception ignored) {}

        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        c.drawColor(bg);
        c.drawBitmap(src, 0, 0, null);
        return out;
    }

    private String ensureLocalFilePath(String inputPathStr) throws Exception {
        if (inputPathStr.startsWith("file://")) {
            return Uri.parse(inputPathStr).getPath();
        }
        if (inputPathStr.startsWith("content://")) {
            Uri in = Uri.parse(inputPathStr);
            JSONObject info = queryMeta(in);
            JSONObject cp = copyToCache(in, info.optString("name", ""), info.optString("mimeType", ""));
            String cachePath = cp.optString("cachePath", "");
            if (cachePath == null || cachePath.isEmpty()) throw new IllegalStateException("copyToCache failed");
            return cachePath;
        }
        return inputPathStr;
    }

    /**
     * Transcodes a video with Media3 Transformer into a new mp4 in the cache, scaled to
     * targetHeight (default 720), with a chosen video bitrate and 128 kbps AAC audio. Argument and
     * preparation errors answer at once. The result or error comes later from the Transformer
     * listener.
     */
    private void startCompressVideo(JSONObject opt, CallbackContext cb) {
        String inputPathStr = opt.optString("inputPath", "");
        if (inputPathStr == null || inputPathStr.isEmpty()) {
            cb.error("INVALID_ARGS: inputPath required");
            return;
        }

        final int targetHeight = opt.optInt("targetHeight", 720);
        final int userVideoBitrate = opt.has("videoBitrate") ? opt.optInt("videoBitrate") : -1;

        final File outFile;
        try {
            outFile = createCacheFile("mp4", "vcomp_");
        } catch (Exception e) {
            cb.error("CREATE_CACHE_FILE_FAILED: " + e.getMessage());
            return;
        }

        String localPath;
        try {
            localPath = ensureLocalFilePath(inputPathStr);
        } catch (Exception e) {
            cb.error("INPUT_PREP_FAILED: " + e.getMessage());
            return;
        }

        final long t0 = System.currentTimeMillis();
        final long srcSize = new File(localPath).length();
        final int srcBitrate = getVideoBitrate(localPath);

        // Worked cases. A 4 Mbps source with no user rate gets 1 Mbps. A 500 kbps source gets the
        // 350 kbps floor, since the cap is 450 kbps. A user rate of 5 Mbps on a 4 Mbps source is
        // cut to 3.6 Mbps. A 300 kbps source gets 270 kbps, because the floor never goes above the
        // cap.
        int outBitrate;
        if (srcBitrate > 0) {
            // Never exceed 90% of the source bitrate
            int cap = (int)(srcBitrate * 0.90);
            if (userVideoBitrate > 0) {
                outBitrate = Math.min(userVideoBitrate, cap);
            } else {
                // Default: 55% of the source, at most 1 Mbps
                outBitrate = Math.min(1_000_000, (int)(srcBitrate * 0.55));
            }
            // Floor of 350 kbps, lowered to the cap when the cap is smaller. This keeps small
            // sources from being starved while still staying under 90% of them.
            outBitrate = Math.max(Math.min(350_000, cap), outBitrate);
        } else {
            // Source bitrate unknown
            outBitrate = (userVideoBitrate > 0) ? userVideoBitrate : 1_000_000;
        }
        final int videoBitrate = outBitrate;

        MediaItem mediaItem = MediaItem.fromUri(Uri.fromFile(new File(localPath)));

        // Scale to the target height, keeping the aspect ratio
        Presentation presentation = Presentation.createForHeight(targetHeight);
        ImmutableList<Effect> videoEffects = ImmutableList.of(presentation);
        ImmutableList<AudioProcessor> audioEffects = ImmutableList.of();
        Effects effects = new Effects(audioEffects, videoEffects);

        EditedMediaItem editedMediaItem =
                new EditedMediaItem.Builder(mediaItem)
                        .setEffects(effects)
                        .build();

        // The sequence declares both audio and video track types for the single edited item.
        EditedMediaItemSequence sequence =
                new EditedMediaItemSequence.Builder(
                                ImmutableSet.of(C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_VIDEO))
                        .addItem(editedMediaItem)
                        .build();

        Composition composition = new Composition.Builder(sequence).build();

        // These settings are requests passed to the encoder factory. The bitrate the encoder
        // actually uses may differ, which is why the result calls it outBitrateRequested.
        VideoEncoderSettings videoSettings = new VideoEncoderSettings.Builder()
                .setBitrate(videoBitrate)
                .build();

        AudioEncoderSettings audioSettings = new AudioEncoderSettings.Builder()
                .setBitrate(128_000)
                .build();

        DefaultEncoderFactory encoderFactory = new DefaultEncoderFactory.Builder(
                    cordova.getActivity().getApplicationContext())
                .setRequestedVideoEncoderSettings(videoSettings)
                .setRequestedAudioEncoderSettings(audioSettings)
                .build();

        // The output uses H.265 video and AAC audio. The listener below is the only place that
        // answers a started transcode.
        Transformer transformer = new Transformer.Builder(cordova.getActivity())
                .setVideoMimeType(MimeTypes.VIDEO_H265)
                .setAudioMimeType(MimeTypes.AUDIO_AAC)
                .setEncoderFactory(encoderFactory)
                .addListener(new Transformer.Listener() {
                    @Override
                    public void onCompleted(Composition c, ExportResult r) {
                        try {
                            // generateThumbnail reports failures as empty paths, not as
                            // exceptions, so a missing thumbnail does not fail the result.
                            JSONObject thumb = generateThumbnail(Uri.fromFile(outFile).toString(), 0L);

                            JSONObject ret = new JSONObject();
                            ret.put("path", Uri.fromFile(outFile).toString());
                            ret.put("cachePath", outFile.getAbsolutePath());
                            ret.put("size", outFile.length());
                            ret.put("mimeType", "video/mp4");
                            ret.put("name", outFile.getName());

                            ret.put("srcSize", srcSize);
                            if (srcBitrate > 0) ret.put("srcBitrate", srcBitrate);
                            ret.put("outBitrateRequested", videoBitrate);
                            ret.put("targetHeight", targetHeight);
                            ret.put("elapsedMs", (System.currentTimeMillis() - t0));

                            JSONObject meta = new JSONObject();
                            meta.put("mimeType", "video/mp4");
                            meta.put("path", Uri.fromFile(outFile).toString());
                            meta.put("cachePath", outFile.getAbsolutePath());
                            // Reuses enrichDimensions on the output file to get display-oriented
                            // width and height and the duration.
                            enrichDimensions(meta);
                            if (meta.has("width"))  ret.put("width", meta.optInt("width"));
                            if (meta.has("height")) ret.put("height", meta.optInt("height"));
                            if (meta.has("duration")) ret.put("duration", meta.optLong("duration"));

                            ret.put("thumbLocalPath", thumb.optString("thumbLocalPath", ""));
                            ret.put("thumbCachePath", thumb.optString("thumbCachePath", ""));

                            cb.success(ret);
                        } catch (Exception e) {
                            cb.error("COMPRESS_OK_BUT_POST_FAILED: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onError(Composition c, ExportResult r, ExportException e) {
                        // The export failed. The error text starts with COMPRESS_VIDEO_FAILED.
                        cb.error("COMPRESS_VIDEO_FAILED: " + e.getMessage());
                    }
                })
                .build();

        try {
            // Failures while starting are reported here. Later failures arrive through onError.
            transformer.start(composition, outFile.getAbsolutePath());
        } catch (Exception e) {
            cb.error("COMPRESS_VIDEO_START_FAILED: " + e.getMessage());
        }
    }

    /**
     * Reads the container's bitrate in bits per second. It returns -1 when the file cannot be
     * opened or the value is missing or not a number.
     */
    private int getVideoBitrate(String path) {
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(path);
                String s = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                if (s != null) return Integer.parseInt(s);
            } finally {
                try { mmr.release(); } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        return -1;
    }

    /**
     * Shows a dialog with one row for each allowed kind. The types list maps the tapped row index
     * to 1 (photo) or 2 (video). For example, with allowPhoto false there is a single row, and
     * index 0 means video. Back or outside taps answer CANCELLED.
     */
    private void showCaptureChooser(
            final String action,
            final JSONArray fullArgs,
            final boolean allowPhoto,
            final boolean allowVideo,
            final int maxDurationSec,
            final int quality,
            final CallbackContext cb
    ) {
        Activity a = cordova.getActivity();
        a.runOnUiThread(() -> {

            ArrayList<String> labels = new ArrayList<>();
            ArrayList<Integer> types = new ArrayList<>(); // 1=photo 2=video

            if (allowPhoto) { labels.add("\u62cd\u7167"); types.add(1); }

            if (allowVideo) { labels.add("\u5f55\u50cf"); types.add(2); }

            if (labels.isEmpty()) {
                cb.error("INVALID_ARGS: allowPhoto/allowVideo all false");
                return;
            }

            new AlertDialog.Builder(a)
                    .setTitle("\u9009\u62e9")
                    .setItems(labels.toArray(new String[0]), (dialog, which) -> {

                        int t = types.get(which);

                        if (t == 1) {
                            startTakePhoto(action, cb);
                        } else {
                            startRecordVideo(action, fullArgs, maxDurationSec, quality, cb);
                        }
                    })
                    .setOnCancelListener(dialog -> cb.error("CANCELLED"))
                    .show();
        });
    }

    /**
     * Checks write access to the mediakit folder under the app's external Pictures dir. It creates
     * the folder, writes a test file, reads it back and reports each step. It always answers
     * success, with ok telling the outcome, and leaves the test file in place.
     */
    private void testPicturesMediakitWritable(CallbackContext cb) {
        cordova.getThreadPool().execute(() -> {
            JSONObject out = new JSONObject();
            File base = null;
            File dir = null;
            File file = null;

            try {
                base = cordova.getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                if (base == null) {
                    out.put("ok", false);
                    out.put("error", "getExternalFilesDir(DIRECTORY_PICTURES) returned null");
                    cb.success(out);
                    return;
                }

                dir = new File(base, "mediakit");
                boolean existedBefore = dir.exists();
                boolean mkdirsOk = existedBefore || dir.mkdirs();

                out.put("basePath", base.getAbsolutePath());
                out.put("dirPath", dir.getAbsolutePath());
                out.put("dirExistsBefore", existedBefore);
                out.put("mkdirsOk", mkdirsOk);
                out.put("dirIsDirectory", dir.exists() && dir.isDirectory());

                if (!mkdirsOk || !dir.exists() || !dir.isDirectory()) {
                    out.put("ok", false);
                    out.put("error", "Failed to create directory: " + dir.getAbsolutePath());
                    cb.success(out);
                    return;
                }

                String fileName = "writetest_" + System.currentTimeMillis() + ".txt";
                file = new File(dir, fileName);

                boolean createdOk = file.createNewFile();
                out.put("filePath", file.getAbsolutePath());
                out.put("createNewFile", createdOk);
                out.put("fileExistsAfterCreate", file.exists());

                String content = "hello mediakit " + System.currentTimeMillis();
                byte[] bytes = content.getBytes("UTF-8");

                try (FileOutputStream fos = new FileOutputStream(file, false)) {
                    fos.write(bytes);
                    fos.flush();
                    out.put("writeBytes", bytes.length);
                }

                String readBack;
                try (FileInputStream fis = new FileInputStream(file)) {
                    // The read buffer matches the file length up to 1 MiB. A single read is used,
                    // and ok compares the text read back with what was written.
                    byte[] buf = new byte[(int) Math.min(file.length(), 1024 * 1024)];
                    int n = fis.read(buf);
                    readBack = n > 0 ? new String(buf, 0, n, "UTF-8") : "";
                }

                out.put("fileLength", file.length());
                out.put("canWriteDir", dir.canWrite());
                out.put("canWriteFile", file.canWrite());
                out.put("readBack", readBack);
                out.put("ok", content.equals(readBack));

                cb.success(out);

            } catch (Exception e) {
                try {
                    out.put("ok", false);
                    out.put("exception", e.getClass().getName());
                    out.put("message", e.getMessage());
                    if (base != null) out.put("basePath", base.getAbsolutePath());
                    if (dir != null) out.put("dirPath", dir.getAbsolutePath());
                    if (file != null) out.put("filePath", file.getAbsolutePath());
                } catch (Exception ignored) {}
                cb.success(out);
            }
        });
    }

    /**
     * Launches an external camera app to take one photo into a new file under the app's external
     * Pictures/mediakit folder, and answers in onActivityResult. Without the camera permission it
     * shows an explanation dialog instead. After a grant, onRequestPermissionResult replays the
     * takePhoto action.
     */
    private void startTakePhoto(String action, CallbackContext cb) {

        if (!cordova.hasPermission(Manifest.permission.CAMERA)) {
            new AlertDialog.Builder(cordova.getActivity())
                    .setTitle("\u6743\u9650\u8bf4\u660e")
                    .setMessage("\u6211\u4eec\u9700\u8981\u4f7f\u7528\u60a8\u7684\u6444\u50cf\u5934\u6765\u62cd\u7167\uff0c\u5f55\u50cf\u548c\u626b\u63cf\u4e8c\u7ef4\u7801\u3002\u7528\u4e8e\u804a\u5929\u548c\u66f4\u65b0\u5934\u50cf")
                    .setPositiveButton("\u5141\u8bb8", (dialog, which) -> {
                        cordova.requestPermission(this, REQ_PERMS, Manifest.permission.CAMERA);
                    })
                    .setNegativeButton("\u53d6\u6d88", (dialog, which) -> declinePermission())
                    .setCancelable(false)
                    .show();
            return;
        }

        // The photo goes to the app's external Pictures dir, not the public gallery
        File outFile = createExternalMediaFile("jpg", "photo_", Environment.DIRECTORY_PICTURES);

        // createExternalMediaFile returns null when external storage is unavailable or the path
        // cannot be built.
        if (outFile == null) {
            cb.error("CREATE_FILE_FAILED");
            return;
        }

        try {
            File parentDir = outFile.getParentFile();
            if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs()) {
                cb.error("CREATE_DIR_FAILED: " + parentDir.getAbsolutePath());
                return;
            }

            // The file is created empty beforehand so that the FileProvider Uri points at an
            // existing target. onActivityResult therefore checks the length, not just existence.
            if (!outFile.exists()) {
                boolean created = outFile.createNewFile();

                if (!created) {
                    cb.error("CREATE_FILE_FAILED: " + outFile.getAbsolutePath());
                    return;
                }
            }
        } catch (Exception e) {
            cb.error("CREATE_FILE_EXCEPTION: " + e.getMessage());
            return;
        }

        Uri outUri;
        try {
            // getUriForFile throws when the file lies outside the paths configured for that
            // provider authority.
            outUri = fileToProviderUri(outFile);
        } catch (Exception e) {
            cb.error("FILEPROVIDER_URI_FAILED: " + e.getMessage() + " path=" + outFile.getAbsolutePath());
            return;
        }

        // Set before launching so that onActivityResult can find the target file.
        pendingOutputFile = outFile;
        pendingOutputUri = outUri;

        pendingCallback = cb;
        pendingAction = action;

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
        // Write access is granted three ways: flags on the intent, ClipData so the flags reach the
        // camera activity, and grantUriToAllHandlers for every package that can handle the intent.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setClipData(ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, outUri));
        grantUriToAllHandlers(intent, outUri);

        // Make sure some camera app can handle the intent
        PackageManager pm = cordova.getActivity().getPackageManager();
        // Checks that at least one camera activity exists before launching, and answers
        // NO_CAMERA_APP otherwise.
        List<ResolveInfo> resolved = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolved == null || resolved.isEmpty()) {
            cb.error("NO_CAMERA_APP");
            return;
        }

        cordova.startActivityForResult(this, intent, REQ_TAKE_PHOTO);
    }

    /**
     * Same flow as startTakePhoto but with ACTION_VIDEO_CAPTURE into the app's external
     * Movies/mediakit folder. Options in args override the passed maxDurationSec and quality, and
     * quality is normalised to 0 or 1.
     */
    private void startRecordVideo(String action, JSONArray args, int maxDurationSec, int quality, CallbackContext cb) {

        if (!cordova.hasPermission(Manifest.permission.CAMERA)) {
            new AlertDialog.Builder(cordova.getActivity())
                    .setTitle("\u6743\u9650\u8bf4\u660e")
                    .setMessage("\u6211\u4eec\u9700\u8981\u4f7f\u7528\u60a8\u7684\u6444\u50cf\u5934\u6765\u62cd\u7167\uff0c\u5f55\u50cf\u548c\u626b\u63cf\u4e8c\u7ef4\u7801\u3002\u7528\u4e8e\u804a\u5929\u548c\u66f4\u65b0\u5934\u50cf")
                    .setPositiveButton("\u5141\u8bb8", (dialog, which) -> {
                        cordova.requestPermission(this, REQ_PERMS, Manifest.permission.CAMERA);
                    })
                    .setNegativeButton("\u53d6\u6d88", (dialog, which) -> declinePermission())
                    .setCancelable(false)
                    .show();
            return;
        }

        JSONObject opt = (args != null) ? args.optJSONObject(0) : null;
        if (opt != null) {
            maxDurationSec = opt.optInt("maxDurationSec", maxDurationSec);
            quality = (opt.optInt("quality", quality) != 0) ? 1 : 0;
        }

        File outFile = createExternalMediaFile("mp4", "video_", Environment.DIRECTORY_MOVIES);
        if (outFile == null) {
            cb.error("CREATE_FILE_FAILED");
            return;
        }

        try {
            File parentDir = outFile.getParentFile();
            if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs()) {
                cb.error("CREATE_DIR_FAILED: " + parentDir.getAbsolutePath());
                return;
            }

            if (!outFile.exists()) {
                boolean created = outFile.createNewFile();

                if (!created) {
                    cb.error("CREATE_FILE_FAILED: " + outFile.getAbsolutePath());
                    return;
                }
            }
        } catch (Exception e) {
            cb.error("CREATE_FILE_EXCEPTION: " + e.getMessage());
            return;
        }

        Uri outUri;
        try {
            outUri = fileToProviderUri(outFile);
        } catch (Exception e) {
            cb.error("FILEPROVIDER_URI_FAILED: " + e.getMessage() + " path=" + outFile.getAbsolutePath());
            return;
        }

        pendingOutputFile = outFile;
        pendingOutputUri = outUri;

        pendingCallback = cb;
        pendingAction = action;

        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
        // The duration limit is in seconds and is sent only when positive. A value of 0 or below
        // lets the camera app record without a limit hint.
        if (maxDurationSec > 0) intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, maxDurationSec);

        // quality hint
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, quality);

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setClipData(ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, outUri));
        grantUriToAllHandlers(intent, outUri);

        PackageManager pm = cordova.getActivity().getPackageManager();
        List<ResolveInfo> resolved = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolved == null || resolved.isEmpty()) {
            cb.error("NO_VIDEO_RECORDER_APP");
            return;
        }

        cordova.startActivityForResult(this, intent, REQ_RECORD_VIDEO);
    }

    /**
     * Stores a path under pending_photo_path in the private mediakit preferences. apply() writes
     * it in the background.
     */
    private void savePendingPhotoPath(String path) {
        cordova.getActivity()
                .getSharedPreferences("mediakit", Context.MODE_PRIVATE)
                .edit()
                .putString("pending_photo_path", path)
                .apply();
    }

    /**
     * Grants read and write on the Uri to every package whose activity resolves the intent, so
     * whichever app the user ends up in can write the output.
     */
    private void grantUriToAllHandlers(Intent intent, Uri uri) {
        List<ResolveInfo> list =
                cordova.getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo ri : list) {
            cordova.getActivity().grantUriPermission(ri.activityInfo.packageName, uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    /**
     * Builds, but does not create, a file named prefix + millis + "_" + 8 UUID characters +
     * extension, e.g. photo_<millis>_<8 chars>.jpg, inside the mediakit folder of the app's
     * external dir of that type. It returns null on any failure.
     */
    private File createExternalMediaFile(String ext, String prefix, String dirType) {
        try {
            File base = cordova.getActivity().getExternalFilesDir(dirType);
            if (base == null) return null;

            File dir = new File(base, "mediakit");
            if (!dir.exists()) dir.mkdirs();

            String e = (ext != null && !ext.isEmpty()) ? "." + ext : "";
            String name = prefix + System.currentTimeMillis() + "_" + UUID.randomUUID().toString().substring(0, 8) + e;
            return new File(dir, name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Best effort. It reads the rotation from the EXIF orientation, where flips and undefined
     * count as 0, and the size from the EXIF tags or else from the image header. It adds display
     * dimensions when both sizes are known. Errors leave the fields gathered so far.
     */
    private void enrichImageMeta(File file, JSONObject out) {
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());

            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            int rotation = 0;
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
            }
            out.put("rotation", rotation);

            String wStr = exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);
            String hStr = exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);
            if (wStr != null) out.put("width",  Integer.parseInt(wStr));
            if (hStr != null) out.put("height", Integer.parseInt(hStr));

            // Fall back to decoding the bounds when EXIF has no size
            if (!out.has("width") || !out.has("height")) {
                try {
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
                    if (opt.outWidth > 0) out.put("width", opt.outWidth);
                    if (opt.outHeight > 0) out.put("height", opt.outHeight);
                } catch (Exception ignored) {}
            }

            // Display size swaps width and height for 90/270 rotations
            if (out.has("width") && out.has("height")) {
                int w = out.getInt("width");
                int h = out.getInt("height");
                // For example, a 4000x3000 image with rotation 90 gets displayWidth 3000 and
                // displayHeight 4000.
                if (rotation == 90 || rotation == 270) {
                    out.put("displayWidth",  h);
                    out.put("displayHeight", w);
                } else {
                    out.put("displayWidth",  w);
                    out.put("displayHeight", h);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Reads width, height, duration in ms and rotation from a video file. duration and rotation
     * are written as 0 when missing. If the file cannot be opened, out is left unchanged.
     */
    private void enrichVideoMeta(File file, JSONObject out) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(file.getAbsolutePath());

            String wStr     = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String hStr     = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String durStr   = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION); // ms
            String rotStr   = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

            int w   = (wStr != null)   ? Integer.parseInt(wStr)   : 0;
            int h   = (hStr != null)   ? Integer.parseInt(hStr)   : 0;
            long d  = (durStr != null) ? Long.parseLong(durStr)   : 0L;
            int rot = (rotStr != null) ? Integer.parseInt(rotStr) : 0;

            if (w > 0) out.put("width",  w);
            if (h > 0) out.put("height", h);
            out.put("duration", d);
            out.put("rotation", rot);

            if (w > 0 && h > 0) {
                if (rot == 90 || rot == 270) {
                    out.put("displayWidth",  h);
                    out.put("displayHeight", w);
                } else {
                    out.put("displayWidth",  w);
                    out.put("displayHeight", h);
                }

                // Square videos count as portrait because the test uses >=. When a size is
                // unknown, isPortrait is false.
                out.put("isPortrait", out.getInt("displayHeight") >= out.getInt("displayWidth"));

            } else {
                out.put("isPortrait", false);
            }

        } catch (Exception ignored) {
        } finally {
            try { mmr.release(); } catch (Exception ignored) {}
        }
    }

    /**
     * Writes a JPEG thumbnail of an image file. It follows the same sampling, EXIF rotation and
     * scaling steps as doCompressImage, with no background flattening. A missing or undecodable
     * source gives empty paths. A write failure returns whatever was put before it.
     */
    private JSONObject makeImageThumb(File src, int maxEdge, int quality) throws JSONException {
        JSONObject thumbInfo = new JSONObject();
        if (src == null || !src.exists()) {
            thumbInfo.put("thumbLocalPath", "");
            thumbInfo.put("thumbCachePath", "");
            return thumbInfo;
        }

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src.getAbsolutePath(), bounds);
        int w0 = bounds.outWidth, h0 = bounds.outHeight;

        if (w0 <= 0 || h0 <= 0) {
            thumbInfo.put("thumbLocalPath", "");
            thumbInfo.put("thumbCachePath", "");
            return thumbInfo;
        }

        // Subsample while decoding to limit memory use
        int maxSide = Math.max(w0, h0);
        int inSample = 1;
        while (maxSide / inSample > maxEdge) inSample *= 2;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = inSample;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Bitmap bmp = BitmapFactory.decodeFile(src.getAbsolutePath(), opts);
        if (bmp == null) {
            thumbInfo.put("thumbLocalPath", "");
            thumbInfo.put("thumbCachePath", "");
            return thumbInfo;
        }

        try {
            bmp = applyExifRotationIfNeeded(src.getAbsolutePath(), bmp);
        } catch (Exception ignored) {}

        int bw = bmp.getWidth();
        int bh = bmp.getHeight();
        // For example, 1000x750 after sampling with maxEdge 720 gives a scale of 0.72 and a
        // 720x540 thumbnail.
        float scale = Math.min(1f, (float) maxEdge / Math.max(bw, bh));
        if (scale < 0.999f) {
            Bitmap scaled = Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bw * scale)),
                    Math.max(1, Math.round(bh * scale)), true);
            if (scaled != bmp) bmp.recycle();
            bmp = scaled;
        }

        try {
            File out = createCacheFile("jpg", "thumbi_");
            FileOutputStream fos = new FileOutputStream(out);
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            fos.flush();
            fos.close();
            int thumbWidth = bmp.getWidth(), thumbHeight = bmp.getHeight();
            bmp.recycle();

            thumbInfo.put("thumbLocalPath", Uri.fromFile(out).toString());
            thumbInfo.put("thumbCachePath", out.getAbsolutePath());
            thumbInfo.put("thumbSize", out.length());
            thumbInfo.put("thumbMimeType", "image/jpeg");
            thumbInfo.put("thumbName", out.getName());

            thumbInfo.put("thumbWidth",  thumbWidth);
            thumbInfo.put("thumbHeight", thumbHeight);
        } catch (Exception ignored) {
        }

        return thumbInfo;
    }

    /**
     * Returns the source itself when it is null, maxEdge is 0 or below, or it already fits.
     * Otherwise it returns a scaled copy and recycles the source.
     */
    private Bitmap scaleToMaxEdge(Bitmap src, int maxEdge) {
        if (src == null) return null;
        if (maxEdge <= 0) return src;

        int w = src.getWidth();
        int h = src.getHeight();

        int curMax = Math.max(w, h);
        if (curMax <= maxEdge) return src;

        float scale = (float) maxEdge / curMax;
        int nw = Math.max(1, Math.round(w * scale));
        int nh = Math.max(1, Math.round(h * scale));

        Bitmap out = Bitmap.createScaledBitmap(src, nw, nh, true);
        if (out != src) src.recycle();
        return out;
    }

    /**
     * Microphone recording entry point. Without RECORD_AUDIO it parks the callback, the action
     * name startRecord and the options, then shows an explanation dialog. A grant then resumes
     * through startRecordInternal with the same options.
     */
    private void startRecord(JSONObject opt, CallbackContext cb) {

        if (!cordova.hasPermission(Manifest.permission.RECORD_AUDIO)) {
            pendingCallback = cb;
            pendingAction = "startRecord";
            pendingArgs = opt;

            new AlertDialog.Builder(cordova.getActivity())
                    .setTitle("\u6743\u9650\u8bf4\u660e")
                    .setMessage("\u6211\u4eec\u9700\u8981\u4f7f\u7528\u60a8\u7684\u9ea6\u514b\u98ce\u6765\u5f55\u5236\u89c6\u9891\u58f0\u97f3\uff0c\u53d1\u9001\u8bed\u97f3\u6d88\u606f\u3002")
                    .setPositiveButton("\u5141\u8bb8", (dialog, which) -> {
                        cordova.requestPermission(
                                this,
                                REQ_PERMS,
                                Manifest.permission.RECORD_AUDIO
                        );
                    })
                    .setNegativeButton("\u53d6\u6d88", (dialog, which) -> declinePermission())
                    .setCancelable(false)
                    .show();

            return;
        }

        startRecordInternal(opt, cb);
    }

    /**
     * Answers BUSY while a recording runs. Otherwise it starts an AAC/m4a recording in the cache
     * on a pool thread, arms the auto-stop timer and answers with the file paths once recording
     * has started.
     */
    private void startRecordInternal(JSONObject opt, CallbackContext cb) {

        if (isRecording) {
            cb.error("BUSY: recording");
            return;
        }

        if (audioRecorder != null) {
            cleanupRecorder();
        }
        // Set before the worker runs, so a second startRecord arriving meanwhile is answered BUSY.
        isRecording = true;

        cordova.getThreadPool().execute(() -> {
            try {
                audioOutFile = createCacheFile("m4a", "rec_");
                audioRecorder = new MediaRecorder();

                // AAC in an MPEG-4 container
                audioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                audioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                audioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

                // 64 kbps at 44.1 kHz. MediaRecorder needs source, format, encoder, output file,
                // prepare and start in this order.
                audioRecorder.setAudioEncodingBitRate(64_000);
                audioRecorder.setAudioSamplingRate(44100);

                audioRecorder.setOutputFile(audioOutFile.getAbsolutePath());
                audioRecorder.prepare();
                audioRecorder.start();

                isRecording = true;
                audioStartAtMs = System.currentTimeMillis();

                // Max duration in ms, clamped to 1 s .. 120 s
                int maxDuration = 120_000;
                try { maxDuration = (opt != null) ? opt.optInt("maxDurationMs", 120_000) : 120_000; } catch (Exception ignored) {}
                // Examples: missing, 0 or negative gives 120000. 500 is raised to 1000. 300000 is
                // cut to 120000.
                if (maxDuration <= 0) maxDuration = 120_000;

                maxDuration = Math.min(maxDuration, 120_000);
                maxDuration = Math.max(maxDuration, 1_000);

                // Any leftover timer is removed so that only the new one can stop this recording.
                if (audioTimeoutRunnable != null) {
                    audioHandler.removeCallbacks(audioTimeoutRunnable);
                    audioTimeoutRunnable = null;
                }

                // The timer fires on the main looper, but the stop runs on a pool thread. It
                // passes no callback, so the result goes to pendingStopCallback when a stopRecord
                // is waiting; otherwise the file is finished and no message is sent.
                audioTimeoutRunnable = () -> {
                    if (isRecording) {
                        cordova.getThreadPool().execute(() -> internalStopAndCallback(true, null));
                    }
                };

                audioHandler.postDelayed(audioTimeoutRunnable, maxDuration);

                JSONObject ret = new JSONObject();
                ret.put("started", true);
                ret.put("path", Uri.fromFile(audioOutFile).toString());
                ret.put("cachePath", audioOutFile.getAbsolutePath());
                cb.success(ret);

            } catch (Exception e) {
                // On failure the recorder is released and the flag is reset, so a later
                // startRecord can try again.
                cleanupRecorder();
                isRecording = false;
                cb.error("START_RECORD_FAILED: " + e.getMessage());
            }
        });
    }

    /**
     * Going to the background ends any recording. The file is deleted and no callback is answered,
     * and cleanupRecorder also drops a waiting stop callback.
     */
    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);

        // A recording interrupted by going to background is discarded
        if (!isRecording) return;

        try {
            internalStopNoEmit();

            try {
                if (audioOutFile != null && audioOutFile.exists()) {
                    audioOutFile.delete();
                }
            } catch (Exception ignored) {}

        } catch (Exception ignored) {}
        finally {
            cleanupRecorder();
        }
    }

    private void stopRecord(CallbackContext cb) {
        // A stop that arrives before the worker has created the recorder is also answered
        // NOT_RECORDING.
        if (!isRecording || audioRecorder == null) {
            cb.error("NOT_RECORDING");
            return;
        }

        // Kept so that, whichever stop path wins the synchronized race, this callback still gets
        // the result.
        pendingStopCallback = cb;

        cordova.getThreadPool().execute(() -> internalStopAndCallback(false, cb));
    }

    /**
     * Stops the recording and deletes its file. It answers success when nothing is recording.
     * Passing a null callback to the stop means a stopRecord already waiting receives the stop
     * result instead.
     */
    private void cancelRecord(CallbackContext cb) {
        if (!isRecording) {
            cb.success();
            return;
        }

        cordova.getThreadPool().execute(() -> {
            try {
                // internalStopAndCallback clears audioOutFile, so keep a reference for deletion
                File recFile = audioOutFile;
                internalStopAndCallback(false, null);
                if (recFile != null && recFile.exists()) {
                    recFile.delete();
                }
                cb.success();
            } catch (Exception e) {
                cb.error("CANCEL_RECORD_FAILED: " + e.getMessage());
            }
        });
    }

    /**
     * Stops and releases the recorder without answering anyone. It is synchronized with
     * internalStopAndCallback so only one of them tears down a given recording. audioOutFile is
     * left set so the caller can delete it.
     */
    private synchronized void internalStopNoEmit() {
        if (!isRecording) return;

        isRecording = false;

        if (audioTimeoutRunnable != null) {
            audioHandler.removeCallbacks(audioTimeoutRunnable);
            audioTimeoutRunnable = null;
        }

        try {
            try { audioRecorder.stop(); } catch (Exception ignored) {}
            try { audioRecorder.reset(); } catch (Exception ignored) {}
            try { audioRecorder.release(); } catch (Exception ignored) {}
        } finally {
            audioRecorder = null;
            audioStartAtMs = 0L;
        }
    }

    /**
     * Shared stop for the user, the timer and cancel. The first call clears isRecording, and later
     * calls return at once. The duration is measured before stopping, and the answer goes to cb or
     * else to pendingStopCallback.
     */
    private synchronized void internalStopAndCallback(boolean autoStopped, CallbackContext cb) {
        if (!isRecording) return;

        isRecording = false;

        if (audioTimeoutRunnable != null) {
            audioHandler.removeCallbacks(audioTimeoutRunnable);
            audioTimeoutRunnable = null;
        }

        long dur = Math.max(0, System.currentTimeMillis() - audioStartAtMs);

        // Recordings shorter than 0.5 s are discarded
        if (dur < 500) {
            // Skips stop() for very short takes, e.g. 300 ms, and goes straight to reset and
            // release. The file is deleted and RECORD_TOO_SHORT is sent.
            try { audioRecorder.reset(); } catch (Exception ignored) {}
            try { audioRecorder.release(); } catch (Exception ignored) {}
            audioRecorder = null;

            try {
                if (audioOutFile != null && audioOutFile.exists()) {
                    audioOutFile.delete();
                }
            } catch (Exception ignored) {}

            if (cb == null) cb = pendingStopCallback;
            pendingStopCallback = null;
            if (cb != null) cb.error("RECORD_TOO_SHORT");

            audioOutFile = null;
            audioStartAtMs = 0L;
            return;
        }

        try {
            boolean ok = false;
            try {
                // MediaRecorder.stop throws when no valid data was recorded. That case deletes the
                // file and answers STOP_RECORD_FAILED.
                audioRecorder.stop();
                ok = true;
            } catch (Exception ignored) {}

            try { audioRecorder.reset(); } catch (Exception ignored) {}
            try { audioRecorder.release(); } catch (Exception ignored) {}
            audioRecorder = null;

            if (!ok) {
                try {
                    if (audioOutFile != null && audioOutFile.exists()) {
                        audioOutFile.delete();
                    }
                } catch (Exception ignored) {}

                if (cb == null) cb = pendingStopCallback;
                pendingStopCallback = null;
                if (cb != null) cb.error("STOP_RECORD_FAILED");
                return;
            }

            if (cb == null) cb = pendingStopCallback;
            pendingStopCallback = null;
            if (cb != null) {
                // The success result reports audio/mp4. duration is the time from start to the
                // stop request, e.g. 4210 ms, and autoStopped tells whether the timer ended it.
                File out = audioOutFile;
                JSONObject ret = new JSONObject();
                ret.put("path", Uri.fromFile(out).toString());
                ret.put("cachePath", out.getAbsolutePath());
                ret.put("size", (out != null && out.exists()) ? out.length() : 0L);
                ret.put("duration", dur);
                ret.put("mimeType", "audio/mp4");
                ret.put("name", (out != null) ? out.getName() : "");
                ret.put("autoStopped", autoStopped);
                cb.success(ret);
            }

        } catch (Exception e) {

            if (cb == null) cb = pendingStopCallback;
            pendingStopCallback = null;
            if (cb != null) cb.error("STOP_RECORD_FAILED: " + e.getMessage());

        } finally {
            // Runs for every path past the too-short check, so audioOutFile is never kept after a
            // stop.
            audioOutFile = null;
            audioStartAtMs = 0L;
        }
    }

    /**
     * Releases the startRecord recorder without calling stop, cancels the timer and clears its
     * file, start time and waiting stop callback. A waiting stop callback is dropped unanswered.
     * isRecording is not changed here.
     */
    private void cleanupRecorder() {
        try {
            if (audioTimeoutRunnable != null) audioHandler.removeCallbacks(audioTimeoutRunnable);
        } catch (Exception ignored) {}
        audioTimeoutRunnable = null;

        try { if (audioRecorder != null) audioRecorder.reset(); } catch (Exception ignored) {}
        try { if (audioRecorder != null) audioRecorder.release(); } catch (Exception ignored) {}
        audioRecorder = null;

        audioOutFile = null;
        pendingStopCallback = null;
        audioStartAtMs = 0L;
    }

    /**
     * Records microphone audio with its own recorder at 128 kbps AAC in an m4a cache file, after
     * stopping any earlier one. maxSeconds becomes a MediaRecorder limit in ms, e.g. 60 gives
     * 60000.
     */
    private void startAudioRecording(int maxSeconds, CallbackContext cb) {
        try {
            stopRecorderIfAny();

            recorderFile = createCacheFile("m4a", "audio_");

            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioEncodingBitRate(128000);
            recorder.setAudioSamplingRate(44100);

            recorder.setOutputFile(recorderFile.getAbsolutePath());

            if (maxSeconds > 0) recorder.setMaxDuration(maxSeconds * 1000);

            recorder.prepare();
            recorder.start();

            JSONObject ret = new JSONObject();
            ret.put("status", "RECORDING");
            ret.put("cachePath", recorderFile.getAbsolutePath());
            ret.put("path", Uri.fromFile(recorderFile).toString());
            ret.put("mimeType", "audio/mp4");
            ret.put("name", recorderFile.getName());
            cb.success(ret);
        } catch (Exception e) {
            cb.error("START_AUDIO_FAILED: " + e.getMessage());
        }
    }

    /**
     * Stops the startAudioRecording recorder and describes its file. recorderFile is kept but
     * recorder becomes null, so a second call answers status NOT_RECORDING.
     */
    private JSONObject stopAudioRecordingAndResult() throws JSONException {
        if (recorder == null || recorderFile == null) {
            JSONObject ret = new JSONObject();
            ret.put("status", "NOT_RECORDING");
            return ret;
        }

        try {
            try { recorder.stop(); } catch (Exception ignored) {}
            try { recorder.reset(); } catch (Exception ignored) {}
            try { recorder.release(); } catch (Exception ignored) {}
        } finally {
            recorder = null;
        }

        JSONObject ret = new JSONObject();
        ret.put("status", "STOPPED");
        ret.put("path", Uri.fromFile(recorderFile).toString());
        ret.put("cachePath", recorderFile.getAbsolutePath());
        ret.put("size", recorderFile.length());
        ret.put("mimeType", "audio/mp4");
        ret.put("name", recorderFile.getName());
        return ret;
    }

    /**
     * Stops and releases any startAudioRecording recorder, ignoring errors, and always clears the
     * field.
     */
    private void stopRecorderIfAny() {
        try {
            if (recorder != null) {
                try { recorder.stop(); } catch (Exception ignored) {}
                try { recorder.reset(); } catch (Exception ignored) {}
                try { recorder.release(); } catch (Exception ignored) {}
            }
        } finally {
            recorder = null;
        }
    }

    private JSONObject generateThumbnail(String inputPathStr, long timeMs) throws JSONException {
        JSONObject out = new JSONObject();

        Uri inUri = parseToUri(inputPathStr);
        if (inUri == null) {
            out.put("thumbLocalPath", "");
            out.put("thumbCachePath", "");
            return out;
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bmp = null;
        try {
            if ("content".equalsIgnoreCase(inUri.getScheme())) {
                retriever.setDataSource(cordova.getActivity(), inUri);
            } else {
                String p = inputPathStr.startsWith("file://") ? inUri.getPath() : inputPathStr;
                retriever.setDataSource(p);
            }

            // ms -> us
            long us = Math.max(0, timeMs) * 1000L;
            // OPTION_CLOSEST asks for the frame nearest the time, not only a sync frame. For
            // example 1500 ms becomes 1500000 µs, and negative times become 0.
            bmp = retriever.getFrameAtTime(us, MediaMetadataRetriever.OPTION_CLOSEST);

            if (bmp == null) {
                // Retries at the start when no frame exists at the requested time, e.g. a time
                // past the end of the video.
                bmp = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST);
            }
            if (bmp == null) {
                out.put("thumbLocalPath", "");
                out.put("thumbCachePath", "");
                return out;
            }

            // apply rotation (some videos have rotation=90/180/270)
            try {
                String rotStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                int rot = (rotStr != null) ? Integer.parseInt(rotStr) : 0;
                // Frames come out without the container rotation, so it is applied here. With 90,
                // a 1920x1080 frame becomes 1080x1920.
                if (rot != 0) {
                    Matrix m = new Matrix();
                    m.postRotate(rot);
                    Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
                    if (rotated != bmp) {
                        bmp.recycle();
                        bmp = rotated;
                    }
                }
            } catch (Exception ignored) {}

            // Limit the longest edge to 720
            bmp = scaleToMaxEdge(bmp, 720);

            // Saved at quality 85 with a thumb_ prefix in the plugin cache folder.
            File outFile = createCacheFile("jpg", "thumb_");
            FileOutputStream fos = new FileOutputStream(outFile);
            bmp.compress(Bitmap.CompressFormat.JPEG, 85, fos);
            fos.flush();
            fos.close();

            out.put("thumbLocalPath", Uri.fromFile(outFile).toString());
            out.put("thumbCachePath", outFile.getAbsolutePath());

            out.put("size", outFile.length());
            out.put("mimeType", "image/jpeg");
            out.put("name", outFile.getName());

        } catch (Exception e) {
            out.put("thumbLocalPath", "");
            out.put("thumbCachePath", "");
            out.put("error", e.getMessage());
        } finally {
            try { retriever.release(); } catch (Exception ignored) {}
            // Recycled in every case, including the scaled copy, once the file is written or
            // extraction has failed.
            if (bmp != null) bmp.recycle();
        }

        return out;
    }

    /**
     * Same naming as createExternalMediaFile, but in the mediakit folder of the app cache dir. The
     * file is not created, and null is returned on failure.
     */
    private File createCacheFile(String ext, String prefix) {
        try {
            File dir = new File(cordova.getActivity().getCacheDir(), "mediakit");
            if (!dir.exists()) dir.mkdirs();

            String e = (ext != null && !ext.isEmpty()) ? "." + ext : "";
            String name = prefix + System.currentTimeMillis() + "_" + UUID.randomUUID().toString().substring(0, 8) + e;
            return new File(dir, name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds a content Uri for the file through FileProvider. The authority is the package name
     * plus .cdv.core.file.provider, and it has to match a provider the app declares.
     */
    private Uri fileToProviderUri(File f) {
        final String authority = cordova.getActivity().getPackageName() + ".cdv.core.file.provider";
        return FileProvider.getUriForFile(cordova.getActivity(), authority, f);
    }

    /**
     * Deletes the file when it exists and ignores any error.
     */
    private void safeDelete(File f) {
        try {
            if (f != null && f.exists()) f.delete();
        } catch (Exception ignored) {}
    }

    /**
     * Deletes only the top-level files of the plugin cache folder, which covers copies, compressed
     * outputs, thumbnails, recordings and cache downloads. Subfolders are left alone. The count
     * includes only files whose delete succeeded.
     */
    private JSONObject clearCacheDir() throws JSONException {
        int deleted = 0;
        File dir = new File(cordova.getActivity().getCacheDir(), "mediakit");
        if (dir.exists() && dir.isDirectory()) {
            File[] arr = dir.listFiles();
            if (arr != null) {
                for (File f : arr) {
                    if (f != null && f.isFile()) {
                        if (f.delete()) deleted++;
                    }
                }
            }
        }
        JSONObject out = new JSONObject();
        out.put("deleted", deleted);
        return out;
    }

    /**
     * Copies the content behind a Uri into the plugin cache dir; on failure the result has empty paths and an error.
     */
    private JSONObject copyToCache(Uri in, String nameHint, String mimeHint) throws JSONException {
        // The copy is named mk_ plus millis plus 8 UUID characters plus an extension from
        // guessExt. Every call creates a new file, even for the same Uri.
        JSONObject ret = new JSONObject();

        int bufferSize = 64 * 1024;

        try {
            File dir = new File(cordova.getActivity().getCacheDir(), "mediakit");
            if (!dir.exists()) dir.mkdirs();

            String ext = guessExt(nameHint, mimeHint);
            String base = "mk_" + System.currentTimeMillis() + "_" + UUID.randomUUID().toString().substring(0, 8);
            File out = new File(dir, base + ext);

            ContentResolver cr = cordova.getActivity().getContentResolver();
            InputStream is = null;
            OutputStream os = null;
            long total = 0;

            try {
                is = cr.openInputStream(in);
                os = new FileOutputStream(out);

                byte[] buf = new byte[bufferSize];
                int len;
                // Copies until read returns 0 or -1. If openInputStream returns null, the read
                // throws, and the error result is returned.
                while ((len = is.read(buf)) > 0) {
                    os.write(buf, 0, len);
                    total += len;
                }
                os.flush();

                ret.put("path", Uri.fromFile(out).toString());
                ret.put("cachePath", out.getAbsolutePath());
                ret.put("size", total);
                return ret;

            } finally {
                try { if (is != null) is.close(); } catch (Exception ignored) {}
                try { if (os != null) os.close(); } catch (Exception ignored) {}
            }

        } catch (Exception e) {
            ret.put("path", "");
            ret.put("cachePath", "");
            ret.put("size", -1);
            ret.put("error", e.getMessage());
            return ret;
        }
    }

    /**
     * The extension comes from the name when it has a dot that is neither first nor last and is at
     * most 10 characters including the dot. Its case is kept, so "a.PDF" gives ".PDF". Otherwise
     * it comes from the MIME type: image/png gives .png, other images .jpg, video/3gpp .3gp, other
     * videos .mp4, audio .m4a, and anything else "".
     */
    private String guessExt(String nameHint, String mimeHint) {
        if (nameHint != null) {
            int idx = nameHint.lastIndexOf('.');
            if (idx > 0 && idx < nameHint.length() - 1) {
                String e = nameHint.substring(idx);
                if (e.length() <= 10) return e;
            }
        }
        String m = (mimeHint == null) ? "" : mimeHint;
        if (m.startsWith("image/")) {
            if (m.contains("png")) return ".png";
            if (m.contains("webp")) return ".webp";
            return ".jpg";
        }
        if (m.startsWith("video/")) {
            if (m.contains("mp4")) return ".mp4";
            if (m.contains("3gpp")) return ".3gp";
            return ".mp4";
        }
        if (m.startsWith("audio/")) {
            return ".m4a";
        }
        return "";
    }

    private Uri parseToUri(String pathOrUri) {
        if (pathOrUri == null || pathOrUri.isEmpty()) return null;
        if (pathOrUri.startsWith("content://") || pathOrUri.startsWith("file://")) {
            return Uri.parse(pathOrUri);
        }
        return Uri.fromFile(new File(pathOrUri));
    }

    /**
     * Reads the MIME type from the resolver and the display name, size and last_modified from the
     * provider's first row. Missing columns or a failed query leave "", -1 and -1. The original
     * Uri string is included as uri.
     */
    private JSONObject queryMeta(Uri uri) throws JSONException {
        JSONObject ret = new JSONObject();
        ret.put("uri", uri.toString());

        ContentResolver cr = cordova.getActivity().getContentResolver();
        String mime = cr.getType(uri);
        ret.put("mimeType", mime == null ? "" : mime);

        String name = "";
        long size = -1;
        long modified = -1;

        Cursor cur = null;
        try {
            cur = cr.query(uri, null, null, null, null);
            if (cur != null && cur.moveToFirst()) {
                int nameIdx = cur.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIdx >= 0) name = cur.getString(nameIdx);

                int sizeIdx = cur.getColumnIndex(OpenableColumns.SIZE);
                if (sizeIdx >= 0) size = cur.getLong(sizeIdx);

                int modIdx = cur.getColumnIndex("last_modified");
                if (modIdx >= 0) modified = cur.getLong(modIdx);
            }
        } catch (Exception ignored) {
        } finally {
            if (cur != null) cur.close();
        }

        ret.put("name", name);
        ret.put("size", size);
        ret.put("lastModified", modified);
        return ret;
    }

    /**
     * Keeps v within [min, max], e.g. clamp(12, 1, 9) gives 9.
     */
    private int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    // ====================== Permission Helpers ======================
    private JSONObject checkPermissions(JSONArray keys) throws JSONException {
        // Splits the given keys into granted and denied, keeping their order and any duplicates. A
        // key counts as granted only when all of its Android permissions are held.
        JSONArray granted = new JSONArray();
        JSONArray denied  = new JSONArray();

        for (String k : mapToKeyList(keys)) {
            if (isKeyGranted(k)) granted.put(k);
            else denied.put(k);
        }
        JSONObject out = new JSONObject();
        out.put("granted", granted);
        out.put("denied",  denied);
        return out;
    }

    /**
     * A key that maps to no Android permission has nothing to check and so counts as granted.
     */
    private boolean isKeyGranted(String key) {
        for (String perm : mapKeyToAndroidPerms(key)) {
            if (perm == null) continue;
            if (!cordova.hasPermission(perm)) return false;
        }
        return true;
    }

    /**
     * Converts the JSON array to a list and drops empty entries and non-string entries that read
     * as empty.
     */
    private List<String> mapToKeyList(JSONArray keys) {
        List<String> list = new ArrayList<>();
        if (keys == null) return list;
        for (int i = 0; i < keys.length(); i++) {
            String k = keys.optString(i, "");
            if (!k.isEmpty()) list.add(k);
        }
        return list;
    }

    /**
     * Collects the Android permissions for all keys without duplicates, in first-seen order. For
     * example, images and video both map to READ_EXTERNAL_STORAGE below Android 13, giving one
     * entry.
     */
    private List<String> mapToAndroidPermissions(JSONArray keys) {
        Set<String> perms = new LinkedHashSet<>();
        if (keys == null) return new ArrayList<>(perms);
        for (int i = 0; i < keys.length(); i++) {
            String k = keys.optString(i, "");
            for (String p : mapKeyToAndroidPerms(k)) {
                if (p != null && !p.isEmpty()) perms.add(p);
            }
        }
        return new ArrayList<>(perms);
    }

    private List<String> mapKeyToAndroidPerms(String key) {
        List<String> out = new ArrayList<>();
        switch (key) {
            case "camera":
                out.add(Manifest.permission.CAMERA);
                break;

            case "microphone":
            case "audioRecord":
                out.add(Manifest.permission.RECORD_AUDIO);
                break;

            case "images":
                // TIRAMISU is API 33 (Android 13), where media read access is split into separate
                // image, video and audio permissions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    out.add(Manifest.permission.READ_MEDIA_IMAGES);
                } else {
                    out.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                }
                break;

            case "video":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    out.add(Manifest.permission.READ_MEDIA_VIDEO);
                } else {
                    out.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                }
                break;

            case "audio":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    out.add(Manifest.permission.READ_MEDIA_AUDIO);
                } else {
                    out.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                }
                break;

            case "notification":
                out.add(Manifest.permission.POST_NOTIFICATIONS);
                break;
        }
        return out;
    }

    private void installApk(String apkPath, CallbackContext callback) {
        try {
            String path = apkPath;
            if (path.startsWith("file://")) {
                path = path.replace("file://", "");
            }
            File apkFile = new File(path);
            if (!apkFile.exists()) {
                callback.error("APK \u6587\u4ef6\u4e0d\u5b58\u5728");
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            String providerAuth = cordova.getActivity().getPackageName() + ".cdv.core.file.provider";
            Uri apkUri = FileProvider.getUriForFile(cordova.getContext(), providerAuth, apkFile);

            // Let the installer read the content Uri
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");

            cordova.getActivity().startActivity(intent);

            callback.success("\u5f00\u59cb\u5b89\u88c5" + path);
        } catch (Exception e) {
            callback.error("\u5b89\u88c5\u5931\u8d25: " + e.getMessage());
        }
    }

    /** The user declined the explanation dialog: answered as a denied request. */
    private void declinePermission() {
        try {
            // Empty result arrays make onRequestPermissionResult see no grant, so the parked
            // callback gets ok false with PERMISSION_DENIED.
            onRequestPermissionResult(REQ_PERMS, new String[0], new int[0]);
        } catch (JSONException ignored) {}
    }

    /**
     * Answers the parked permission request. A denial is sent as a success result with ok false
     * and PERMISSION_DENIED. A grant resumes startRecord, takePhoto or recordVideo, and otherwise
     * answers ok true.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Other request codes belong to other code and are ignored.
        if (requestCode != REQ_PERMS) return;

        CallbackContext cb = pendingCallback;
        if (cb == null) return;

        String action = pendingAction;
        JSONObject opt = pendingArgs;

        // The slots are cleared before resuming, so the resumed flow can park its own callback
        // again.
        pendingCallback = null;
        pendingAction = null;
        pendingArgs = null;

        boolean allGranted = true;
        if (grantResults == null || grantResults.length == 0) {
            allGranted = false;
        } else {
            for (int r : grantResults) {
                if (r != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
        }

        if (!allGranted) {
            JSONObject ret = new JSONObject();
            ret.put("ok", false);
            ret.put("error", "PERMISSION_DENIED");
            ret.put("action", action == null ? "" : action);
            cb.success(ret);
            return;
        }

        // Resume a recording that was waiting for the microphone permission
        if ("startRecord".equals(action)) {
            // Resumes with the options saved by startRecord, or an empty object when none were
            // saved.
            startRecordInternal(opt != null ? opt : new JSONObject(), cb);
            return;
        }

        // Resume a capture that was waiting for the camera permission, with the options it was called with
        if ("takePhoto".equals(action) || "recordVideo".equals(action)) {
            // Re-enters execute with the saved options as the first argument. recordVideo reads
            // them from there, while takePhoto ignores its arguments.
            execute(action, new JSONArray().put(opt), cb);
            return;
        }

        // Plain requestPermissions calls end here with ok true and the action name.
        JSONObject ret = new JSONObject();
        ret.put("ok", true);
        ret.put("action", action == null ? "" : action);
        cb.success(ret);
    }
}
