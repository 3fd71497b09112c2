package com.torvevex.gallerylib.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.torvevex.gallerylib.R;
import com.torvevex.gallerylib.utils.FileUtil;
import com.torvevex.gallerylib.utils.IntentUtils;
import com.torvevex.gallerylib.utils.MediaUtils;
import com.torvevex.gallerylib.utils.PermissionManager;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.io.File;
import java.util.ArrayList;

import life.knowledge4.videotrimmer.utils.PathToContentURI;

/**
 * Gets a video from the camera, the gallery or a chooser. It can send the video through
 * TrimmerActivity and returns the Uri unchanged, with no resizing.
 */
public class VideoPickerActivity extends AppCompatActivity {

    private static final String TAG = VideoPickerActivity.class.getSimpleName();

    private static final int INTENT_CHOOSER_REQ_CODE = 1011;
    /**
     * A separate code lets onActivityResult route trimmer results apart from the picker's.
     */
    private static final int INTENT_TRIM_REQ_CODE = 1012;

    public static final String EXTRAS_CAMERA_ONLY = "CAMERA_ONLY";
    public static final String EXTRAS_GALLERY_ONLY = "GALLERY_ONLY";
    public static final String EXTRAS_TRIM_VIDEO = "TRIM_VIDEO";
    public static final String EXTRA_DURATION_LIMIT = "DURATION_LIMIT";
    public static final String EXTRAS_CAMERA_VIDEO_FILE_PATH = "CAMERA_VIDEO_FILE_PATH";
    private static final String STATE_INTENT_DISPATCHED = "INTENT_DISPATCHED";


    private boolean mTrimVideo;
    private int mMaxTrimLength;
    private boolean mPickGalleryVideoOnly;
    private boolean mPickCameraVideoOnly;
    private File mCameraFile;
    private boolean mIntentDispatched;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get intent extras
        Intent intent = getIntent();
        mTrimVideo = intent.getBooleanExtra(EXTRAS_TRIM_VIDEO, false);
        // Limit in seconds. It is compared with the video length in ms and passed as
        // MediaStore.EXTRA_DURATION_LIMIT, which takes seconds. The default of 0 means no limit.
        mMaxTrimLength = intent.getIntExtra(EXTRA_DURATION_LIMIT, 0);
        mPickGalleryVideoOnly = intent.getBooleanExtra(EXTRAS_GALLERY_ONLY, false);
        mPickCameraVideoOnly = intent.getBooleanExtra(EXTRAS_CAMERA_ONLY, false);
        String cameraPath = intent.getStringExtra(EXTRAS_CAMERA_VIDEO_FILE_PATH);
        if (cameraPath != null) {
            mCameraFile = new File(cameraPath);
        }

