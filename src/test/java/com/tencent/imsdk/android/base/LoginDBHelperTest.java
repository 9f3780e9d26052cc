package com.tencent.imsdk.android.base;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginDBHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> names = new ArrayList<>();
        try (Cursor c = db.rawQuery("pragma table_info(" + table + ")", null)) {
            while (c.moveToNext()) {
                names.add(c.getString(1));
            }
        }
        return names;
    }

    @Test
    public void aNewDatabaseHasTheVersion2Schema() {
        SQLiteDatabase db = new LoginDBHelper(app).getWritableDatabase();
        assertEquals(2, db.getVersion());
        assertEquals(List.of("channel", "metadata", "encrypt_key"), columns(db, LoginDBHelper.TABLE_CHANNEL_LOGIN_INFO));
        assertEquals(List.of("openid", "channel", "metadata", "encrypt_key"), columns(db, LoginDBHelper.TABLE_QR_CODE_LOGIN_INFO));
    }

    @Test
    public void aVersion1DatabaseGainsTheQrCodeTableAndKeepsItsLogins() {
        File path = app.getDatabasePath("iMSDK.db");
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("create table login_info (channel text primary key, metadata text not null, encrypt_key text)");
        old.execSQL("insert into login_info values ('google', '{}', 'k1')");
        old.setVersion(1);
        old.close();

        SQLiteDatabase db = new LoginDBHelper(app).getWritableDatabase();
        assertEquals(4, columns(db, LoginDBHelper.TABLE_QR_CODE_LOGIN_INFO).size());
        try (Cursor c = db.rawQuery("select encrypt_key from login_info where channel = ?", new String[]{"google"})) {
            c.moveToFirst();
            assertEquals("k1", c.getString(0));
        }
    }
}
