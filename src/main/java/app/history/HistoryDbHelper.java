package app.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.history.model.HistoryItem;
import app.util.Utils;

import java.util.ArrayList;

/**
 * 
 * History 데이터배이스 핼퍼 
 */
public class HistoryDbHelper extends SQLiteOpenHelper{

	private static HistoryDbHelper instance = null;

	public HistoryDbHelper(Context context){
		// Database file and version 1; onUpgrade is empty, so raising this number alters no table.
		super(context, "smarthologram.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * 테이블 생성 쿼리 
	 */
	public static void createTable(SQLiteDatabase db){
		// IF NOT EXISTS lets this run on every call without failing when the table is already
		// there.
		db.execSQL("CREATE TABLE IF NOT EXISTS history_table(" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
		           "code_type TEXT, "+
				   "result_type TEXT, "+
		           "image BOLB, "+
		           "save_time TEXT, "+
		           "save_contents TEXT );");
	}
	
	/**
	 * 테이블 지우기 
	 */
	public static void resetTable(SQLiteDatabase db, ArrayList<HistoryItem> list){
        // Creating first means the drop below always finds a table, even on a database that never
        // had one. The table is made again, empty, so the next scan's record can be stored.
        createTable(db);
        db.execSQL("drop table history_table");
        createTable(db);
	}
	
	/**
	 * id를 이용한 데이터 삭제 
	 */
	public static void deleteById(SQLiteDatabase db, int id){
		db.delete("history_table", "_id="+id, null);
	}
	
	/**
	 * 인스턴스 가져오기 
	 */
	public static HistoryDbHelper getInstance(Context context){
		if(instance == null){
			synchronized(HistoryDbHelper.class) {
				instance = new HistoryDbHelper(context);
			}
		}
		return instance;
	}
	
	/**
	 * history의 insert  
	 */
	public static void insertRecord(SQLiteDatabase db , HistoryItem item){
		ContentValues values = new ContentValues();
		// codeType is stored as its text form, whatever its type.
		values.put("code_type", String.valueOf(item.codeType));
		values.put("result_type", item.resultType);
		// The image is kept as JPEG bytes from Utils.compressToJpeg.
		byte[] imageB = Utils.compressToJpeg(item.image);
		values.put("image", imageB);
		values.put("save_time", item.saveTime);
		values.put("save_contents", item.saveContents);
		db.insert("history_table", null, values); // Insert the row into your table
	}
	
	/**
	 * history의 update  
	 */
	public static void updateContents(SQLiteDatabase db, HistoryItem item, String contents, int id){
		ContentValues values = new ContentValues();
		values.put("save_contents", contents);   
		// Only save_contents changes; the row is chosen by id alone.
		db.update("history_table", values, "_id="+id, null);
	}
}
