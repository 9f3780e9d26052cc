/*
 * Defines and migrates the local SQLite schema for login records. On creation it builds the
 * channel table, then replays every upgrade step from version 0 inside one transaction, so a fresh
 * database ends with the same schema as an upgraded one.
 */
package com.tencent.imsdk.android.base;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tencent.imsdk.android.tools.log.IMLogger;

public class LoginDBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "iMSDK.db";
    /**
     * Raising this makes the framework call onUpgrade with the stored version, so each new version
     * needs its own case there.
     */
    private static final int DATABASE_VERSION = 2;
    
    public static final String TABLE_CHANNEL_LOGIN_INFO = "login_info";
    private static final String TABLE_CHANNEL_LOGIN_INFO_CREATION = "create table if not exists " +
            TABLE_CHANNEL_LOGIN_INFO + " (channel text primary key, metadata text not null)";

    public static final String TABLE_QR_CODE_LOGIN_INFO = "qrcode_login_info";
    private static final String TABLE_QR_CODE_LOGIN_INFO_CREATION = "create table if not exists " +
            TABLE_QR_CODE_LOGIN_INFO + " (openid text primary key, channel text, metadata text, encrypt_key text)";

    public LoginDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Called when the database is created for the first time.
    @Override
    public void onCreate(SQLiteDatabase database) {
        try {
            database.beginTransaction();
            database.execSQL(TABLE_CHANNEL_LOGIN_INFO_CREATION);
            // Passing 0 runs every step, which adds the encrypt_key column and the QR-code table
            // to a new database.
            this.onUpgrade(database, 0, DATABASE_VERSION);
            database.setTransactionSuccessful();
        } catch (Exception exception) {
            IMLogger.e("onCreate() with error: " + exception.getMessage());
        } finally {
            // Exceptions are only logged. Since setTransactionSuccessful was then skipped,
            // endTransaction rolls back any partly built tables.
            database.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        switch (oldVersion) {
            // New database or upgrade from version 0; falls through to apply every later step.
            case 0:
                IMLogger.d("Upgrade from 0 to 1");
                db.execSQL("alter table " +
                        TABLE_CHANNEL_LOGIN_INFO + " add column encrypt_key text");
            case 1:
                IMLogger.d("Upgrade from 1 to 2");
                db.execSQL(TABLE_QR_CODE_LOGIN_INFO_CREATION);
                break;
            default:
                // Any stored version other than 0 or 1 only logs here and leaves the schema
                // unchanged.
                IMLogger.e("onUpgrade() with unknown oldVersion " + oldVersion);
                break;
        }
    }
}
