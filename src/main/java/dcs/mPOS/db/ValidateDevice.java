/*
 * Maps a device name to a licence string in a local SQLite table, lowercasing the name on every
 * lookup and write so matching ignores case. setRow calls getID to find an existing row for the
 * name and then either updates that row's licence through updateValue or inserts a new row;
 * getValue reads the licence back. Each method opens and closes its own handle through the inner
 * DBHelper, whose database file is named after the devices table.
 */
package dcs.mPOS.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public final class ValidateDevice {
    public DBHelper db;
    private Context objContext;
    // Constructor
    public ValidateDevice(Context mContext){
        db = new DBHelper(mContext);
        objContext = mContext;
    }
    // Get ID
    public long getID(String name){
        if(db !=null){
            SQLiteDatabase table = db.getReadableDatabase();
            String[] resultColumn = {
                    DBLayout.COLUMN_NAME_ID
            };
            String filter = DBLayout.COLUMN_NAME_MPOSNAME + " = ?";
            String[] filterArgs = { name.toLowerCase() };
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
    // Set a row
    public long setRow(String mPosName, String lic){
            if(db !=null){
            long index = getID(mPosName.toLowerCase());
            if(index != 0){
                if(updateValue(index,lic)){
                    return  index;
                }else{
                    return 0;
                }
            }else{
                SQLiteDatabase table = db.getWritableDatabase();
                ContentValues row;
                row = new ContentValues();
                // The name is stored lowercased so getID and getValue, which lowercase their
                // argument, can match it; the licence is stored unchanged.
                row.put(DBLayout.COLUMN_NAME_MPOSNAME, mPosName.toLowerCase());
                row.put(DBLayout.COLUMN_NAME_LICENCE, lic);
                long newRowId = table.insert(DBLayout.TABLE_NAME, null, row);
                table.close();
                return newRowId;
            }
        }
        return 0;
    }
    // update value
    public Boolean updateValue(long ID, String lic){
        SQLiteDatabase table = db.getWritableDatabase();
        ContentValues args = new ContentValues();
        args.put(DBLayout.COLUMN_NAME_LICENCE, lic);
        int rowsAfected = table.update(DBLayout.TABLE_NAME,args,DBLayout.COLUMN_NAME_ID + "=" + ID,null);
        table.close();
        if(rowsAfected > 0){
            return true;
        }else{
            return false;
        }
    }
    // get value
    public String getValue(String name){
        if(db !=null){
            SQLiteDatabase table = db.getReadableDatabase();
            String[] resultColumn = {
                    DBLayout.COLUMN_NAME_LICENCE
            };
            String filter = DBLayout.COLUMN_NAME_MPOSNAME + " = ?";
            String[] filterArgs = { name.toLowerCase() };
            String sortOrder = null;
            String  result;
            Cursor c = table.query(DBLayout.TABLE_NAME,resultColumn,filter,filterArgs, null, null, sortOrder);
            // getCount guards the empty cursor, where reading the licence column would fail.
            c.moveToFirst();
            if(c.getCount() > 0 ){
                result = c.getString(c.getColumnIndexOrThrow(DBLayout.COLUMN_NAME_LICENCE));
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
    // Delete DB
    public void deleteDB(){
        // Deletes the devices database file as a whole; a later open through DBHelper recreates it
        // empty via onCreate.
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
        public static final String TABLE_NAME = "devices";
        public static final String COLUMN_NAME_ID = "id";
        public static final String COLUMN_NAME_MPOSNAME = "mPosName";
        public static final String COLUMN_NAME_LICENCE = "licence";

        /**
         * Nothing in the schema enforces one row per device name; duplicates are avoided only
         * because setRow checks getID before inserting.
         */
        public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
                COLUMN_NAME_ID + " INTEGER PRIMARY KEY," + COLUMN_NAME_MPOSNAME + " TEXT , " + COLUMN_NAME_LICENCE + " TEXT )";
        public static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS " + TABLE_NAME;
    }
}
