/*
 * Opens the app's SQLite database and picks its file name from the package name. On first creation
 * it builds the password, category and template tables and inserts default templates. onUpgrade
 * rebuilds version 0 databases from scratch and then migrates version 1 rows. That migration
 * converts the last-modified text to milliseconds and re-encrypts each row from LegacyAESUtils to
 * AESUtils.
 */
package com.draravel.safe.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.draravel.safe.Constants;
import com.draravel.safe.Constants.PasswordColumns;
import com.draravel.safe.security.AESUtils;
import com.draravel.safe.security.LegacyAESUtils;

public class SafeDBHelper extends SQLiteOpenHelper {
    public static final String PASSWORD_TABLE = "passwords";
    public static final String CATEGORY_TABLE = "categories";
    public static final String TEMPLATE_TABLE = "templates";

    /**
     * SQLiteOpenHelper calls onUpgrade when the stored version is below this value.
     */
    private static final int DATABASE_VERSION = 2;

    private Context ctx;

    public SafeDBHelper(Context context) {
        // The package name selects between the two database file names, so the two builds keep
        // separate databases.
        super(context,
                "com.rhythm.hexise.safe".equals(context.getPackageName()) ? Constants.DATABASE_NAME_FULL
                        : Constants.DATABASE_NAME_LITE, null, DATABASE_VERSION);
        this.ctx = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS " + PASSWORD_TABLE + " (_id INTEGER PRIMARY KEY,title TEXT,template TEXT,category TEXT,value TEXT,icon TEXT,lastModified TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + CATEGORY_TABLE + " (_id INTEGER PRIMARY KEY,name TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TEMPLATE_TABLE
                + " (_id INTEGER PRIMARY KEY,name TEXT,icon TEXT,value TEXT)");

        // insert default template
        new TemplateDAO(db).prepareTemplates(ctx);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 0 data is dropped, not migrated. Setting oldVersion to 1 then runs the step
        // below on the new, empty password table.
        if (oldVersion == 0) {
            db.execSQL("DROP TABLE IF EXISTS " + PASSWORD_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + CATEGORY_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + TEMPLATE_TABLE);
            onCreate(db);
            oldVersion = 1;
        }

        // All of a row's conversions share one try, so any parse, decrypt or encrypt failure
        // leaves that whole row unchanged and only logs it, while the remaining rows still
        // migrate.
        if (oldVersion == 1) {
            Cursor cursor = db.query(PASSWORD_TABLE, new String[]{PasswordColumns.ID, PasswordColumns.TEMPLATE, PasswordColumns.VALUE, PasswordColumns.LAST_MODIFIED}, null, null, null, null, null);
            while (cursor.moveToNext()) {
                String last = cursor.getString(cursor.getColumnIndex(PasswordColumns.LAST_MODIFIED));
                int id = cursor.getInt(cursor.getColumnIndex(PasswordColumns.ID));

                String encrypt = cursor.getString(cursor.getColumnIndex(PasswordColumns.VALUE));
                String templateStr = cursor.getString(cursor.getColumnIndex(PasswordColumns.TEMPLATE));

                ContentValues values = new ContentValues();

                try {
                    long timeInMillis = Constants.LEGACY_DATETIME_FORMATTER.parse(last).getTime();
                    // A long put into the TEXT column is stored as its decimal text, which
                    // createPassword reads back with Long.parseLong.
                    values.put(PasswordColumns.LAST_MODIFIED, timeInMillis);
                    String value = LegacyAESUtils.decrypt(encrypt, false);
                    String template = LegacyAESUtils.decrypt(templateStr, false);
                    values.put(PasswordColumns.VALUE, AESUtils.encrypt(value, false));
                    values.put(PasswordColumns.TEMPLATE, AESUtils.encrypt(template, false));
                    // SQLiteOpenHelper runs onUpgrade inside a transaction, so these updates
                    // commit together with the version change.
                    db.update(PASSWORD_TABLE, values, "_id=" + id, null);
                } catch (Exception e) {
                    Log.e(Constants.TAG, "Error when migrating last modified format: " + last);
                }

            }
            cursor.close();
        }
    }
}