        // A recreation after the intent went out dispatches nothing again: the result comes back
        // here, to the same camera file.
        if (savedInstanceState != null && savedInstanceState.getBoolean(STATE_INTENT_DISPATCHED)) {
            mIntentDispatched = true;
            String savedPath = savedInstanceState.getString(EXTRAS_CAMERA_VIDEO_FILE_PATH);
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
            outState.putString(EXTRAS_CAMERA_VIDEO_FILE_PATH, mCameraFile.getAbsolutePath());
        }
    }

    private void checkPermission() {
        TedPermission.Builder permissionBuilder = TedPermission.with(this)
                .setPermissionListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        dispatchIntent();
                    }

                    @Override
                    public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                        // Denial finishes without setResult, so the caller receives the default
                        // RESULT_CANCELED.
                        finish();
                    }
                }).setDeniedMessage(R.string.message_permission_denied);

        if (mPickGalleryVideoOnly) {
            permissionBuilder.setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            if (!PermissionManager.hasCameraPermission(this)) {
                Log.e(TAG, "Check if camera permission is set in manifest.!");
            }
            // Recording writes to a file, hence WRITE_EXTERNAL_STORAGE alongside CAMERA.
            permissionBuilder.setPermissions(Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        permissionBuilder.check();
    }

    public void dispatchIntent() {
        mIntentDispatched = true;
        // Gallery-only mode records nothing, so only the other modes create a camera file.
        Intent galleryIntent = IntentUtils.getGalleryIntent(false);
        Intent cameraIntent = mPickGalleryVideoOnly ? null : getCameraIntent();
        if (isFinishing()) {
            // The camera file could not be created, and onError has finished the activity.
            return;
        }
        if (mPickGalleryVideoOnly) {
            startActivityForResult(galleryIntent, INTENT_CHOOSER_REQ_CODE);
        } else if (mPickCameraVideoOnly) {
            if (cameraIntent != null) {
                startActivityForResult(cameraIntent, INTENT_CHOOSER_REQ_CODE);
            } else {
                // No app handles video capture.
                onError();
            }
        } else if (cameraIntent == null) {
            // Without a camera app the gallery is offered alone.
            startActivityForResult(galleryIntent, INTENT_CHOOSER_REQ_CODE);
        } else {
            // Create the chooser intent
            Intent chooserIntent = Intent.createChooser(cameraIntent,
                    getString(R.string.txt_select));

            // Attach the gallery intent to the camera intent if available
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{galleryIntent});
            startActivityForResult(chooserIntent, INTENT_CHOOSER_REQ_CODE);
        }

    }

    /**
     * Returns null when no app handles video capture, or after onError when no file can be
     * created.
     */
    private Intent getCameraIntent() {
        // The camera intent that is returned to be added to the chooser intent
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // The limit is passed only when positive, so 0 leaves recording unlimited.
        if (mMaxTrimLength > 0) {
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, mMaxTrimLength);
        }
        // If the video capture intent cannot be resolved, it probably indicates the lack of a camera on the device
        if (intent.resolveActivity(getPackageManager()) != null) {
            // If camera file has not been loaded previously, create a new file
            if (mCameraFile == null) {
                mCameraFile = FileUtil.getCameraFile(false);
            }
            if (mCameraFile != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri videoUri = FileProvider.getUriForFile(this,
                            getPackageName() + getString(R.string.file_provider_authority_suffix),
                            mCameraFile);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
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

                // A zero-length camera file means nothing was recorded, so it is deleted and
                // treated as a cancel.
                if (mCameraFile != null && mCameraFile.length() != 0) {
                    Uri videoUri = Uri.fromFile(mCameraFile);
                    // When trimming is requested, a recording always goes to the trimmer, whatever
                    // its length.
                    if (mTrimVideo) {
                        Intent trimActivityIntent = new Intent(this, TrimmerActivity.class);
                        trimActivityIntent.setData(videoUri);
                        trimActivityIntent.putExtra(EXTRA_DURATION_LIMIT, mMaxTrimLength);
                        startActivityForResult(trimActivityIntent, INTENT_TRIM_REQ_CODE);
                    } else {
                        onSuccess(videoUri);
                    }
                } else {
                    onError();
                }

            } else {
                Uri videoUri = data.getData();

                String path = PathToContentURI.getPathFromUri(this, videoUri);

                // The camera file is kept only if the returned Uri resolves to it and it has
                // content. A gallery pick or an empty recording removes it. Gallery-only mode, or
                // a device with no camera app, has no camera file.
                if (mCameraFile != null
                        && (!mCameraFile.getAbsolutePath().equals(path) || mCameraFile.length() ==0))
                    mCameraFile.delete();

                long durationInMs =MediaUtils.getVideoDuration(this, videoUri);

                // Check if duration is greater than mMaxTrimLength or trim if requested
                if ((mMaxTrimLength > 0 && durationInMs > mMaxTrimLength * 1000L) || mTrimVideo) {
                    Intent trimActivityIntent = new Intent(this, TrimmerActivity.class);
                    trimActivityIntent.putExtra(EXTRA_DURATION_LIMIT, mMaxTrimLength);
                    trimActivityIntent.setData(videoUri);
                    startActivityForResult(trimActivityIntent, INTENT_TRIM_REQ_CODE);
                } else {
                    onSuccess(videoUri);
                }
            }
        } else if (requestCode == INTENT_TRIM_REQ_CODE) {
            // The trimmer produces its own output, so the camera file is deleted and the trimmer's
            // Uri is returned.
            if (resultCode == RESULT_OK) {
                // We don't need the camera file anymore, so delete it
                if (mCameraFile != null) {
                    mCameraFile.delete();
                }
                Intent intent = new Intent();
                intent.setData(data.getData());
                setResult(RESULT_OK, intent);
                finish();
            } else {
                onError();
            }
        } else {
            onError();
        }
    }

    private void onSuccess(Uri data) {

        // Put out the video path as the result
        Intent intent = new Intent();
        intent.setData(data);
        setResult(RESULT_OK, intent);
        finish();

    }

    /**
     * Deletes the camera file, including a caller-supplied one, then reports RESULT_CANCELED.
     */
    private void onError() {
        if (mCameraFile != null){
            mCameraFile.delete();
        }
        Intent intent = new Intent();
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }
}
