/*
 * Covers the plugin's long-running and result-driven actions: HTTP downloads, document and media
 * picking, and copying a content Uri into the cache. A local `HttpServer` serves a fixed body, a
 * 404 and a deliberately slow stream. The tests then follow each download from its kept progress
 * results to its final result. Picker tests create real MediaStore rows, let the plugin start its
 * picker intent, and feed a chosen result back through `cordova.onActivityResult`. The copied
 * bytes and the reported sizes and dimensions are then compared with what was put in.
 */
package com.obtavan.mediakit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadPickTest extends Host {
    /**
     * A 300,000-byte body is large enough that the plugin sends at least one progress result
     * before the final one.
     */
    private static final byte[] BODY = new byte[300_000];
    private HttpServer server;
    /**
     * Written on a server thread and read on the test thread, so it is volatile to make the
     * received header visible to the assertions.
     */
    private volatile String token;

    @Before
    public void startServer() throws Exception {
        Arrays.fill(BODY, (byte) 7);
        // Binding port 0 lets the OS choose a free port, which `download` later reads back from
        // the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pooled executor lets the slow handler run without blocking other requests, such as the
        // cancel test's later calls.
        server.setExecutor(Executors.newCachedThreadPool());
        // Records the `X-Token` request header so the test can confirm that the download's custom
        // headers reach the server.
        server.createContext("/file", ex -> {
            token = ex.getRequestHeaders().getFirst("X-Token");
            ex.getResponseHeaders().add("Content-Type", "text/plain");
            ex.sendResponseHeaders(200, BODY.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(BODY);
            }
        });
        server.createContext("/missing", ex -> {
            // A length of -1 sends the 404 with no body, so the plugin must fail on the status
            // code alone.
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        // Streams 30 chunks of 1000 bytes with a 100 ms pause after each, so a full response takes
        // about 3 seconds. That is long enough for a 50 ms timeout to expire and for a cancel to
        // arrive mid-download. Write errors are swallowed because the client is expected to hang
        // up early.
        server.createContext("/slow", ex -> {
            ex.sendResponseHeaders(200, 0);
            try (OutputStream os = ex.getResponseBody()) {
                for (int i = 0; i < 30; i++) {
                    os.write(new byte[1000]);
                    os.flush();
                    Thread.sleep(100);
                }
            } catch (Exception ignored) {
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String download(String path, String options) {
        // The `options` text is spliced in after the url field, so it must start with a comma when
        // it is not empty.
        return exec("download", "[{\"url\":\"http://127.0.0.1:" + server.getAddress().getPort() + path + "\"" + options + "}]");
    }

    private static byte[] read(InputStream in) throws Exception {
        // Closes the stream after reading it, including when the read throws.
        try (in) {
            return in.readAllBytes();
        }
    }

    @Test
    public void downloadToCacheReportsProgressThenTheFile() throws Exception {
        String id = download("/file", ",\"filename\":\"a.txt\",\"headers\":{\"X-Token\":\"t1\"}");
        JSONObject done = ok(id);
        // `ok(id)` has already waited for the final result, so the full list of sent results can
        // be inspected. Its first entry must be a kept progress update.
        PluginResult first = sent(id).get(0);
        assertTrue(first.getKeepCallback());
        assertEquals("progress", new JSONObject(first.getMessage()).getString("type"));
        assertEquals("t1", token);
        assertEquals("done", done.getString("type"));
        assertEquals(BODY.length, done.getLong("size"));
        assertEquals("text/plain", done.getString("mimeType"));
        File file = new File(activity.getCacheDir(), "mediakit/a.txt");
        assertEquals(file.getAbsolutePath(), done.getString("cachePath"));
        assertEquals(Uri.fromFile(file).toString(), done.getString("localPath"));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void downloadFailuresAreReportedAsFailures() throws Exception {
        assertTrue(error(download("/missing", "")).startsWith("DOWNLOAD_FAILED: HTTP 404"));
        // A filename that climbs out of the cache directory must be refused, and the next line
        // confirms nothing was written one level up.
        assertTrue(error(download("/file", ",\"filename\":\"../x\"")).startsWith("DOWNLOAD_FAILED"));
        assertFalse(new File(activity.getCacheDir(), "x").exists());
        // A 50 ms timeout against a response that takes about 3 seconds must end as a download
        // failure rather than a partial file.
        assertTrue(error(download("/slow", ",\"filename\":\"t.bin\",\"timeoutMs\":50")).startsWith("DOWNLOAD_FAILED"));
    }

    @Test
    public void downloadToDownloadsFillsAMediaStoreRow() throws Exception {
        // Saving to downloads inserts a MediaStore row with the given relative path instead of
        // writing into the app cache.
        JSONObject done = ok(download("/file", ",\"saveTo\":\"downloads\",\"filename\":\"n.txt\",\"relativePath\":\"Download/mk\""));
        Uri row = Uri.parse(done.getString("publicUri"));
        assertEquals("media", row.getAuthority());
        try (Cursor c = activity.getContentResolver().query(row, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("n.txt", c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
            assertEquals("text/plain", c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)));
            assertEquals("Download/mk", c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
            // IS_PENDING must be 0 once the download completes, otherwise other apps would not see
            // the row.
            assertEquals(0, c.getInt(c.getColumnIndexOrThrow(MediaStore.MediaColumns.IS_PENDING)));
        }
        assertArrayEquals(BODY, read(activity.getContentResolver().openInputStream(row)));
    }

    @Test
    public void cancelDownloadEndsTheDownloadAndRemovesThePartialFile() throws Exception {
        String id = download("/slow", ",\"filename\":\"slow.bin\"");
        // The first progress result carries the id that `cancelDownload` needs.
        String downloadId = new JSONObject(sent(id).get(0).getMessage()).getString("downloadId");
        File partial = new File(activity.getCacheDir(), "mediakit/slow.bin");
        // Polls for up to about 2 seconds until the first bytes reach disk, so the cancel hits a
        // download that is actually in progress.
        for (int i = 0; i < 200 && partial.length() == 0; i++) Thread.sleep(10);
        assertTrue(partial.length() > 0);

        ok(exec("cancelDownload", "[\"" + downloadId + "\"]"));
        JSONObject end = ok(id);
        assertEquals("canceled", end.getString("type"));
        assertFalse(partial.exists());
        // An id with no running download reports NOT_FOUND, while an empty id is an argument
        // error.
        assertEquals("NOT_FOUND", error(exec("cancelDownload", "[\"dl_0_0\"]")));
        assertTrue(error(exec("cancelDownload", "[\"\"]")).startsWith("INVALID_ARGS"));
    }

    /** A row in the device's MediaStore holding these bytes. */
    private Uri mediaRow(String name, String mime, byte[] bytes) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        // Inserts into the Downloads collection, and the bytes are written through the returned
        // Uri; the content resolver handles storage.
        Uri row = activity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        try (OutputStream os = activity.getContentResolver().openOutputStream(row)) {
            os.write(bytes);
        }
        return row;
    }

    /**
     * Encodes a blank bitmap of the given size as PNG, so the picker tests can check the width and
     * height the plugin decodes.
     */
    private byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Plays the document picker: returns these Uris to the request the plugin started. */
    private Intent pick(int resultCode, Intent result) {
        // Takes the picker request the plugin just started, so its request code routes the answer
        // back to the plugin.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        cordova.onActivityResult(started.requestCode, resultCode, result);
        // The plugin wraps its document intent in another intent, probably a chooser, so the inner
        // intent is read from the outer one's EXTRA_INTENT.
        return started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void pickMediaCopiesTheChosenItemsUpToMaxCount() throws Exception {
        byte[] image = png(30, 20);
        Uri a = mediaRow("a.png", "image/png", image);
        // Three items are picked in total, so `maxCount` 2 in the request below forces truncation.
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(mediaRow("b.png", "image/png", png(2, 2))));
        clip.addItem(new ClipData.Item(mediaRow("c.png", "image/png", png(3, 3))));
        Intent result = new Intent();
        result.setClipData(clip);

        String id = exec("pickMedia", "[{\"maxCount\":2,\"mediaTypes\":[\"image\"]}]");
        Intent asked = pick(Activity.RESULT_OK, result);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
        assertEquals("image/*", asked.getType());
        assertTrue(asked.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        JSONObject picked = ok(id);
        // `selectedCount` reports all three items the user chose, while only the first two are
        // copied and returned.
        assertEquals(3, picked.getInt("selectedCount"));
        assertTrue(picked.getBoolean("truncated"));
        assertEquals(2, picked.getJSONArray("items").length());
        JSONObject first = picked.getJSONArray("items").getJSONObject(0);
        assertEquals(a.toString(), first.getString("uri"));
        assertEquals("a.png", first.getString("name"));
        assertEquals("image/png", first.getString("mimeType"));
        assertEquals(image.length, first.getLong("size"));
        assertArrayEquals(image, Files.readAllBytes(new File(first.getString("cachePath")).toPath()));
        // Width and height come from decoding the copied PNG, so they match the 30×20 bitmap
        // created above.
        assertEquals(30, first.getInt("width"));
        assertEquals(20, first.getInt("height"));

        String cancelled = exec("pickMedia", "[]");
        // A cancelled picker with no data intent ends the call with the CANCELLED error.
        pick(Activity.RESULT_CANCELED, null);
        assertEquals("CANCELLED", error(cancelled));
    }

    @Test
    public void pickFileOffersDocumentTypesAndCopiesThePick() throws Exception {
        byte[] doc = "%PDF-1.4".getBytes();
        String id = exec("pickFile", "[]");
        Intent asked = pick(Activity.RESULT_OK, new Intent().setData(mediaRow("d.pdf", "application/pdf", doc)));
        assertTrue(Arrays.asList(asked.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)).contains("application/pdf"));
        JSONObject item = ok(id).getJSONArray("items").getJSONObject(0);
        assertEquals("d.pdf", item.getString("name"));
        assertArrayEquals(doc, Files.readAllBytes(new File(item.getString("cachePath")).toPath()));

        CountDownLatch reading = new CountDownLatch(1);
        Uri slow = Uri.parse("content://com.example.docs/slow.pdf");
        // Registers a stream whose reads block until the latch opens, for up to 2 seconds, so the
        // copy can be caught while it is still running.
        shadowOf(activity.getContentResolver()).registerInputStream(slow, new ByteArrayInputStream(doc) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                try {
                    reading.await(2, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                return super.read(b, off, len);
            }
        });
        // Starts a second pick that will hit the blocking stream.
        String copying = exec("pickFile", "[]");
        pick(Activity.RESULT_OK, new Intent().setData(slow));
        // While the copy is blocked, nothing may have been sent to the callback; a copy on the
        // main thread would have stalled `pick` itself instead.
        assertTrue(sent(copying).isEmpty()); // the copy runs off the main thread
        reading.countDown();
        // Opening the latch lets the read finish, and `ok` waits for the completed copy.
        ok(copying);
    }

    @Test
    public void isexistCopiesAContentUri() throws Exception {
        Uri row = mediaRow("e.png", "image/png", png(4, 4));
        // A content Uri has no file path, so it is copied into cache/mediakit and that copy's path
        // is returned as `localPath`.
        JSONObject out = ok(exec("isexist", "[\"" + row + "\"]"));
        assertTrue(out.getBoolean("exists"));
        assertTrue(out.getString("localPath").startsWith(new File(activity.getCacheDir(), "mediakit").getAbsolutePath()));
    }
}
