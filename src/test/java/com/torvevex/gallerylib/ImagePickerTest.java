/*
 * Robolectric tests that run most cases against both image picker activities, set up through
 * intent extras, and answer the intents the pickers start by calling receiveResult on their
 * shadows. Each test then checks the picker's result code and Uri, and which camera or crop files
 * remain on disk. The cases cover gallery-only, camera-only, the chooser, cropping with UCrop, the
 * file size limit, cancellation and a denied permission. The base class's per-test setup is what
 * makes a camera app and the permissions look available.
 */
package com.torvevex.gallerylib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.gun0912.tedpermission.TedPermissionActivity;
import com.torvevex.gallerylib.activities.ImagePickerActivity;
import com.torvevex.gallerylib.activities.ImagePickerActivity2;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.List;

public class ImagePickerTest extends PickerTestBase {

    /**
     * Both classes must pass the same checks, so most tests loop over this list; the cases that
     * run on just one class name it directly.
     */
    private static final List<Class<? extends Activity>> PICKERS =
            Arrays.asList(ImagePickerActivity.class, ImagePickerActivity2.class);

    /**
     * A gallery pick's data Uri must come back as the picker's result, unchanged and with
     * RESULT_OK.
     */
    @Test
    public void galleryPickReturnsThePickedImage() throws Exception {
        for (Class<? extends Activity> type : PICKERS) {
            // A real 40x30 file is written so the picked Uri points at readable image data.
            Uri picked = Uri.fromFile(jpeg("picked.jpg", 40, 30));
            Activity picker = start(type, extras("GALLERY_ONLY", true));
            Intent gallery = started(picker);
            // Gallery-only mode makes no camera file.
            assertEquals(0, Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES).list().length);
            assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
            assertEquals("image/*", gallery.getType());

            // Stands in for the gallery app: the picker's onActivityResult sees RESULT_OK with the
            // picked Uri as its data.
            shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
            assertResult(picker, Activity.RESULT_OK, picked);
        }
    }

    /**
     * Checks two sources for the output file: one the picker makes itself, handed out as a content
     * Uri of the library's file provider, and one named by CAMERA_IMAGE_FILE_PATH.
     */
    @Test
    public void cameraWritesIntoANewOrTheGivenFile() throws Exception {
        Activity picker = start(ImagePickerActivity.class, extras("CAMERA_ONLY", true));
        Intent camera = started(picker);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.torvevex.gallerylib.fileprovider", output.getAuthority());
        // The fake camera writes through the content Uri, and the length of 3 checked below proves
        // the returned path is the very file it wrote into.
        writeThreeBytes(camera);
        shadowOf(picker).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        File photo = new File(shadowOf(picker).getResultIntent().getData().getPath());
        assertTrue(photo.getName().endsWith(".jpg"));
        assertEquals(3, photo.length());

        File given = new File(app.getFilesDir(), "given.jpg");
        for (Class<? extends Activity> type : PICKERS) {
            Bundle extras = extras("CAMERA_ONLY", true);
            extras.putString("CAMERA_IMAGE_FILE_PATH", given.getPath());
            picker = start(type, extras);
            // The file is written only after the picker starts, as a camera app would, so it
            // exists by the time the result arrives.
            jpeg("given.jpg", 20, 20);
            // The result intent carries no data, so the picker can only learn the file from its
            // own extras.
            shadowOf(picker).receiveResult(started(picker), Activity.RESULT_OK, new Intent());
            assertResult(picker, Activity.RESULT_OK, Uri.fromFile(given));
        }
    }

    /**
     * A capture started by the first instance must still be finished by the recreated one.
     */
    @Test
    public void photoSurvivesThePickerBeingRecreated() throws Exception {
        for (Class<? extends Activity> type : PICKERS) {
            assertCaptureSurvivesRecreation(type, extras("CAMERA_ONLY", true));
        }
    }

    /**
     * Once the fake camera is removed, camera-only mode must end canceled at once, and the default
     * mode must start the gallery directly, not a chooser; a gallery result with no data must end
     * canceled.
     */
    @Test
    public void withoutACameraAppTheCameraEndsCanceledAndTheGalleryIsStillOffered() {
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.example.camera");
        assertResult(start(ImagePickerActivity.class, extras("CAMERA_ONLY", true)),
                Activity.RESULT_CANCELED, null);
        Activity picker = start(ImagePickerActivity.class, new Bundle());
        Intent gallery = started(picker);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, null);
        assertResult(picker, Activity.RESULT_CANCELED, null);
        // With activity checks on, Robolectric fails a start for an intent that no app resolves,
        // so ImagePickerActivity2 is tested under that stricter condition.
        shadowOf(app).checkActivities(true);
        assertResult(start(ImagePickerActivity2.class, extras("CAMERA_ONLY", true)),
                Activity.RESULT_CANCELED, null);
    }

    @Test
    public void chooserOffersCameraAndGallery() {
        for (Class<? extends Activity> type : PICKERS) {
            assertChooser(start(type, new Bundle()), MediaStore.ACTION_IMAGE_CAPTURE, "image/*");
        }
    }

    /**
     * For each ratio the expected size follows from a 400x300 capture: 16:9 keeps the full width,
     * so the height becomes 400 * 9 / 16 = 225; an X of 0 must keep the whole 400x300 image.
     */
    @Test
    public void cropKeepsTheAspectRatioOrTheWholeImageAndDropsTheCameraFile() throws Exception {
        float[][] ratios = {{16, 9}, {0, 9}};
        int[][] sizes = {{400, 225}, {400, 300}};
        for (Class<? extends Activity> type : PICKERS) {
            for (int i = 0; i < ratios.length; i++) {
                // The capture path is given explicitly so the test can check that the picker
                // deletes it once the crop is done.
                File cameraFile = new File(app.getFilesDir(), "capture.jpg");
                Bundle extras = extras("CAMERA_ONLY", true);
                extras.putBoolean("CROP_IMAGE", true);
                extras.putFloat("CROP_ASPECT_X", ratios[i][0]);
                extras.putFloat("CROP_ASPECT_Y", ratios[i][1]);
                extras.putString("CAMERA_IMAGE_FILE_PATH", cameraFile.getPath());
                Activity picker = start(type, extras);
                Intent camera = started(picker);
                jpeg("capture.jpg", 400, 300);
                shadowOf(picker).receiveResult(camera, Activity.RESULT_OK, null);

                // The second intent the picker starts for a result, after the camera's, is the
                // crop request.
                Intent cropIntent = started(picker);
                // UCropActivity really runs here, and its own result code and intent are passed
                // back to the picker unchanged.
                Activity crop = Robolectric.buildActivity(UCropActivity.class, cropIntent)
                        .setup().get();
                shadowOf(picker).receiveResult(cropIntent, shadowOf(crop).getResultCode(),
                        shadowOf(crop).getResultIntent());

                assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(shadowOf(picker).getResultIntent().getData().getPath(),
                        bounds);
                assertArrayEquals(sizes[i], new int[]{bounds.outWidth, bounds.outHeight});
                assertFalse(cameraFile.exists());
            }
        }
    }

    /**
     * A 0.05 MB limit is 0.05 * 1024 * 1024 = 52428.8 bytes; a 640x480 JPEG of random pixels saved
     * at quality 100 is far above that, so the result must be a different, nonempty file no larger
     * than the limit.
     */
    @Test
    public void imageOverTheSizeLimitIsWrittenAgainUnderIt() throws Exception {
        File big = jpeg("big.jpg", 640, 480);
        for (Class<? extends Activity> type : PICKERS) {
            Bundle extras = extras("GALLERY_ONLY", true);
            extras.putFloat("FILE_SIZE_LIMIT", 0.05f);
            Activity picker = start(type, extras);
            shadowOf(picker).receiveResult(started(picker), Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(big)));

            assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
            Uri resized = shadowOf(picker).getResultIntent().getData();
            assertNotEquals(Uri.fromFile(big), resized);
            File file = new File(resized.getPath());
            assertTrue(file.length() > 0 && file.length() <= 0.05 * 1024 * 1024);
            byte[] head = new byte[2];
            try (FileInputStream in = new FileInputStream(file)) {
                in.read(head);
            }
            assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, head);

            // The same extras are reused with the limit raised to 10 MB, which the big file fits
            // under, so its Uri must come back unchanged.
            extras.putFloat("FILE_SIZE_LIMIT", 10);
            picker = start(type, extras);
            shadowOf(picker).receiveResult(started(picker), Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(big)));
            assertResult(picker, Activity.RESULT_OK, Uri.fromFile(big));
        }
    }

    @Test
    public void missingImageCancelOrFailedCropEndCanceledAndRemoveTheTempFiles()
            throws Exception {
        // Each picker goes through three failures in turn: a gallery Uri whose file does not
        // exist, a canceled camera, and a crop canceled after a good capture.
        for (Class<? extends Activity> type : PICKERS) {
            Activity picker = start(type, extras("GALLERY_ONLY", true));
            Uri missing = Uri.fromFile(new File(app.getFilesDir(), "missing.jpg"));
            shadowOf(picker).receiveResult(started(picker), Activity.RESULT_OK,
                    new Intent().setData(missing));
            assertResult(picker, Activity.RESULT_CANCELED, null);

            // The given camera file exists before the picker starts, so its deletion on cancel can
            // be observed.
            File cameraFile = jpeg("capture.jpg", 20, 20);
            Bundle extras = new Bundle();
            extras.putString("CAMERA_IMAGE_FILE_PATH", cameraFile.getPath());
            picker = start(type, extras);
            shadowOf(picker).receiveResult(started(picker), Activity.RESULT_CANCELED, null);
            assertResult(picker, Activity.RESULT_CANCELED, null);
            assertFalse(cameraFile.exists());

            extras.putBoolean("CROP_IMAGE", true);
            picker = start(type, extras);
            // The file is written again because the previous step expects it to be deleted.
            jpeg("capture.jpg", 20, 20);
            shadowOf(picker).receiveResult(started(picker), Activity.RESULT_OK, null);
            Intent cropIntent = started(picker);
            shadowOf(picker).receiveResult(cropIntent, Activity.RESULT_CANCELED, null);
            assertResult(picker, Activity.RESULT_CANCELED, null);
            assertFalse(cameraFile.exists());
            // The crop's output path is read from the request's OutputUri extra, so the test can
            // check that no partial crop file is left behind.
            Uri cropOutput = cropIntent.getParcelableExtra("com.yalantis.ucrop.OutputUri");
            assertFalse(new File(cropOutput.getPath()).exists());
        }
    }

    /**
     * With CAMERA denied, each picker's first start must be TedPermissionActivity, asking for
     * CAMERA alone; after the denial the picker must finish canceled without launching a camera or
     * gallery.
     */
    @Test
    public void deniedPermissionEndsCanceledWithNothingStarted() {
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.denyPermissions(android.Manifest.permission.CAMERA);
        for (Class<? extends Activity> type : PICKERS) {
            Activity picker = start(type, new Bundle());
            Intent request = shadowOf(picker).getNextStartedActivity();
            assertEquals(TedPermissionActivity.class.getName(),
                    request.getComponent().getClassName());
            String[] asked = request.getStringArrayExtra("permissions");
            assertArrayEquals(new String[]{android.Manifest.permission.CAMERA}, asked);

            // TedPermissionActivity runs for real, and its onRequestPermissionsResult is fed a
            // denial for every permission it asked for.
            Activity ted = Robolectric.buildActivity(TedPermissionActivity.class, request)
                    .setup().get();
            ted.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});
            assertTrue(picker.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
            // Only the system's permission request was started, no camera or gallery.
            for (Intent next; (next = shadowOf(picker).getNextStartedActivity()) != null; ) {
                assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, next.getAction());
            }
        }
    }

    /**
     * Builds extras holding a single boolean, typically a mode flag such as GALLERY_ONLY or
     * CAMERA_ONLY.
     */
    private static Bundle extras(String key, boolean value) {
        Bundle extras = new Bundle();
        extras.putBoolean(key, value);
        return extras;
    }
}
