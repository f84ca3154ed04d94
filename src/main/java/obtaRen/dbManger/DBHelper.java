/*
 * Opens an SQLite database through SQLiteOpenHelper and runs the one SQL statement given to the
 * constructor when the database file is first created; upgrades do nothing.
 */
package obtaRen.dbManger;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	private String cSql="";

	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version,String CSQL) {
		super(context, name, factory, version);
		cSql=CSQL;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		db.execSQL(cSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

	
}
