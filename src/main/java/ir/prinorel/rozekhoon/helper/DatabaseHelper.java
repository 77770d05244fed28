/*
 * Opens an SQLCipher-encrypted SQLite database under a caller-given file name and runs raw SQL
 * against it. Callers get the open database from getDatabase with its password and pass it back
 * into runQuery or runSelQuery; onCreate and onUpgrade are empty, so the helper itself creates and
 * migrates nothing.
 */
package ir.prinorel.rozekhoon.helper;

import android.content.Context;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final int DBVERSION=1;



    public DatabaseHelper( Context context, String dbname) {
        super(context, dbname, null, DBVERSION);
        // SQLCipher's native libraries must be loaded before getDatabase opens anything.
        SQLiteDatabase.loadLibs(context);

    }

    public SQLiteDatabase getDatabase(String password) {

        return this.getWritableDatabase(password);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public void runQuery(SQLiteDatabase db, String query) {
        try {
            // Any exception is caught and printed, so a failing statement returns normally and the
            // caller gets no sign of failure.
            db.execSQL(query);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public Cursor runSelQuery(SQLiteDatabase db, String query) {
        // The caller owns the returned cursor and must close it.
        return db.rawQuery(query, null);
    }

}
