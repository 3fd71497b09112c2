/*
 * Picks one video from the gallery, the camera, or a chooser offering both, can pass it through
 * TrimmerActivity, and returns its Uri as the activity result. onCreate reads the mode extras and,
 * unless it is being restored after the picker went out, asks for permissions through
 * TedPermission. A grant calls dispatchIntent, which builds the camera intent (creating
 * mCameraFile) and starts the picker. onActivityResult then either starts the trimmer or finishes
 * through onSuccess or onError. mCameraFile and mIntentDispatched are shared by these steps and
 * saved in onSaveInstanceState, so a recreated activity keeps waiting for the same result.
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

public class VideoPickerActivity2 extends AppCompatActivity {

    private static final String TAG = VideoPickerActivity2.class.getSimpleName();

    /**
     * Request code for the first pick, whether gallery, camera or chooser; onActivityResult tells
     * it apart from the trimmer's result code.
     */
    private final static int INTENT_CHOOSER_REQ_CODE = 1011;

    private final static int INTENT_TRIM_REQ_CODE = 1012;

    public static final String EXTRAS_CAMERA_ONLY = "CAMERA_ONLY";

    public static final String EXTRAS_GALLERY_ONLY = "GALLERY_ONLY";

    public static final String EXTRAS_TRIM_VIDEO = "TRIM_VIDEO";

    public static final String EXTRA_DURATION_LIMIT = "DURATION_LIMIT";

    public static final String EXTRAS_CAMERA_VIDEO_FILE_PATH = "CAMERA_VIDEO_FILE_PATH";

    private static final String STATE_INTENT_DISPATCHED = "INTENT_DISPATCHED";

    private boolean mTrimVideo;

    /**
     * Duration limit in seconds, compared below against milliseconds times 1000; 0 turns off both
     * the camera limit and the length check.
     */
    private int mMaxTrimLength;

    private boolean mPickGalleryVideoOnly;

    private boolean mPickCameraVideoOnly;

    /**
     * Output file for a camera recording: from the caller's extra, from saved state, or created in
     * getCameraIntent. It is deleted whenever it is not the returned video.
     */
    private File mCameraFile;

    /**
     * Set before the picker starts and saved in state, so a recreated activity does not ask for
     * permissions or launch the picker a second time.
     */
    private boolean mIntentDispatched;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mTrimVideo = intent.getBooleanExtra(EXTRAS_TRIM_VIDEO, false);
        mMaxTrimLength = intent.getIntExtra(EXTRA_DURATION_LIMIT, 0);

        mPickGalleryVideoOnly = intent.getBooleanExtra(EXTRAS_GALLERY_ONLY, false);
        mPickCameraVideoOnly = intent.getBooleanExtra(EXTRAS_CAMERA_ONLY, false);

        // A caller-supplied path makes the camera write there instead of to a file from
        // FileUtil.getCameraFile.
        String cameraPath =
                intent.getStringExtra(EXTRAS_CAMERA_VIDEO_FILE_PATH);

        if (cameraPath != null) {
            mCameraFile = new File(cameraPath);
        }

        // A recreation after the intent went out dispatches nothing again: the result comes back
        // here, to the same camera file.
        if (savedInstanceState != null && savedInstanceState.getBoolean(STATE_INTENT_DISPATCHED)) {
            mIntentDispatched = true;
            // The saved path wins over the intent extra because it names the file actually handed
            // to the camera, which may have been created after onCreate.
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

    /**
     * Gallery-only mode asks just for read storage; the other modes ask for camera and write
     * storage. A denial finishes directly, without the camera-file cleanup done by onError.
     */
    private void checkPermission() {
        TedPermission.Builder builder =
                TedPermission.with(this).setPermissionListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        dispatchIntent();
                    }

                    @Override
                    public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                        finish();
                    }
                }).setDeniedMessage(R.string.message_permission_denied);

        if (mPickGalleryVideoOnly) {
            builder.setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            // Only logs; the permission request below still runs.
            if (!PermissionManager.hasCameraPermission(this)) {
                Log.e(TAG, "Check if camera permission is set in manifest.!");
            }

            builder.setPermissions(Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        builder.check();
    }

    /**
     * The flag is set first so a state save during the picker records that a result is pending.
     */
    public void dispatchIntent() {
        mIntentDispatched = true;

        Intent galleryIntent = IntentUtils.getGalleryIntent(false);

        // Gallery-only mode records nothing, so only the other modes create a camera file.
        Intent cameraIntent = mPickGalleryVideoOnly ? null : getCameraIntent();

        if (mPickGalleryVideoOnly) {
            startActivityForResult(galleryIntent, INTENT_CHOOSER_REQ_CODE);
        } else if (cameraIntent == null) {
            // The camera file could not be created, and onError has finished the activity.
            return;
        } else if (mPickCameraVideoOnly) {
            try {
                startActivityForResult(cameraIntent, INTENT_CHOOSER_REQ_CODE);
            } catch (ActivityNotFoundException ex) {
                // No app handles video capture.
                onError();
            }
        } else {
            Intent chooserIntent =
                    Intent.createChooser(cameraIntent, getString(R.string.txt_select));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { galleryIntent });
            startActivityForResult(chooserIntent, INTENT_CHOOSER_REQ_CODE);
        }
    }

    /**
     * Reuses an existing mCameraFile. On Android N and later the output is a FileProvider content
     * Uri whose authority is the package name plus a resource suffix, since file Uris passed to
     * other apps fail there. Returns null after calling onError when no file can be created.
     */
    private Intent getCameraIntent() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        // The platform extra is in seconds, so a limit of 30 caps recording at 30 s.
        if (mMaxTrimLength > 0) {
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, mMaxTrimLength);
        }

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

            return intent;
        }

        onError();

        return null;
    }

    /**
     * Any result other than RESULT_OK, from the picker or from the trimmer, ends in onError, which
     * also deletes the camera file.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == INTENT_CHOOSER_REQ_CODE) {
                if (data != null && data.getData() != null) {
                    Uri uri = data.getData();

                    // If not camera video, then delete camera file.
                    String path = PathToContentURI.getPathFromUri(this, uri);
                    // The camera file is kept only when it is the chosen video and not empty.
                    // Gallery-only mode has none.
                    if (mCameraFile != null && (!mCameraFile.getAbsolutePath().equals(path)
                            || mCameraFile.length() == 0)) {
                        mCameraFile.delete();
                    }

                    long timeInMillis = MediaUtils.getVideoDuration(this, uri);

                    // With a limit of 30, a 45000 ms video exceeds 30000 and goes to the trimmer.
                    // A 20000 ms video is returned directly unless trimming was requested.
                    if ((mMaxTrimLength > 0 && timeInMillis > mMaxTrimLength * 1000L)
                            || mTrimVideo) {
                        startTrimmerActivity(uri);
                    } else {
                        onSuccess(uri);
                    }
                } else if (mCameraFile != null && mCameraFile.length() != 0) {
                    Uri uri = Uri.fromFile(mCameraFile);

                    if (mTrimVideo) {
                        startTrimmerActivity(uri);
                    } else {
                        onSuccess(uri);
                    }
                } else {
                    onError();
                }
            } else if (requestCode == INTENT_TRIM_REQ_CODE) {
                // The trimmer's output replaces the recording, so the camera file is removed
                // before the trimmed Uri is returned.
                if (mCameraFile != null) {
                    mCameraFile.delete();
                }
                onSuccess(data.getData());
            }
        } else {
            onError();
        }
    }

    /**
     * Hands the same duration limit to the trimmer under the same extra key.
     */
    private void startTrimmerActivity(Uri path) {
        Intent intent = new Intent(this, TrimmerActivity.class);
        intent.setData(path);
        intent.putExtra(EXTRA_DURATION_LIMIT, mMaxTrimLength);
        startActivityForResult(intent, INTENT_TRIM_REQ_CODE);
    }

    private void onSuccess(Uri data) {
        Intent intent = new Intent();
        intent.setData(data);

        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Returns RESULT_CANCELED with an empty intent and deletes the camera file, even one whose
     * path the caller supplied.
     */
    private void onError() {
        if (mCameraFile != null) {
            mCameraFile.delete();
        }
        Intent intent = new Intent();

        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }
}
