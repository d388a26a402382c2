/*
 * Replaces characters by index through two parallel arrays, which must stay the same length and
 * aligned; ResultWebChromActivity applies encode to the whole request before sending it.
 */
package app.util;

import android.content.Context;

/**
 * The request encoding that the tag service reverses. Each character of sourceChars is replaced by
 * the one at the same index of targetChars: a digit d becomes 9 - d, '.' and '@' swap, and '-' and
 * '_' swap. The table is its own inverse, so the service decodes with the same table.
 */
public class CharTable {
    public static final String[] sourceChars = {
            "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ".", "@", "-", "_"};
    public static final String[] targetChars = {
            "9", "8", "7", "6", "5", "4", "3", "2", "1", "0", "@", ".", "_", "-"};

    /**
     * Maps every character that the table holds and keeps the others, so "g=0.0" becomes "g=9@9".
     */
    public static String encode(Context context, String text) {
        // Each one-character substring is searched for linearly; j reaching the array length means
        // no match, so the character is appended as it is, and an empty text gives an empty
        // result.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            String c = text.substring(i, i + 1);
            int j = 0;
            while (j < sourceChars.length && !sourceChars[j].equals(c)) {
                j++;
            }
            sb.append(j < sourceChars.length ? targetChars[j] : c);
        }
        return sb.toString();
    }
}
