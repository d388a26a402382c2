/*
 * Mutable record with public fields and no logic; callers such as HistoryScreensTest.store fill it
 * field by field, leave id unset and pass it to HistoryDbHelper.insertRecord.
 */
package app.history.model;

import android.graphics.Bitmap;

/**
 * One row of history_table: the scan's code type, its result type, the frame's image, the save
 * time ("yyyy.MM.dd-HH:mm:ss", or epoch millis for records rebuilt from the server) and the saved
 * contents (column save_contents).
 */
public class HistoryItem {
    public int id;
    public int codeType;
    public String resultType;
    public Bitmap image;
    public String saveTime;
    public String saveContents;
}
