/*
 * Uses the same picker flow and Intent extras as ImagePickerActivity, with different result
 * routing. dispatchIntent always builds the gallery intent but builds the camera intent only
 * outside gallery-only mode, so a camera file is created only when it may be used. For a data Uri,
 * onActivityResult resolves it to a file path and compares that with mCameraFile to decide whether
 * the camera file is kept. Both the direct and the crop routes end in postResult, which resizes
 * the image and returns it; onError is the shared failure exit that deletes the temporary files.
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
import java.util.ArrayList;

import life.knowledge4.videotrimmer.utils.PathToContentURI;

/**
 * Variant of ImagePickerActivity. It does not check whether a camera app exists before it starts
 * the camera. Only RESULT_OK counts as success, and any other result code from any request ends
 * in onError.
 */
public class ImagePickerActivity2 extends AppCompatActivity {

    private static final String TAG = ImagePickerActivity2.class.getSimpleName();

    /**
     * Shared by the gallery, camera and chooser launches, so onActivityResult tells sources apart
     * by the returned Uri, not by this code.
     */
    private static final int INTENT_CHOOSER_REQ_CODE = 1001;
    public static final String EXTRAS_CROP_IMAGE = "CROP_IMAGE";
    public static final String EXTRAS_CAMERA_ONLY = "CAMERA_ONLY";
    public static final String EXTRAS_GALLERY_ONLY = "GALLERY_ONLY";
    public static final String EXTRAS_CROP_ASPECT_X = "CROP_ASPECT_X";
    public static final String EXTRAS_CROP_ASPECT_Y = "CROP_ASPECT_Y";
    public static final String EXTRAS_CAMERA_IMAGE_FILE_PATH = "CAMERA_IMAGE_FILE_PATH";
    public static final String EXTRA_MAX_FILE_SIZE = "FILE_SIZE_LIMIT";
    private static final String STATE_INTENT_DISPATCHED = "INTENT_DISPATCHED";

