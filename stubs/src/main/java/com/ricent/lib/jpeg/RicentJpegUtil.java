// Stand-in for the maker's JPEG library (outside code that can't be had here): encodes a bitmap as a JPEG
// file with Bitmap.compress; the optimize flag is ignored.
package com.ricent.lib.jpeg;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

public final class RicentJpegUtil {
    private RicentJpegUtil() {
    }

    /** Returns 1 on success, 0 on failure. */
    public static int compressBitmap(Bitmap bitmap, int quality, String filePath, boolean optimize) {
        if (bitmap == null || filePath == null) {
            return 0;
        }
        try (FileOutputStream out = new FileOutputStream(filePath)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out) ? 1 : 0;
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }
}
