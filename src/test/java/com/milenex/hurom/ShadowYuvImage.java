/*
 * Encodes a camera frame to JPEG using only its luminance plane, so that the image the app saves
 * is a grey picture of what the frame showed.
 */
package com.milenex.hurom;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * The device's JPEG encoder for camera frames, which Robolectric lacks: it encodes the frame's
 * luminance plane as a grey JPEG.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        // The luminance plane comes first in the data, one byte per pixel in rows of getWidth(),
        // so pixel (x, y) of the rect is at (top + y) × width + left + x.
        byte[] data = real.getYuvData();
        int[] pixels = new int[rect.width() * rect.height()];
        for (int y = 0; y < rect.height(); y++) {
            for (int x = 0; x < rect.width(); x++) {
                // Masking with 0xff undoes Java's signed byte: the byte -128 becomes 128, which
                // the next line turns into the opaque grey 0xFF808080.
                int l = data[(rect.top + y) * real.getWidth() + rect.left + x] & 0xff;
                pixels[y * rect.width() + x] = 0xff000000 | (l << 16) | (l << 8) | l;
            }
        }
        // Returns whatever Bitmap.compress reports; a rect that reaches past the frame throws
        // before this point.
        return Bitmap.createBitmap(pixels, rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }
}
