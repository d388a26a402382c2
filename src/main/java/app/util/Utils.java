/*
 * Static helpers for decoding bitmaps, converting drawables, compressing to JPEG, removing
 * non-digits, and padding to two digits for TimeUtils.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
    public static Bitmap decodeBytes(byte[] bytes) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Purgeable and dithered decoding options are passed to BitmapFactory.
        opts.inPurgeable = true;
        opts.inDither = true;
        // Returns null when the bytes do not form a decodable image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // Throws ClassCastException for any drawable that is not a BitmapDrawable.
        return ((BitmapDrawable) drawable).getBitmap();
    }

    public static String stripNonDigits(String s) {
        Pattern pattern = Pattern.compile("[^0-9]");
        Matcher matcher = pattern.matcher(s);
        StringBuffer sb = new StringBuffer();

        // Each non-digit match is replaced by nothing, so "010-1234 5" gives "01012345".
        while (matcher.find()) {
            matcher.appendReplacement(sb, "");
        }
        matcher.appendTail(sb);

        return sb.toString();
    }

    public static String padTwoDigits(int i) {
        // Values below 10 get a leading zero, so 7 gives "07" and 0 gives "00"; 10 and above print
        // unchanged.
        return (i < 10) ? "0" + i : ((i == 0) ? "00" : String.valueOf(i));
    }

    public static byte[] compressToJpeg(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // A quality of 40 out of 100 trades detail for a smaller byte array.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 40, baos); // Compress bitmap to jpeg
        return baos.toByteArray();
    }

}
