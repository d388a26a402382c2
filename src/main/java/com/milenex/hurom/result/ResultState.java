/*
 * Process-wide static holders for scanned text, a scan type code and raw bytes.
 */
package com.milenex.hurom.result;

public class ResultState {
    public static String scannedText = "";
    public static int scanType = 0;
    public static byte[] scanData;
}
