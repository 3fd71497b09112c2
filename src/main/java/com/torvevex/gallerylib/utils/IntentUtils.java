package com.torvevex.gallerylib.utils;

import android.content.Intent;

public class IntentUtils {
    /**
     * An intent that lets the user pick one image, or one video, from the gallery or the files.
     */
    public static Intent getGalleryIntent(boolean isImage) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(isImage ? "image/*" : "video/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }
}
