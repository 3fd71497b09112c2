package com.torvevex.gallerylib.utils;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class FileUtil {
    /**
     * Creates a new, unique, empty file for a capture or a crop: a .jpg in the public Pictures
     * folder for an image, an .mp4 in the public Movies folder for a video. Returns null when the
     * file cannot be created.
     */
    public static File getCameraFile(boolean isImage) {
        File dir = Environment.getExternalStoragePublicDirectory(isImage
                ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES);
        try {
            dir.mkdirs();
            return File.createTempFile(isImage ? "IMG_" : "VID_", isImage ? ".jpg" : ".mp4", dir);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
