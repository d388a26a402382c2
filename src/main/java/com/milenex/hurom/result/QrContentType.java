/*
 * Turns scanned text into a content-type label in two ways: typeFromPrefix looks for one of seven
 * fixed prefixes such as "Rurl:" at the very start, while detectQrType searches anywhere in the
 * text for scheme markers and always returns a non-empty label.
 */
package com.milenex.hurom.result;

public class QrContentType {
    /**
     * Matching is case-sensitive and anchored at index 0, so text with no known prefix, including
     * empty text, gives the empty string.
     */
    public static String typeFromPrefix(String data) {
        String type = "";

        if (data.startsWith("Rcard:")) {
            type = "Vcard";
        } else if (data.startsWith("Remail:")) {
            type = "Email";
        } else if (data.startsWith("Rgps:")) {
            type = "Gps";
        } else if (data.startsWith("Rtel:")) {
            type = "Tel";
        } else if (data.startsWith("Rsms:")) {
            type = "Sms";
        } else if (data.startsWith("Rurl:")) {
            type = "Url";
        } else if (data.startsWith("Rmsg:")) {
            type = "Message";
        }

        return type;
    }

    public static String detectQrType(String data) {
        String qrType = "";

        if ((data.indexOf("MECARD") != -1) || (data.indexOf("VCARD") != -1)) {
            qrType = "Vcard";
        } else if ((data.indexOf("smsto:") != -1)
                || (data.indexOf("sms:") != -1)) {
            qrType = "Sms";
        } else if ((data.indexOf("mailto:") != -1)) {
            qrType = "Email";
        } else if (data.indexOf("geo:") != -1) {
            qrType = "Gps";
        } else if ((data.indexOf("tel:") != -1) || (data.indexOf("TEL:") != -1)) {
            qrType = "Tel";
        } else if ((data.indexOf("http://") != -1)
                || (data.indexOf("HTTP://") != -1)
                || (data.indexOf("https:/") != -1)
                || (data.indexOf("HTTPS:/") != -1)) {
            qrType = "Url";
        } else {
            qrType = "Message";
        }

        return qrType;
    }
}
