package com.torvevex.gallerylib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Brings an image under a file size limit given in megabytes (Float.MAX_VALUE: no limit).
 */
public class ImageResizer {

    private final Context mContext;
    private final double mMaxBytes;

    public ImageResizer(Context context, float maxFileSize) {
        mContext = context;
        mMaxBytes = maxFileSize * 1024.0 * 1024.0;
    }

    /**
     * Returns the same Uri for an image within the limit. A larger one is written again as JPEG,
     * at a lower quality and then at smaller sizes until it fits, into a new file from
     * FileUtil.getCameraFile, and that file's Uri is returned.
     *
     * @throws FileNotFoundException when the image cannot be read, decoded or written again
     */
    public Uri getResizedImage(Uri uri) throws FileNotFoundException {
        ByteArrayOutputStream original = new ByteArrayOutputStream();
        try (InputStream in = mContext.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new FileNotFoundException(uri.toString());
            }
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                original.write(buffer, 0, n);
            }
        } catch (IOException e) {
            throw fileNotFound(uri, e);
        }
        if (original.size() <= mMaxBytes) {
            return uri;
        }

        Bitmap bitmap = BitmapFactory.decodeByteArray(original.toByteArray(), 0, original.size());
        if (bitmap == null) {
            throw new FileNotFoundException("Not an image: " + uri);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        int quality = 90;
        while (true) {
            jpeg.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, jpeg);
            if (jpeg.size() <= mMaxBytes) {
                break;
            }
            if (quality > 10) {
                quality -= 10;
            } else if (bitmap.getWidth() > 1 || bitmap.getHeight() > 1) {
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() * 3 / 4),
                        Math.max(1, bitmap.getHeight() * 3 / 4), true);
            } else {
                break;
            }
        }

        File file = FileUtil.getCameraFile(true);
        if (file == null) {
            throw new FileNotFoundException("No file for the resized image");
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            jpeg.writeTo(out);
        } catch (IOException e) {
            file.delete();
            throw fileNotFound(uri, e);
        }
        return Uri.fromFile(file);
    }

    private static FileNotFoundException fileNotFound(Uri uri, IOException cause) {
        FileNotFoundException e = new FileNotFoundException(uri.toString());
        e.initCause(cause);
        return e;
    }
}
