/*
 * Gets one image for the caller from the camera, the gallery, or a chooser offering both,
 * optionally crops it with UCrop, and returns a resized image Uri with RESULT_OK, or
 * RESULT_CANCELED with an empty Intent on failure. Control runs from onCreate to checkPermission,
 * then dispatchIntent with getCameraIntent, then onActivityResult and onSuccess, which either
 * resizes at once or goes through cropImage and a second onActivityResult pass. mCameraFile is
 * shared by these steps: it is made before the camera launch, kept across recreation, used when
 * the camera returns no data Uri, and deleted by onError or after a crop.
 */
package com.torvevex.gallerylib.activities;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.torvevex.gallerylib.R;
import com.torvevex.gallerylib.utils.FileUtil;
import com.torvevex.gallerylib.utils.ImageResizer;
import com.torvevex.gallerylib.utils.IntentUtils;
import com.torvevex.gallerylib.utils.PermissionManager;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class ImagePickerActivity extends AppCompatActivity {

    private static final String TAG = ImagePickerActivity.class.getSimpleName();

    /**
     * One request code serves the gallery, camera and chooser launches, so onActivityResult cannot
     * tell which source answered and goes by whether a data Uri came back.
     */
    private static final int INTENT_CHOOSER_REQ_CODE = 1001;
    /**
     * Keys a caller sets on the launching Intent; onCreate reads each one, with defaults of false,
     * 1, 1 and Float.MAX_VALUE.
     */
    public static final String EXTRAS_CROP_IMAGE = "CROP_IMAGE";
    public static final String EXTRAS_CAMERA_ONLY = "CAMERA_ONLY";
    public static final String EXTRAS_GALLERY_ONLY = "GALLERY_ONLY";
    public static final String EXTRAS_CROP_ASPECT_X = "CROP_ASPECT_X";
    public static final String EXTRAS_CROP_ASPECT_Y = "CROP_ASPECT_Y";
    /**
     * The same key also stores the camera path in the saved instance state.
     */
    public static final String EXTRAS_CAMERA_IMAGE_FILE_PATH = "CAMERA_IMAGE_FILE_PATH";
    public static final String EXTRA_MAX_FILE_SIZE = "FILE_SIZE_LIMIT";
    private static final String STATE_INTENT_DISPATCHED = "INTENT_DISPATCHED";

    /**
     * Output file for the camera app. It may come from the caller's extra or the saved state;
     * getCameraIntent creates one only while it is still null, so a path the caller supplies is
     * reused as it is.
     */
    private File mCameraFile;
    private boolean mCropImage;
    private boolean mPickGalleryImageOnly;
    private boolean mPickCameraImageOnly;
    private ImageResizer mImageResizer;
    private float mCropAspectX;
    private float mCropAspectY;
    /**
     * Crop destination, created anew for each crop and held so that onError can delete it.
     */
    private File mCropImageFile;
    /**
     * Set when dispatchIntent starts and saved by onSaveInstanceState; this flag is what stops a
     * recreated activity from asking for permission and launching again.
     */
    private boolean mIntentDispatched;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mCropImage = intent.getBooleanExtra(EXTRAS_CROP_IMAGE, false);
        // Load all the required extras from the intent
        mPickGalleryImageOnly = intent.getBooleanExtra(EXTRAS_GALLERY_ONLY, false);
        mPickCameraImageOnly = intent.getBooleanExtra(EXTRAS_CAMERA_ONLY, false);
        // A value of 0 or less on either axis makes cropImage skip the aspect ratio, which leaves
        // the crop free.
        mCropAspectX = intent.getFloatExtra(EXTRAS_CROP_ASPECT_X, 1);
        mCropAspectY = intent.getFloatExtra(EXTRAS_CROP_ASPECT_Y, 1);
        float fileSizeLimit = intent.getFloatExtra(EXTRA_MAX_FILE_SIZE, Float.MAX_VALUE);
        String cameraPath = intent.getStringExtra(EXTRAS_CAMERA_IMAGE_FILE_PATH);
        if (cameraPath != null) {
            mCameraFile = new File(cameraPath);
        }

        // Create the ImageResizer instance with the file size limit
        mImageResizer = new ImageResizer(this, fileSizeLimit);

        // Request runtime permission and launch the intent chooser to get image, unless this is a
        // recreation after the intent went out: its result comes back here, to the same file.
        if (savedInstanceState != null && savedInstanceState.getBoolean(STATE_INTENT_DISPATCHED)) {
            mIntentDispatched = true;
            // The saved path wins over the extra's path, because getCameraIntent may have created
            // the file after onCreate read the extras.
            String savedPath = savedInstanceState.getString(EXTRAS_CAMERA_IMAGE_FILE_PATH);
            if (savedPath != null) {
                mCameraFile = new File(savedPath);
            }
        } else {
            checkPermission();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without these two values, a recreation while the camera is open would launch again and
        // would lose track of the file the camera is writing.
        outState.putBoolean(STATE_INTENT_DISPATCHED, mIntentDispatched);
        if (mCameraFile != null) {
            outState.putString(EXTRAS_CAMERA_IMAGE_FILE_PATH, mCameraFile.getAbsolutePath());
        }
    }

    /**
     * Only the grant callback calls dispatchIntent. On denial the activity finishes without
     * calling setResult, so the caller gets Android's default RESULT_CANCELED with no data.
     */
    private void checkPermission() {
        TedPermission.Builder permissionBuilder = TedPermission.with(this)
                .setPermissionListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        dispatchIntent();
                    }

                    @Override
                    public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                        finish();
                    }
                }).setDeniedMessage(R.string.message_permission_denied);

        if (mPickGalleryImageOnly) {
            permissionBuilder.setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            // The check only logs; the permission request still goes ahead.
            if (!PermissionManager.hasCameraPermission(this)) {
                Log.e(TAG, "Check if camera permission is set in manifest.!");
            }
            permissionBuilder.setPermissions(Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        permissionBuilder.check();
    }

    /**
     * When both flags are set, gallery-only wins because it is tested first, so the camera is
     * never offered in that case.
     */
    public void dispatchIntent() {
        // This is set before any launch, so a recreation while the other app is in front is
        // recognised.
        mIntentDispatched = true;
        Intent intent;
        if (mPickGalleryImageOnly) {
            intent = IntentUtils.getGalleryIntent(true);
            startActivityForResult(intent, INTENT_CHOOSER_REQ_CODE);
        }else if(mPickCameraImageOnly){
            intent = getCameraIntent();
            // A null intent means either that no capture app exists or that onError has already
            // run because no file could be made; the isFinishing check keeps onError from running
            // twice.
            if (intent != null) {
                startActivityForResult(intent, INTENT_CHOOSER_REQ_CODE);
            } else if (!isFinishing()) {
                // No app handles image capture.
                onError();
            }
        } else {
            // The camera intent is built first, so mCameraFile exists before the chooser opens.
            Intent cameraIntent = getCameraIntent();
            Intent galleryIntent = IntentUtils.getGalleryIntent(true);
            if (cameraIntent == null) {
                // Without a camera app the gallery is offered alone. When the camera file could
                // not be created, onError has already finished the activity.
                if (!isFinishing()) {
                    startActivityForResult(galleryIntent, INTENT_CHOOSER_REQ_CODE);
                }
                return;
            }

            // Create the chooser intent
            Intent chooserIntent = Intent.createChooser(cameraIntent,
                    getString(R.string.txt_select));

            // Attach the gallery intent to the camera intent if available
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{galleryIntent});
            startActivityForResult(chooserIntent, INTENT_CHOOSER_REQ_CODE);
        }
    }

    /**
     * Returns null in two cases: no activity resolves ACTION_IMAGE_CAPTURE, with no side effects,
     * or no file could be made, after onError has finished the activity. Otherwise mCameraFile's
     * Uri is set as EXTRA_OUTPUT.
     */
    private Intent getCameraIntent() {
        // The camera intent that is returned to be added to the chooser intent
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If the image capture intent cannot be resolved, it probably indicates the lack of a camera on the device
        if (intent.resolveActivity(getPackageManager()) != null) {
            // If camera file has not been loaded previously, create a new file
            if (mCameraFile == null) {
                // May return null; the branch below deals with that.
                mCameraFile = FileUtil.getCameraFile(true);
            }
            if (mCameraFile != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri photoURI = FileProvider.getUriForFile(this,
                            getPackageName() + getString(R.string.file_provider_authority_suffix),
                            mCameraFile);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                } else {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCameraFile));
                }

            } else {
                // If it cannot create a file, then fallback to onError
                onError();
                return null;
            }
            return intent;
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // If the request has been cancelled, then cancel the result
        if (requestCode == INTENT_CHOOSER_REQ_CODE) {
            if (resultCode == RESULT_CANCELED) {
                onError();
            } else if (data == null || data.getData() == null) {
                if (mCameraFile != null) {
                    onSuccess(Uri.fromFile(mCameraFile));
                } else {
                    // A gallery result without a Uri has no camera file to fall back on.
                    onError();
                }
            } else {
                // A gallery pick leaves the chooser's camera file empty, so it is removed.
                if (mCameraFile != null && mCameraFile.length() == 0) {
                    mCameraFile.delete();
                }
                onSuccess(data.getData());
            }
        } else if (requestCode == UCrop.REQUEST_CROP) {
            // Any result other than RESULT_OK from UCrop, such as a cancel, goes to onError.
            if (resultCode == RESULT_OK) {
                // We don't need the camera file anymore, so delete it
                if (mCameraFile != null) {
                    // The crop output is a separate file (mCropImageFile), so the camera original
                    // can go before resizing.
                    mCameraFile.delete();
                }
                Intent intent = new Intent();
                try {
                    // UCrop.getOutput reads the destination Uri from the result Intent; the caller
                    // receives the resized version of it.
                    intent.setData(mImageResizer.getResizedImage(UCrop.getOutput(data)));
                    setResult(RESULT_OK, intent);
                    finish();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    onError();
                }
            } else {
                onError();
            }
        } else {
            onError();
        }
    }

    /**
     * super finishes the activity; onError then sets RESULT_CANCELED and deletes the temporary
     * files.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        onError();
    }

    /**
     * The crop route does not end here: the result arrives later in onActivityResult under
     * UCrop.REQUEST_CROP. If cropImage throws, this method sets RESULT_CANCELED and finishes.
     */
    private void onSuccess(Uri path) {
        if (mCropImage) {
            try {
                cropImage(path);
            } catch (IOException e) {
                // Crop image exception
                e.printStackTrace();
                Intent intent = new Intent();
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
            }
        } else {
            // Put out the image path as the result
            Intent intent = new Intent();
            try {
                intent.setData(mImageResizer.getResizedImage(path));
                setResult(RESULT_OK, intent);
                finish();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                onError();
            }
        }
    }

    /**
     * Shared failure exit. It deletes whichever temporary files are set, then returns
     * RESULT_CANCELED with an empty Intent and finishes.
     */
    private void onError() {
        if (mCameraFile != null) {
            mCameraFile.delete();
        }
        if (mCropImageFile != null) {
            mCropImageFile.delete();
        }
        Intent intent = new Intent();
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    private void cropImage(Uri path) throws IOException {

        UCrop.Options options = new UCrop.Options();
        options.setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        options.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));

        // A new destination is made for each crop and kept in the field so that onError can delete
        // it.
        mCropImageFile = FileUtil.getCameraFile(true);
        UCrop uCrop = UCrop.of(path, Uri.fromFile(mCropImageFile)).withOptions(options);

        // For example, extras of 16 and 9 give a 16:9 crop, while 0 and 9 set no ratio.
        if (mCropAspectX > 0 && mCropAspectY > 0) {
            uCrop.withAspectRatio(mCropAspectX, mCropAspectY);
        }

        try {
            // UCrop's activity returns under UCrop.REQUEST_CROP. If it is not declared in the
            // manifest, the launch throws ActivityNotFoundException, which is caught below.
            uCrop.start(this, UCrop.REQUEST_CROP);
        } catch (ActivityNotFoundException ex) {
            Log.e(TAG, "uCrop not specified in manifest file.");
            ex.printStackTrace();
            onError();
        }
    }


}
