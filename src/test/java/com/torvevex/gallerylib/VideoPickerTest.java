/*
 * Robolectric tests for both video pickers and for TrimmerActivity. Video durations come from
 * ShadowMediaMetadataRetriever entries, so most videos need no real file, and recordings are faked
 * by writing bytes into the capture output. The checks cover when a video is sent to the trimmer,
 * the limit passed to the camera, the trimmer's seek bar rules and output length, and the deletion
 * of camera files when a recording is canceled or empty. One real MP4 from the test resources is
 * used where actual trimming happens.
 */
package com.torvevex.gallerylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.SeekBar;

import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.torvevex.gallerylib.activities.TrimmerActivity;
import com.torvevex.gallerylib.activities.VideoPickerActivity;
import com.torvevex.gallerylib.activities.VideoPickerActivity2;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

public class VideoPickerTest extends PickerTestBase {

    private static final List<Class<? extends Activity>> PICKERS =
            Arrays.asList(VideoPickerActivity.class, VideoPickerActivity2.class);

    /**
     * With a 2 s limit, 2500 ms is over it and must open the trimmer with the same Uri and a limit
     * of 2, while 2000 ms equals the limit and must be returned directly, so the limit is
     * inclusive.
     */
    @Test
    public void onlyAVideoLongerThanTheLimitGoesToTheTrimmer() {
        for (Class<? extends Activity> type : PICKERS) {
            for (String duration : new String[]{"2500", "2000"}) {
                Uri video = Uri.fromFile(new File(app.getFilesDir(), duration + ".mp4"));
                // Only metadata is registered for this Uri; no file is written, so the duration
                // alone decides the outcome.
                setDuration(video, duration);
                Activity picker = start(type, extras("GALLERY_ONLY", 2));
                Intent gallery = started(picker);
                // Gallery-only mode makes no camera file.
                assertEquals(0, Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_MOVIES).list().length);
                assertEquals("video/*", gallery.getType());
                shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK,
                        new Intent().setData(video));

                if (duration.equals("2500")) {
                    Intent trim = started(picker);
                    assertEquals(TrimmerActivity.class.getName(),
                            trim.getComponent().getClassName());
                    assertEquals(video, trim.getData());
                    assertEquals(2, trim.getIntExtra("DURATION_LIMIT", 0));
                } else {
                    assertResult(picker, Activity.RESULT_OK, video);
                }
            }
        }
    }

    /**
     * Camera-only mode with a 3 s limit must pass EXTRA_DURATION_LIMIT = 3 to the capture intent
     * and return a new .mp4 file; with a given path, TRIM_VIDEO decides between returning that
     * path and opening the trimmer on it.
     */
    @Test
    public void recordingReturnsTheFileOrGoesToTheTrimmerWhenAsked() throws Exception {
        Activity picker = start(VideoPickerActivity.class, extras("CAMERA_ONLY", 3));
        Intent camera = started(picker);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        assertEquals(3, camera.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        writeThreeBytes(camera);
        shadowOf(picker).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        File recorded = new File(shadowOf(picker).getResultIntent().getData().getPath());
        assertTrue(recorded.getName().endsWith(".mp4"));
        assertEquals(3, recorded.length());

        for (Class<? extends Activity> type : PICKERS) {
            File given = new File(app.getFilesDir(), "given.mp4");
            for (boolean trim : new boolean[]{false, true}) {
                Bundle extras = extras("CAMERA_ONLY", 0);
                extras.putBoolean("TRIM_VIDEO", trim);
                extras.putString("CAMERA_VIDEO_FILE_PATH", given.getPath());
                picker = start(type, extras);
                // One byte is written after start because an empty recording counts as a failure,
                // as the cancel test checks.
                Files.write(given.toPath(), new byte[]{1});
                shadowOf(picker).receiveResult(started(picker), Activity.RESULT_OK, null);
                if (trim) {
                    assertEquals(Uri.fromFile(given), started(picker).getData());
                } else {
                    assertResult(picker, Activity.RESULT_OK, Uri.fromFile(given));
                }
            }
        }
    }

    @Test
    public void recordingSurvivesThePickerBeingRecreated() throws Exception {
        for (Class<? extends Activity> type : PICKERS) {
            assertCaptureSurvivesRecreation(type, extras("CAMERA_ONLY", 0));
        }
    }

    /**
     * Without a video camera app, camera-only must end canceled, while the default mode must still
     * start the gallery and return the picked Uri unchanged.
     */
    @Test
    public void withoutACameraAppTheCameraEndsCanceledAndTheGalleryStillWorks() {
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(
                new Intent(MediaStore.ACTION_VIDEO_CAPTURE), "com.example.camera");
        assertResult(start(VideoPickerActivity.class, extras("CAMERA_ONLY", 0)),
                Activity.RESULT_CANCELED, null);
        Uri video = Uri.fromFile(new File(app.getFilesDir(), "picked.mp4"));
        Activity picker = start(VideoPickerActivity.class, new Bundle());
        Intent gallery = started(picker);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(video));
        assertResult(picker, Activity.RESULT_OK, video);
        shadowOf(app).checkActivities(true);
        assertResult(start(VideoPickerActivity2.class, extras("CAMERA_ONLY", 0)),
                Activity.RESULT_CANCELED, null);
    }

    @Test
    public void chooserOffersCameraAndGallery() {
        for (Class<? extends Activity> type : PICKERS) {
            assertChooser(start(type, new Bundle()), MediaStore.ACTION_VIDEO_CAPTURE, "video/*");
        }
    }

    /**
     * Follows the whole path: a 5000 ms video over a 2 s limit opens the trimmer, which saves its
     * initial range of 0 to 2000 ms, and the picker then returns the trimmed Uri.
     */
    @Test
    public void trimmedVideoComesBackThroughThePicker() throws Exception {
        Uri video = Uri.fromFile(copyTinyVideo());
        setDuration(video, "5000");
        Activity picker = start(VideoPickerActivity.class, extras("GALLERY_ONLY", 2));
        shadowOf(picker).receiveResult(started(picker), Activity.RESULT_OK,
                new Intent().setData(video));
        Intent trimIntent = started(picker);
        Activity trimmer = Robolectric.buildActivity(TrimmerActivity.class, trimIntent)
                .setup().get();
        // Saving runs straight away, so the seek bars still hold their initial values of 0 and
        // 2000.
        trimmer.findViewById(R.id.btn_save).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(trimmer).getResultCode());
        Uri trimmed = shadowOf(trimmer).getResultIntent().getData();
        assertNotEquals(video, trimmed);
        // Only the first track is measured: the sum of its sample durations divided by the
        // timescale gives the length in seconds.
        Track track = MovieCreator.build(trimmed.getPath()).getTracks().get(0);
        double seconds = Arrays.stream(track.getSampleDurations()).sum()
                / (double) track.getTrackMetaData().getTimescale();
        // The 0.15 s tolerance allows for the start moving back to a key frame and the end falling
        // on a sample boundary.
        assertEquals(2.0, seconds, 0.15);

        shadowOf(picker).receiveResult(trimIntent, Activity.RESULT_OK,
                shadowOf(trimmer).getResultIntent());
        assertResult(picker, Activity.RESULT_OK, trimmed);
    }

    /**
     * Each expected value is traced through onProgressChanged, with a duration of 5000 ms and a
     * limit of 2000 ms.
     */
    @Test
    public void trimmerKeepsTheRangeOrderedAndWithinTheLimitAndCancels() throws Exception {
        Uri video = Uri.fromFile(copyTinyVideo());
        setDuration(video, "5000");
        Intent intent = new Intent(app, TrimmerActivity.class).setData(video)
                .putExtra("DURATION_LIMIT", 2);
        Activity trimmer = Robolectric.buildActivity(TrimmerActivity.class, intent).setup().get();
        SeekBar start = trimmer.findViewById(R.id.seek_bar_start);
        SeekBar end = trimmer.findViewById(R.id.seek_bar_end);
        // The end starts at min(5000, 2000) = 2000.
        assertEquals(2000, end.getProgress());

        end.setProgress(5000);
        // The start is raised to max(min(0, 4999), 5000 - 2000) = 3000, so the range stays within
        // the 2000 ms limit.
        assertEquals(3000, start.getProgress());
        start.setProgress(0);
        // The end falls to min(max(5000, 1), 0 + 2000) = 2000.
        assertEquals(2000, end.getProgress());
        end.setProgress(0);
        assertEquals(0, start.getProgress());
        // An end of 0 is pushed back to 1; that change then leaves the start at min(0, 0) = 0.
        assertEquals(1, end.getProgress());

        trimmer.findViewById(R.id.btn_cancel).performClick();
        assertTrue(trimmer.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(trimmer).getResultCode());
    }

    /**
     * Each picker runs three steps: step 0 cancels the camera, step 1 returns OK with an empty
     * recording, and step 2 sends the recording to the trimmer, which is then canceled. In every
     * step the picker must end canceled and delete the given file.
     */
    @Test
    public void cancelOrAnEmptyRecordingEndsCanceledAndRemovesTheCameraFile() throws Exception {
        File given = new File(app.getFilesDir(), "given.mp4");
        for (Class<? extends Activity> type : PICKERS) {
            for (int step = 0; step < 3; step++) {
                Bundle extras = extras("TRIM_VIDEO", 0);
                extras.putString("CAMERA_VIDEO_FILE_PATH", given.getPath());
                Activity picker = start(type, extras);
                Intent request = started(picker);
                // Step 1 writes a 0-byte file so that an OK result with an empty recording is
                // tested; the other steps write 1 byte.
                Files.write(given.toPath(), new byte[step == 1 ? 0 : 1]);
                if (step == 2) {
                    // The recording goes to the trimmer, which is cancelled.
                    shadowOf(picker).receiveResult(request, Activity.RESULT_OK, null);
                    request = started(picker);
                }
                shadowOf(picker).receiveResult(request,
                        step == 1 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                assertResult(picker, Activity.RESULT_CANCELED, null);
                assertFalse(given.exists());
            }
        }
    }

    /**
     * Registers the duration under the DataSource for this Uri, so MediaMetadataRetriever returns
     * it without a real video.
     */
    private void setDuration(Uri video, String millis) {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, video),
                MediaMetadataRetriever.METADATA_KEY_DURATION, millis);
    }

    /**
     * Copies the tiny.mp4 test resource into the app's files directory, replacing any copy left by
     * an earlier test.
     */
    private File copyTinyVideo() throws Exception {
        File file = new File(app.getFilesDir(), "tiny.mp4");
        try (InputStream in = getClass().getResourceAsStream("/tiny.mp4")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /**
     * Sets the mode flag to true and DURATION_LIMIT in seconds; a value of 0 is used wherever a
     * test needs no limit.
     */
    private static Bundle extras(String mode, int limitSeconds) {
        Bundle extras = new Bundle();
        extras.putBoolean(mode, true);
        extras.putInt("DURATION_LIMIT", limitSeconds);
        return extras;
    }
}
