/*
 * Reads a video's length from its metadata with MediaMetadataRetriever, turning a missing key or
 * any runtime failure into 0 and releasing the retriever in every case.
 */
package com.torvevex.gallerylib.utils;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

public class MediaUtils {
    /**
     * The video's length in milliseconds, or 0 when it cannot be read.
     */
    public static long getVideoDuration(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            String duration =
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A duration string that Long.parseLong rejects throws a RuntimeException, so the
            // catch below also turns it into 0.
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
