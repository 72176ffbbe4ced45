/*
 * Checks the plugin's capture and media-processing actions under Robolectric with native graphics.
 * It covers photo and video capture through a fake camera app, the capture chooser, image and
 * video compression, video thumbnails, and audio recording. The capture tests register an activity
 * for the capture intent, then write bytes to the plugin's EXTRA_OUTPUT Uri and answer the
 * request. Video metadata and frames are seeded into `ShadowMediaMetadataRetriever` under the
 * exact path the plugin will read. The results are then checked: dimensions after rotation and
 * scaling, the bitrates chosen, and the recorder's state rules.
 */
package com.obtavan.mediakit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaJobsTest extends Host {

    /**
     * Registers an activity for the capture action, so that resolving the intent finds a handler;
     * without it the plugin reports NO_CAMERA_APP.
     */
    private void installCameraApp(String action) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.camera";
        app.activityInfo.name = "Camera";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(action), app);
    }

    /** Plays the camera app: writes the media to EXTRA_OUTPUT, then answers RESULT_OK. */
    private Uri capture(byte[] media) throws Exception {
        // Takes the pending capture request, so later calls see the next request; `recordVideo`
        // peeks instead so that this call can still consume it.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Uri out = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream os = activity.getContentResolver().openOutputStream(out)) {
            os.write(media);
        }
        // The result intent is empty because the media was already written to the output Uri the
        // plugin supplied.
        cordova.onActivityResult(started.requestCode, Activity.RESULT_OK, new Intent());
        return out;
    }

    private void cancelCapture() {
        cordova.onActivityResult(shadowOf(activity).getNextStartedActivityForResult().requestCode, Activity.RESULT_CANCELED, null);
    }

    /**
     * Writes the bitmap at quality 90 in the given format to the app cache and returns the file.
     */
    private File image(String name, Bitmap.CompressFormat format, Bitmap bmp) throws Exception {
        File f = new File(activity.getCacheDir(), name);
        try (FileOutputStream os = new FileOutputStream(f)) {
            bmp.compress(format, 90, os);
        }
        return f;
    }

    /** Reads an image file's type and size without decoding its pixels. */
    private static BitmapFactory.Options bounds(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        return bounds;
    }

    @Test
    public void takePhotoSavesThroughTheFileProviderWithMetaAndThumbnail() throws Exception {
        // No camera app is registered yet, so after the permission is granted the capture goes on
        // and fails on the missing handler.
        String first = exec("takePhoto", "[]");
        answerPermissionDialog(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
        assertEquals("NO_CAMERA_APP", error(first)); // granted, the capture goes on

        installCameraApp(MediaStore.ACTION_IMAGE_CAPTURE);
        // A 40×30 JPEG tagged as rotated 90 degrees, so the display size should swap to 30×40.
        File shot = image("shot.jpg", Bitmap.CompressFormat.JPEG, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        ExifInterface exif = new ExifInterface(shot.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        byte[] bytes = Files.readAllBytes(shot.toPath());

        String id = exec("takePhoto", "[]");
        Uri out = capture(bytes);
        assertTrue(out.toString().startsWith("content://com.obtavan.mediakit.host.cdv.core.file.provider/"));
        JSONObject photo = ok(id);
        File saved = new File(photo.getString("cachePath"));
        assertEquals(new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "mediakit"), saved.getParentFile());
        assertEquals(bytes.length, photo.getLong("size"));
        assertEquals(40, photo.getInt("width"));
        assertEquals(30, photo.getInt("height"));
        // The pixel size stays 40×30 while the display size and the thumbnail follow the EXIF
        // rotation and become 30×40.
        assertEquals(90, photo.getInt("rotation"));
        assertEquals(30, photo.getInt("displayWidth"));
        assertEquals(40, photo.getInt("displayHeight"));
        assertEquals(30, photo.getInt("thumbWidth"));
        assertEquals(40, photo.getInt("thumbHeight"));
        assertTrue(new File(photo.getString("thumbCachePath")).length() > 0);

        String cancelled = exec("takePhoto", "[]");
        cancelCapture();
        assertTrue(error(cancelled).startsWith("TAKE_PHOTO_CANCELLED"));
    }

    @Test
    public void recordVideoReportsTheDeviceMetadata() throws Exception {
        installCameraApp(MediaStore.ACTION_VIDEO_CAPTURE);
        String id = exec("recordVideo", "[{\"maxDurationSec\":30}]");
        answerPermissionDialog(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
        // Peeking leaves the request queued; the 30-second limit from `maxDurationSec` must be
        // passed as EXTRA_DURATION_LIMIT.
        assertEquals(30, shadowOf(activity).peekNextStartedActivity().getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
        Uri outUri = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File dir = new File(activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "mediakit");
        // The file name is taken from the output Uri's last path segment, and the metadata below
        // is keyed to that path in Movies/mediakit.
        String path = new File(dir, outUri.getLastPathSegment()).getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        // A 1280×720 frame at time 0, so the thumbnail's longer edge is expected to be 720.
        ShadowMediaMetadataRetriever.addFrame(path, 0L, Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888));
        capture(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});

        JSONObject video = ok(id);
        assertEquals(path, video.getString("cachePath"));
        assertEquals("video/mp4", video.getString("mimeType"));
        assertEquals(1920, video.getInt("width"));
        assertEquals(1080, video.getInt("height"));
        assertEquals(5000, video.getLong("duration"));
        assertEquals(90, video.getInt("rotation"));
        // A 1920×1080 video with 90 degrees of rotation displays taller than it is wide, so it is
        // reported as portrait.
        assertTrue(video.getBoolean("isPortrait"));
        File thumb = new File(video.getString("thumbCachePath"));
        BitmapFactory.Options bounds = bounds(thumb.getPath());
        assertEquals("image/jpeg", bounds.outMimeType);
        // The thumbnail's orientation is not fixed here, only that its longer edge is 720.
        assertEquals(720, Math.max(bounds.outWidth, bounds.outHeight));
        assertEquals(thumb.length(), video.getLong("thumbSize"));

        String cancelled = exec("recordVideo", "[]");
        cancelCapture();
        assertTrue(error(cancelled).startsWith("RECORD_VIDEO_CANCELLED"));
    }

    @Test
    public void captureMediaChoosesPhotoOrIsCancelled() throws Exception {
        // Without the camera permission and without any other options, the call fails at once with
        // no explanation dialog being shown.
        assertEquals("NO_PERMISSION: camera", error(exec("captureMedia", "[]")));

        grant(Manifest.permission.CAMERA);
        installCameraApp(MediaStore.ACTION_IMAGE_CAPTURE);
        exec("captureMedia", "[{}]");
        // The first chooser entry starts a photo capture; the looper is idled so the plugin can
        // launch the intent.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        String id = exec("captureMedia", "[{\"allowVideo\":false}]");
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // With `allowVideo` false, the chooser offers a single entry.
        assertEquals(1, shadowOf(chooser).getItems().length);
        // Cancelling the chooser dialog ends the call with CANCELLED.
        chooser.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED", error(id));
    }

    @Test
    public void compressImageFlattensAndScalesToAJpeg() throws Exception {
        Bitmap clear = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        clear.eraseColor(Color.TRANSPARENT);
        File png = image("clear.png", Bitmap.CompressFormat.PNG, clear);
        JSONObject out = ok(exec("compressImage",
                "[{\"inputPath\":\"" + png.getAbsolutePath() + "\",\"maxEdge\":50,\"bgColor\":\"#00FF00\"}]"));
        assertEquals("image/jpeg", out.getString("mimeType"));
        assertEquals("image/png", out.getString("srcMimeType"));
        assertEquals(50, out.getInt("width"));
        assertEquals(25, out.getInt("height"));
        // Samples a pixel near the centre, (25, 12), and allows JPEG colour drift: green must be
        // above 200 and red and blue below 60.
        int px = BitmapFactory.decodeFile(out.getString("cachePath")).getPixel(25, 12);
        assertTrue(Integer.toHexString(px), Color.green(px) > 200 && Color.red(px) < 60 && Color.blue(px) < 60);

        File gif = new File(activity.getCacheDir(), "a.gif");
        Files.write(gif.toPath(), "GIF89a....".getBytes());
        // A GIF is not recompressed; the answer has `skipped` set and returns the input as a file
        // Uri.
        JSONObject skipped = ok(exec("compressImage", "[{\"inputPath\":\"" + gif.getAbsolutePath() + "\"}]"));
        assertTrue(skipped.getBoolean("skipped"));
        assertEquals(Uri.fromFile(gif).toString(), skipped.getString("path"));

        assertTrue(error(exec("compressImage", "[{\"inputPath\":\"\"}]")).startsWith("COMPRESS_IMAGE_FAILED"));
    }

    @Test
    public void generateVideoThumbnailRotatesAndBoundsTheFrame() throws Exception {
        String clip = new File(activity.getCacheDir(), "clip.mp4").getAbsolutePath();
        // A 1600×900 frame at 2 seconds with 90 degrees of rotation becomes 900×1600. Scaled so
        // its longer edge is 720, that gives 900 × 720 / 1600 = 405 by 720.
        ShadowMediaMetadataRetriever.addFrame(clip, 2_000_000L, Bitmap.createBitmap(1600, 900, Bitmap.Config.ARGB_8888));
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        JSONObject thumb = ok(exec("generateVideoThumbnail", "[{\"inputPath\":\"" + clip + "\",\"timeMs\":2000}]"));
        BitmapFactory.Options bounds = bounds(thumb.getString("thumbCachePath"));
        assertEquals(405, bounds.outWidth);
        assertEquals(720, bounds.outHeight);

        assertTrue(error(exec("generateVideoThumbnail", "[{}]")).startsWith("INVALID_ARGS"));
    }

    /**
     * Writes a small source file and seeds its bitrate, then runs `compressVideo` and checks that
     * the output matches the source size and that a thumbnail is reported.
     */
    private JSONObject compressVideo(String srcBitrate, String options) throws Exception {
        File src = new File(activity.getCacheDir(), "src" + srcBitrate + ".mp4");
        Files.write(src.toPath(), ("video at " + srcBitrate).getBytes());
        // The bitrate is seeded as metadata on the source path, which is the only input the
        // bitrate choice below depends on.
        ShadowMediaMetadataRetriever.addMetadata(src.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_BITRATE, srcBitrate);
        JSONObject out = ok(exec("compressVideo", "[{\"inputPath\":\"" + src.getAbsolutePath() + "\"" + options + "}]"));
        assertEquals(src.length(), out.getLong("size"));
        assertEquals(out.getLong("size"), new File(out.getString("cachePath")).length());
        assertTrue(out.has("thumbLocalPath") && out.has("thumbCachePath"));
        return out;
    }

    @Test
    public void compressVideoChoosesTheBitrateFromTheSource() throws Exception {
        JSONObject def = compressVideo("4000000", "");
        // With no options, a 4,000,000 bps source gets a 1,000,000 bps request at a 720 target
        // height.
        assertEquals(1_000_000, def.getInt("outBitrateRequested"));
        assertEquals(720, def.getInt("targetHeight"));
        // The requested rate is kept below the source: a 500,000 bps source at 480 gives 350,000
        // bps, and asking for 2,000,000 bps over a 1,000,000 bps source gives 900,000 bps.
        assertEquals(350_000, compressVideo("500000", ",\"targetHeight\":480").getInt("outBitrateRequested"));
        assertEquals(900_000, compressVideo("1000000", ",\"videoBitrate\":2000000").getInt("outBitrateRequested"));
        assertTrue(error(exec("compressVideo", "[{}]")).startsWith("INVALID_ARGS"));
    }

    private File startRecording() throws Exception {
        // Empty options start a recording into an .m4a file whose path is returned.
        File rec = new File(ok(exec("startRecord", "[{}]")).getString("cachePath"));
        assertTrue(rec.getName().endsWith(".m4a"));
        assertTrue(rec.createNewFile()); // the microphone's output
        return rec;
    }

    @Test
    public void recordAudioStopsCancelsAndRejects() throws Exception {
        grant(Manifest.permission.RECORD_AUDIO);
        // Stopping with no recording in progress fails with NOT_RECORDING.
        assertEquals("NOT_RECORDING", error(exec("stopRecord", "[]")));

        startRecording();
        // A stop straight after the start is rejected as too short.
        assertEquals("RECORD_TOO_SHORT", error(exec("stopRecord", "[]")));

        File rec = startRecording();
        // A second start while one recording is running is refused with BUSY.
        assertEquals("BUSY: recording", error(exec("startRecord", "[{}]")));
        // Waits 600 ms so that the reported duration passes the 500 ms check below and the stop is
        // not treated as too short.
        Thread.sleep(600);
        JSONObject done = ok(exec("stopRecord", "[]"));
        assertEquals(rec.getAbsolutePath(), done.getString("cachePath"));
        assertTrue(done.getLong("duration") >= 500);
        assertFalse(done.getBoolean("autoStopped"));

        File cancelled = startRecording();
        // Cancelling deletes the recording's file.
        ok(exec("cancelRecord", "[]"));
        assertFalse(cancelled.exists());

        File paused = startRecording();
        // Pausing the activity reaches the plugin through `App.onPause`, discarding the recording
        // and its file, so a later stop finds nothing recording.
        controller.pause();
        assertFalse(paused.exists());
        assertEquals("NOT_RECORDING", error(exec("stopRecord", "[]")));
    }

    @Test
    public void startRecordAsksForTheMicrophoneFirst() throws Exception {
        // Without a prior grant, the first start goes through the explanation dialog and the OS
        // prompt, and answers once the microphone is granted.
        String id = exec("startRecord", "[{}]");
        answerPermissionDialog(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
        assertTrue(ok(id).getBoolean("started"));
    }
}
