/*
 * Keeps configuration strings in a local SQLite table addressed by a section and key pair,
 * lowercasing both parts on every read and write so lookups ignore case. setRow works as an
 * upsert: it asks getID for an existing row, then either calls updateValue on that id or inserts a
 * new row. getValue and getID run the same filtered query but read different columns. Each method
 * opens its own database handle through the inner DBHelper and closes it before returning, so no
 * connection is held between calls.
 */
package dcs.mPOS.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public final class POSConfigTable {
    /**
     * DBHelper opens a database file named after the table, so this store lives in the
     * cnfPosConfig file, separate from the devices file.
     */
    public DBHelper db;
    private Context objContext;
    // Constructor
    public POSConfigTable(Context mContext){
        db = new DBHelper(mContext);
        objContext = mContext;
    }
    // Set a row
    public long setRow(String secction, String key, String value){
        if(db !=null){
            long index = getID(secction, key);
            if(index != 0){
                if(updateValue(index,value)){
                    return  index;
                }else{
                    return 0;
                }
            }else{
                SQLiteDatabase table = db.getWritableDatabase();
                ContentValues row;
                row = new ContentValues();
                // Only the section and key are lowercased; the value is stored exactly as given.
                row.put(DBLayout.COLUMN_NAME_SECCTION, secction.toLowerCase());
                row.put(DBLayout.COLUMN_NAME_KEY, key.toLowerCase());
                row.put(DBLayout.COLUMN_NAME_VALUE, value);
                long newRowId = table.insert(DBLayout.TABLE_NAME, null, row);
                table.close();
                return newRowId;
            }
        }
        return 0;
    }
    // get value
    public String getValue(String secction, String key){
        if(db !=null){
            SQLiteDatabase table = db.getReadableDatabase();
            String[] resultColumn = {
                    DBLayout.COLUMN_NAME_VALUE
            };
            String filter = DBLayout.COLUMN_NAME_SECCTION + " = ? AND " + DBLayout.COLUMN_NAME_KEY + " = ?";
            String[] filterArgs = { secction.toLowerCase(), key.toLowerCase() };
            String sortOrder = null;
            String  result;
            Cursor c = table.query(DBLayout.TABLE_NAME,resultColumn,filter,filterArgs, null, null, sortOrder);
            // getCount guards the empty result, where reading a column from the cursor would fail.
            c.moveToFirst();
            if(c.getCount() > 0 ){
                result = c.getString(c.getColumnIndexOrThrow(DBLayout.COLUMN_NAME_VALUE));
                c.close();
                table.close();
                return result;
            }
            c.close();
            table.close();
            return null;
        }
        return null;
    }
    // get ID
    public long getID(String secction, String key){
        if(db !=null){
            SQLiteDatabase table = db.getReadableDatabase();
            String[] resultColumn = {
                    DBLayout.COLUMN_NAME_ID
            };
            String filter = DBLayout.COLUMN_NAME_SECCTION + " = ? AND " + DBLayout.COLUMN_NAME_KEY + " = ?";
            String[] filterArgs = { secction.toLowerCase(), key.toLowerCase() };
            String sortOrder = null;
            long  result;
            Cursor c = table.query(DBLayout.TABLE_NAME,resultColumn,filter,filterArgs, null, null, sortOrder);
            c.moveToFirst();
            if(c.getCount() > 0 ){
                result = c.getLong(0);
                c.close();
                table.close();
                return result;
            }
            c.close();
            table.close();
            return 0;
        }
        return 0;
    }
    // update value
    public Boolean updateValue(long ID, String value){
        SQLiteDatabase table = db.getWritableDatabase();
        ContentValues args = new ContentValues();
        args.put(DBLayout.COLUMN_NAME_VALUE, value);
        int rowsAfected = table.update(DBLayout.TABLE_NAME,args,DBLayout.COLUMN_NAME_ID + "=" + ID,null);
        table.close();
        if(rowsAfected > 0){
            return true;
        }else{
            return false;
        }
    }
    // Delete DB
    public void deleteDB(){
        objContext.deleteDatabase(DBLayout.TABLE_NAME);
        return ;
    }
    // Get rows count
    public Integer countRows(){
        SQLiteDatabase table = db.getWritableDatabase();
        String count = "SELECT count(*) FROM " + DBLayout.TABLE_NAME;
        Cursor mcursor = table.rawQuery(count, null);
        mcursor.moveToFirst();
        Integer result = mcursor.getInt(0);
        table.close();
        mcursor.close();
        return result;
    }
    // DB Class
    public class DBHelper extends SQLiteOpenHelper {
        // Constructor
        public DBHelper(Context mcontext){
            super(mcontext, DBLayout.TABLE_NAME, null, DBLayout.DATABASE_VERSION);
        }
        // Create
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DBLayout.SQL_CREATE_TABLE);
        }
        // Upgrade
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL(DBLayout.SQL_DELETE_ENTRIES);
            onCreate(db);
        }
    }
    // DB Layout
    private static abstract class DBLayout implements BaseColumns {
        // change this every new version to upgrade //
        public static final int DATABASE_VERSION = 1;
        public static final String TABLE_NAME = "cnfPosConfig";
        public static final String COLUMN_NAME_ID = "id";
        public static final String COLUMN_NAME_SECCTION = "secction";
        public static final String COLUMN_NAME_KEY = "key";
        public static final String COLUMN_NAME_VALUE = "value";
        /**
         * The schema has an integer primary key plus text columns for section, key and value.
         * Nothing in it forces one row per section and key; that uniqueness comes only from setRow
         * looking up before it inserts.
         */
        public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
                COLUMN_NAME_ID + " INTEGER PRIMARY KEY," + COLUMN_NAME_SECCTION + " TEXT , " + COLUMN_NAME_KEY + " TEXT, " + COLUMN_NAME_VALUE + " TEXT ) ";
        public static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS " + TABLE_NAME;
    }
}
