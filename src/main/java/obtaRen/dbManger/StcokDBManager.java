/*
 * Stores stock diary entries in one SQLite table whose nine columns are all text, and returns
 * cursors over them. The constructor builds a DBHelper with the create-table statement and opens a
 * writable database at once, so inserts, deletes and queries all reuse that one connection. Query
 * methods keep their latest cursor in a shared field, which closeDb closes along with the
 * database. closeDb should come last, because the database handle is not reopened afterwards.
 */
package obtaRen.dbManger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class StcokDBManager {
	private static final String DB_NAME = "pureStock.db";  
    private static final String DATABASE_TABLE = "stock_diary";
    
    /**
     * The table has no key, so several entries for the same stock and date can exist side by side;
     * "if not exists" lets the statement run when the table is already there.
     */
    private static final String DB_CREATE = "create table if not exists "+DATABASE_TABLE
    +"(diarystcok varchar,diarydate varchar,diarynote varchar,stcok_deal varchar,stcok_hands varchar,stcok_total varchar,stcok_price varchar,warndate varchar,stcok_import varchar)";
    
    private Context context;
    private SQLiteDatabase db = null;
    private DBHelper dbHelper = null;
    
    public StcokDBManager(Context context) {
        this.context = context;
        

        dbHelper = new DBHelper(this.context,DB_NAME, null, 1,DB_CREATE);
        // Opening the database here creates the file and runs DB_CREATE on first use, so the
        // methods below can use db directly.
        db = dbHelper.getWritableDatabase();
    }
    /**
     * Holds the cursor from the most recent query; each query overwrites it, and closeDb closes
     * only this one. The queries are synchronized, so a caller on another thread gets its own.
     */
    Cursor cursor;
    public void closeDb(){
	    	try{

	    		if (cursor != null)
	    			cursor.close();
	    		// Any exception from closing is swallowed, so closeDb never throws.
	    		db.close();
	    	}catch (Exception e) {
	    	}
    }

	//插入新纪录 
    public long insertStock(String diarystcok,String diarydate,String diarynote,String stcok_deal,
    		String stcok_hands,String stcok_total,String stcok_price,String warndate,String stcok_import) {  
        ContentValues contentValues = new ContentValues();  
        contentValues.put("diarystcok", diarystcok);  
        contentValues.put("diarydate", diarydate);
        contentValues.put("diarynote", diarynote);  
        contentValues.put("stcok_deal", stcok_deal);
        contentValues.put("stcok_hands", stcok_hands);  
        contentValues.put("stcok_total", stcok_total);
        contentValues.put("stcok_price", stcok_price);
        contentValues.put("warndate", warndate);
        contentValues.put("stcok_import", stcok_import);
        
        // Returns the new row ID, or -1 if SQLite rejects the row; a null argument is stored as
        // SQL NULL.
        return db.insert(DATABASE_TABLE, null, contentValues);  
    } 
    
    //删除Stock纪录 
    public int deleStocks(String diarystcok,String diarydate){  
    	
    	// Removes every row that matches both the stock and the date and returns how many went;
    	// the values are bound as arguments, not spliced into the SQL.
    	return db.delete(DATABASE_TABLE, "diarystcok = ? and diarydate= ?", new String[]{diarystcok,diarydate});
        
    }  

  
    public synchronized Cursor queryStocks(String ifImport){ 
    	// Only the exact string "1" limits the rows to stcok_import '1' or '2'; any other value
    	// returns all rows, and a null ifImport throws here. Dates are text, so the newest-first
    	// order is a string comparison.
    	if(ifImport.equals("1"))
        	cursor= db.rawQuery("select diarystcok,diarydate,diarynote,stcok_deal," +
        			"stcok_hands,stcok_total,stcok_price,warndate,stcok_import from "+DATABASE_TABLE+" where stcok_import in('1','2')  order by diarydate desc", null);
    	else
    		cursor= db.rawQuery("select diarystcok,diarydate,diarynote,stcok_deal," +
    				"stcok_hands,stcok_total,stcok_price,warndate,stcok_import  from "+DATABASE_TABLE +" order by diarydate desc", null);
	   
    	return cursor;
	}
    
    public synchronized Cursor querySortbyStock(){ 
       
    		// Gives one row per stock code with its entry count in two columns, in no requested
    		// order.
    		cursor= db.rawQuery("select diarystcok, count(*) from "+DATABASE_TABLE +" group  by diarystcok", null);
	   
    	return cursor;   
	}
    
    public synchronized Cursor queryStocks(String diarystcok,String ifImport){ 
    	// Unlike the one-argument form, any failure here, including a null ifImport, is caught and
    	// null is returned, so callers must check for null.
    	try{
    		if(ifImport.equals("1"))
            	cursor= db.rawQuery("select diarystcok,diarydate,diarynote,stcok_deal," +
            			"stcok_hands,stcok_total,stcok_price,warndate,stcok_import  from "
            			+DATABASE_TABLE+" "+" where diarystcok = ? " +" and stcok_import in('1','2') order by diarydate desc", new String[]{diarystcok});
        	else
        		cursor= db.rawQuery("select diarystcok,diarydate,diarynote,stcok_deal," +
        				"stcok_hands,stcok_total,stcok_price,warndate,stcok_import  from "
        				+DATABASE_TABLE+" "+" where diarystcok = ? "+" order by diarydate desc", new String[]{diarystcok});
    	}catch(Exception e){
    		e.printStackTrace();
    		return null;
    	}
    	return cursor;
	}
    
    public synchronized Cursor queryStocksSellJy(String diarystcok){ 
    	Cursor result;
    	try{
    		
    		// Returns six columns instead of nine, only for rows whose deal column is one of two
    		// fixed values. On failure it returns null, and the shared cursor field keeps its
    		// earlier value.
    		cursor= db.rawQuery("select diarystcok,diarydate,stcok_deal," +
    				"stcok_hands,stcok_total,stcok_price  from "
    				+DATABASE_TABLE+" "+" where diarystcok = ? " +" and stcok_deal in('买入','卖出') order by diarydate desc", new String[]{diarystcok});
    		result=cursor;
    	}catch(Exception e){
    		e.printStackTrace();
    		result=null;
    	}
    	return result;
	}
    
    public synchronized Cursor queryStocks(String diarystcok,String diarydate,String ifImport){ 
    
    	// Matches one stock on one date; as in the one-argument form, "1" narrows the rows to
    	// import values '1' and '2', and a null ifImport throws without being caught.
    	if(ifImport.equals("1"))
        	cursor= db.rawQuery("select diarystcok,diarydate,diarynote,stcok_deal," +
        			"stcok_hands,stcok_total,stcok_price,warndate,stcok_import  from "+DATABASE_TABLE+" "+
        			" where diarystcok = ? and diarydate= ? " +" and stcok_import in('1','2')  order by diarydate desc", new String[]{diarystcok,diarydate});
    	else
    		cursor= db.rawQuery("select diarystcok,diarydate,diarynote,stcok_deal," +
    			"stcok_hands,stcok_total,stcok_price,warndate,stcok_import  from "
    			+DATABASE_TABLE+" "+" where diarystcok = ? and diarydate= ? "+" order by diarydate desc", new String[]{diarystcok,diarydate});
   
    	return cursor;
	}
  
    
}
