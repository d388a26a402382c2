/*
 * Stand-in for the native tag decoder (libDetNDK), which is not served. It decodes with ZXing:
 * b() looks for a QR code in the crop of the frame's luminance bytes, a() and c() hand over the
 * text and the tag service's addresses. A QR code whose text starts with "srno=" stands in for a
 * security tag. The service addresses are the system properties detndk.server and detndk.backup
 * (default http://127.0.0.1:8090).
 */
package ScanTag.ndk.det;

import android.content.Context;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

public class DetNDK {
    public static final int NONE = 0;
    public static final int TAG = 1;
    public static final int OTHER_CODE = 3;

    private String text;

    /**
     * Returns NONE when the crop (clamped to the frame) holds no QR code, TAG for a "srno=" text
     * and OTHER_CODE for any other QR code.
     */
    public int b(Context context, byte[] data, int width, int height, int cropX, int cropY,
                 int cropWidth, int cropHeight, int mode) {
        text = null;
        int left = Math.max(0, cropX);
        int top = Math.max(0, cropY);
        int w = Math.min(cropX + cropWidth, width) - left;
        int h = Math.min(cropY + cropHeight, height) - top;
        if (w <= 0 || h <= 0) {
            return NONE;
        }
        try {
            PlanarYUVLuminanceSource source =
                    new PlanarYUVLuminanceSource(data, width, height, left, top, w, h, false);
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
            text = result.getText();
        } catch (Exception e) {
            return NONE;
        }
        return text.startsWith("srno=") ? TAG : OTHER_CODE;
    }

    /** The tag's text. */
    public int a(Context context, byte[] codeContent, int mode, String[] codeParts) {
        return fill(text, codeContent, codeParts);
    }

    /** Another code's text, after the "QR," field that ScanActivity skips. */
    public int c(Context context, byte[] codeContent, int mode, String[] codeParts) {
        return fill(text == null ? null : "QR," + text, codeContent, codeParts);
    }

    private int fill(String content, byte[] codeContent, String[] codeParts) {
        if (content == null) {
            return 0;
        }
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        int n = Math.min(bytes.length, codeContent.length);
        System.arraycopy(bytes, 0, codeContent, 0, n);
        codeParts[0] = System.getProperty("detndk.server", "http://127.0.0.1:8090") + "/mobile_result.asp";
        codeParts[1] = System.getProperty("detndk.backup", "http://127.0.0.1:8090") + "/mobile_result.asp";
        codeParts[2] = "";
        return n;
    }
}
