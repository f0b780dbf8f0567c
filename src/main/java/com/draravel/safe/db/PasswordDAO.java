/*
 * Reads, saves and deletes password rows. Title, icon, category and last-modified time are plain
 * columns, while the entries' template and values are stored as two strings encrypted with
 * AESUtils. createPassword(Cursor) decrypts a row into a Password, and savePassword rebuilds the
 * template from the entries, encrypts both strings, and inserts or updates by id.
 */
package com.draravel.safe.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.draravel.safe.Constants;
import com.draravel.safe.Constants.PasswordColumns;
import com.draravel.safe.bean.Field;
import com.draravel.safe.bean.Password;
import com.draravel.safe.bean.PasswordEntry;
import com.draravel.safe.bean.Template;
import com.draravel.safe.security.AESUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class PasswordDAO {
    /**
     * Used for blank new passwords and as the stored template and value when encryption fails.
     */
    public static final String EMPTY_STRING = "";

    private SQLiteDatabase db;

    public PasswordDAO(SQLiteDatabase db) {
        this.db = db;
    }

    public List<Password> getPasswords() {
        List<Password> passwords = new ArrayList<>();

        // Ordered by the title column. SQLite's default text collation is binary, so the order is
        // case-sensitive.
        Cursor cursor = db.query(SafeDBHelper.PASSWORD_TABLE, null, null, null, null, null, PasswordColumns.TITLE);
        if (cursor.getCount() == 0) {
            cursor.close();
            return passwords;
        }

        // Each row is decoded separately, so a row that fails to decrypt still appears in the
        // list, marked unreadable.
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);

            Password password = createPassword(cursor);
            passwords.add(password);
        }

        cursor.close();
        return passwords;
    }

    /**
     * A blank password with one empty entry per template field, the template's icon and an empty
     * title. The id is left at the Password default.
     */
    public static Password createPassword(Template template) {
        Password password = new Password();
        for (Field field : template.fields) {
            password.entries.add(new PasswordEntry(field, EMPTY_STRING));
        }
        password.icon = template.icon;
        password.title = EMPTY_STRING;

        return password;
    }

    public static Password createPassword(Cursor cursor) {
        Password data = new Password();
        data.id = cursor.getInt(cursor.getColumnIndex(PasswordColumns.ID));
        data.category = cursor.getString(cursor.getColumnIndex(PasswordColumns.CATEGORY));
        data.icon = cursor.getString(cursor.getColumnIndex(PasswordColumns.ICON));
        data.title = cursor.getString(cursor.getColumnIndex(PasswordColumns.TITLE));

        // Stored as text. It is parsed first as milliseconds, the form savePassword writes, then
        // with the legacy formatter. If both fail it falls back to the current time, so for
        // example "abc" becomes now.
        String last = cursor.getString(cursor.getColumnIndex(PasswordColumns.LAST_MODIFIED));
        try {
            data.lastModified = Long.parseLong(last);
        } catch (NumberFormatException e) {
            try {
                data.lastModified = Constants.LEGACY_DATETIME_FORMATTER.parse(last).getTime();
            } catch (ParseException e1) {
                Log.e(Constants.TAG, "Error when parsing last modified time: " + last, e1);
                data.lastModified = System.currentTimeMillis();
            }
        }

        String templateStr = cursor.getString(cursor.getColumnIndex(PasswordColumns.TEMPLATE));
        String encrypt = cursor.getString(cursor.getColumnIndex(PasswordColumns.VALUE));

        // On a decrypt failure, the password keeps its id, title, category and icon but has no
        // entries, and is marked so that saving it keeps the stored entries.
        try {
            // Both strings are decrypted before fromStore runs, so a failure in either one leaves
            // the password with no entries.
            data.fromStore(AESUtils.decrypt(templateStr, false),
                    AESUtils.decrypt(encrypt, false));
        } catch (Exception e) {
            Log.e(Constants.TAG, "Error when decrypt data: ", e);
            data.unreadable = true;
        }

        return data;
    }

    public void savePassword(Password password) {
        ContentValues cv = new ContentValues();
        cv.put(PasswordColumns.TITLE, password.title);
        cv.put(PasswordColumns.ICON, password.icon);
        cv.put(PasswordColumns.CATEGORY, password.category);

        // The time is updated on every save, including saves of unreadable passwords, and is also
        // written back to the object.
        password.lastModified = System.currentTimeMillis();
        cv.put(PasswordColumns.LAST_MODIFIED, Long.toString(password.lastModified));

        // The stored template is rebuilt from the entries' fields in entry order, not taken from
        // any original template.
        Template template = new Template();
        for (PasswordEntry entry : password.entries) {
            template.addField(entry.field);
        }

        try {
            cv.put(PasswordColumns.TEMPLATE, AESUtils.encrypt(template.toStore(), false));
            cv.put(PasswordColumns.VALUE, AESUtils.encrypt(password.toStore(), false));
        } catch (Exception e) {
            Log.e(Constants.TAG, "Error when encrypt data: ", e);
            cv.put(PasswordColumns.TEMPLATE, EMPTY_STRING);
            cv.put(PasswordColumns.VALUE, EMPTY_STRING);
        }
        // Stored entries that could not be read stay as they are.
        if (password.unreadable) {
            cv.remove(PasswordColumns.TEMPLATE);
            cv.remove(PasswordColumns.VALUE);
        }

        // An id of -1 marks an unsaved password, which is inserted and takes the new row's id. Any
        // other id updates that row, and updating a missing row changes nothing.
        if (password.id == -1) {
            // SQLiteDatabase.insert returns -1 on failure, so a failed insert leaves the id at -1.
            password.id = (int) db.insert(SafeDBHelper.PASSWORD_TABLE, PasswordColumns.ID, cv);
        } else {
            // The where clause is built from the integer id.
            db.update(SafeDBHelper.PASSWORD_TABLE, cv, "_id=" + password.id, null);
        }
    }

    public void deletePassword(Password data) {
        // A password that was never saved has no row to delete.
        if (data.id != -1) {
            db.delete(SafeDBHelper.PASSWORD_TABLE, "_id=" + data.id, null);
        }
    }

    public void deleteAllPasswords() {
        // Removes every password row. Categories and templates are left as they are.
        db.delete(SafeDBHelper.PASSWORD_TABLE, null, null);
    }
}
