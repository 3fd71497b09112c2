/*
 * Shared Robolectric setup for the image and video picker tests, plus helpers used by both
 * subclasses. Before each test it looks up the application, grants the permissions and registers a
 * fake app for both capture actions, which individual tests may remove again. The helpers start an
 * activity through its full setup, take the intent it started for a result, check its final result
 * or chooser, fake a camera writing its output, check a capture across recreation, and write test
 * JPEG files.
 */
package com.torvevex.gallerylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

/** Grants the permissions and makes a camera app resolvable, as on a device that has both. */
@RunWith(RobolectricTestRunner.class)
public abstract class PickerTestBase {

    /**
     * Assigned again before every test, so each test gets a fresh application object.
     */
    protected Application app;

    @Before
    public void setUpDevice() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registering a resolver for both image and video capture lets either picker see a camera
        // app; tests remove it by the package name set below to simulate a device without one.
        for (String action : new String[]{MediaStore.ACTION_IMAGE_CAPTURE,
                MediaStore.ACTION_VIDEO_CAPTURE}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            // This package name must match the one passed to removeResolveInfosForIntent in the
            // subclasses, or the removal does nothing.
            info.activityInfo.packageName = "com.example.camera";
            info.activityInfo.name = "com.example.camera.Capture";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
        }
    }

    /**
     * setup() runs create, start and resume, so the returned picker has already started its first
     * intent.
     */
    protected <T extends Activity> T start(Class<T> type, Bundle extras) {
        return Robolectric.buildActivity(type, new Intent(app, type).putExtras(extras))
                .setup().get();
    }

    /** The intent that the activity started for a result, or null. */
    protected static Intent started(Activity activity) {
        // Each call consumes one entry, so consecutive calls walk through the started intents in
        // order, for example the camera request first and then the crop or trim request.
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        return next == null ? null : next.intent;
    }

    /**
     * Every result, canceled ones included, must come with a non-null result intent; a null data
     * argument checks that this intent carries no Uri.
     */
    protected static void assertResult(Activity activity, int code, Uri data) {
        assertTrue(activity.isFinishing());
        assertEquals(code, shadowOf(activity).getResultCode());
        assertEquals(data, shadowOf(activity).getResultIntent().getData());
    }

    /** The chooser offers the camera and, beside it, the gallery. */
    protected static void assertChooser(Activity picker, String captureAction, String type) {
        // The shape expected: title "Select", the capture intent as EXTRA_INTENT, and the gallery
        // intent as the first entry of EXTRA_INITIAL_INTENTS.
        Intent chooser = started(picker);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Select", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent camera = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(captureAction, camera.getAction());
        Intent gallery = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(type, gallery.getType());
    }

    /** Stands in for the camera app: writes three bytes into the camera intent's output. */
    protected void writeThreeBytes(Intent camera) throws IOException {
        // Writing through the content resolver works for the file provider's content Uri as well
        // as for a file Uri.
        try (OutputStream out = app.getContentResolver()
                .openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(new byte[]{1, 2, 3});
        }
    }

    /** The camera's result reaches the picker that was recreated while the camera was open. */
    protected void assertCaptureSurvivesRecreation(Class<? extends Activity> type, Bundle extras)
            throws IOException {
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(type, new Intent(app, type).putExtras(extras)).setup();
        Intent camera = started(controller.get());
        writeThreeBytes(camera);
        // recreate() destroys this instance and builds a new one, so the check below requires the
        // new instance to restore its state rather than start the camera again.
        Activity picker = controller.recreate().get();
        assertNull(started(picker));
        shadowOf(picker).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // A length of 3 shows the recreated picker returned the same file the camera wrote into.
        assertEquals(3, new File(shadowOf(picker).getResultIntent().getData().getPath()).length());
    }

    /** A JPEG of random pixels, which compresses badly. */
    protected File jpeg(String name, int width, int height) throws IOException {
        // Seed 1 makes every call with the same size produce identical pixels; OR-ing in
        // 0xFF000000 sets the alpha byte of each ARGB_8888 pixel to fully opaque.
        int[] pixels = new int[width * height];
        Random random = new Random(1);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xFF000000 | random.nextInt(0x1000000);
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 keeps the file as large as possible, which the size limit test depends
            // on.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }
}