    /**
     * Comes from the caller's extra, from saved state, or from getCameraIntent, which creates it
     * only while it is still null.
     */
    private File mCameraFile;
    private boolean mCropImage;
    private boolean mPickGalleryImageOnly;
    private boolean mPickCameraImageOnly;
    private ImageResizer mImageResizer;
    private float mCropAspectX;
    private float mCropAspectY;
    private File mCropImageFile;
    /**
     * Saved with the camera path; a recreated activity with this flag set skips the permission
     * request and the launch.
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
        // A value of 0 or less on either axis makes cropImage skip the aspect ratio.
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
            // The saved path wins over the extra, because getCameraIntent may have created the
            // file after onCreate read the extras.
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
        outState.putBoolean(STATE_INTENT_DISPATCHED, mIntentDispatched);
        if (mCameraFile != null) {
            outState.putString(EXTRAS_CAMERA_IMAGE_FILE_PATH, mCameraFile.getAbsolutePath());
        }
    }

    /**
     * Only the grant callback calls dispatchIntent. Denial finishes without setResult, so the
     * caller gets Android's default RESULT_CANCELED.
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
            // Only logs; the request goes ahead either way.
            if (!PermissionManager.hasCameraPermission(this)) {
                Log.e(TAG, "Check if camera permission is set in manifest.!");
            }
            permissionBuilder.setPermissions(Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        permissionBuilder.check();
    }

    /**
     * When both mode flags are set, gallery-only wins because it is tested first.
     */
    public void dispatchIntent() {
        mIntentDispatched = true;
        // Gallery-only mode takes no photo, so only the other modes create a camera file.
        Intent galleryIntent = IntentUtils.getGalleryIntent(true);
        // Here a null camera intent means only that file creation failed, because getCameraIntent
        // does not resolve a capture activity.
        Intent cameraIntent = mPickGalleryImageOnly ? null : getCameraIntent();
        if (mPickGalleryImageOnly) {
            startActivityForResult(galleryIntent, INTENT_CHOOSER_REQ_CODE);
        } else if (cameraIntent == null) {
            // The camera file could not be created, and onError has finished the activity.
            return;
        } else if (mPickCameraImageOnly) {
            // The catch turns a failed launch into onError, so the caller gets RESULT_CANCELED
            // instead of the exception.
            try {
                startActivityForResult(cameraIntent, INTENT_CHOOSER_REQ_CODE);
            } catch (ActivityNotFoundException ex) {
                // No app handles image capture.
                onError();
            }
        } else {
            // The camera intent is the chooser's main target, and the gallery is added as an extra
            // initial choice.
            Intent chooserIntent = Intent.createChooser(cameraIntent,
                    getString(R.string.txt_select));

            // Attach the gallery intent to the camera intent if available
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{galleryIntent});
            startActivityForResult(chooserIntent, INTENT_CHOOSER_REQ_CODE);
        }

    }

    /**
     * Returns null only after onError, when no camera file can be made; otherwise it returns the
     * capture intent with mCameraFile as EXTRA_OUTPUT.
     */
    private Intent getCameraIntent() {
        // The camera intent that is returned to be added to the chooser intent
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If camera file has not been loaded previously, create a new file
        if (mCameraFile == null) {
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // If the request has been cancelled, then cancel the result
        if (resultCode == RESULT_OK) {
            if (requestCode == INTENT_CHOOSER_REQ_CODE) {
                if (data != null && data.getData() != null) {

                    // Resolves the returned Uri to a file path so that a camera result, which
                    // points at mCameraFile, can be told apart from a gallery pick.
                    String path = PathToContentURI.getPathFromUri(this, data.getData());

                    // If the path equals mCameraFile's absolute path, the file holds the result
                    // and is kept. Any other path, including null from a Uri that cannot be
                    // resolved, deletes the unused camera file.
                    if (mCameraFile != null && !mCameraFile.getAbsolutePath().equals(path)) {
                        deleteCameraFile();
                    }

                    onSuccess(data.getData());
                } else if (mCameraFile != null) {
                    // A camera app given EXTRA_OUTPUT usually returns no data Uri, so the result
                    // is read from the camera file.
                    onSuccess(Uri.fromFile(mCameraFile));
                } else {
                    // A gallery-only pick that returns no data Uri has no camera file to fall
                    // back on.
                    onError();
                }
            } else if (requestCode == UCrop.REQUEST_CROP) {
                // The crop wrote to mCropImageFile, so the camera original is no longer needed.
                deleteCameraFile();
                // UCrop.getOutput reads the crop destination Uri from the result Intent.
                postResult(UCrop.getOutput(data));
            }
        } else {
            onError();
        }
    }

    /**
     * On the crop route, the result comes back later to onActivityResult under UCrop.REQUEST_CROP
     * and reaches postResult from there.
     */
    private void onSuccess(Uri path) {
        if (mCropImage)
            cropImage(path);
        else
            postResult(path);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        onError();
    }

    /**
     * Does nothing when no file is set. It is used after a gallery pick, after a crop, and in
     * onError.
     */
    private void deleteCameraFile() {
        if (mCameraFile != null) {
            mCameraFile.delete();
        }
    }

    /**
     * Success exit for both routes. It returns ImageResizer's Uri in place of the given one; a
     * FileNotFoundException turns into onError.
     */
    public void postResult(Uri path) {
        try {
            Intent intent = new Intent();
            intent.setData(mImageResizer.getResizedImage(path));
            setResult(RESULT_OK, intent);
            finish();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            onError();
        }
    }

    /**
     * Shared failure exit. It deletes both temporary files if set, then returns RESULT_CANCELED
     * with an empty Intent and finishes.
     */
    private void onError() {
        deleteCameraFile();
        if (mCropImageFile != null) {
            mCropImageFile.delete();
        }
        Intent intent = new Intent();
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    private void cropImage(Uri path) {

        UCrop.Options options = new UCrop.Options();
        options.setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        options.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));

        // A new destination is made for each crop and kept in the field so that onError can delete
        // it.
        mCropImageFile = FileUtil.getCameraFile(true);
        UCrop uCrop = UCrop.of(path, Uri.fromFile(mCropImageFile)).withOptions(options);

        // For example, extras of 4 and 3 give a 4:3 crop, while 0 and 3 leave the ratio unset.
        if (mCropAspectX > 0 && mCropAspectY > 0) {
            uCrop.withAspectRatio(mCropAspectX, mCropAspectY);
        }

        try {
            // The result returns under UCrop.REQUEST_CROP. An undeclared UCrop activity throws
            // ActivityNotFoundException, which is caught below.
            uCrop.start(this, UCrop.REQUEST_CROP);
        } catch (ActivityNotFoundException ex) {
            Log.e(TAG, "uCrop not specified in manifest file.");
            ex.printStackTrace();
            onError();
        }
    }


}
