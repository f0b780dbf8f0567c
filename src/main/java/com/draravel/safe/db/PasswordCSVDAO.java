/*
 * Imports and exports passwords as CSV. On import, the public overload clears the error list and
 * opens the document, and the reader overload reads every row, turns the header row into a
 * template, and builds one password per later row. It inserts new category names as it goes and
 * then saves the rows through PasswordDAO under the chosen merge mode. Export builds a header from
 * the title, category and icon columns plus every distinct entry key, then writes one row per
 * password. Failures are caught and turned into messages in errorMsgs, which the public overloads
 * reset at the start of each call.
 */
package com.draravel.safe.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import com.draravel.safe.Constants;
import com.draravel.safe.Constants.CategoryColumns;
import com.draravel.safe.bean.Field;
import com.draravel.safe.bean.Password;
import com.draravel.safe.bean.PasswordEntry;
import com.draravel.safe.bean.Template;
import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PasswordCSVDAO {

    private SQLiteDatabase db;

    /**
     * Filled only by reportError and cleared at the start of each public import or export, so it
     * holds the messages of the last such call. getErrorMsgs hands out this list itself.
     */
    private final List<String> errorMsgs = new ArrayList<>();

    public PasswordCSVDAO(SQLiteDatabase db) {
        this.db = db;
    }

    // method: MERGE_USE_DB skips titles that already exist, MERGE_USE_FILE overwrites them,
    // MERGE_NOT adds everything
    void importCSVFile(Reader reader, Password[] passwords, int method) {
        // Declared outside the try so the finally block can close it. Closing the CSVReader also
        // closes the reader it wraps.
        CSVReader csv = null;
        try {
            csv = new CSVReader(reader);
            // The whole file is loaded into memory. Row 0 is the header and rows 1 onward are
            // passwords.
            List<String[]> datas = csv.readAll();
            List<Password> toSave = new ArrayList<>();
            int size = datas.size();
            // An empty file, or one with only a header, builds nothing, so the merge branches
            // below loop over an empty list.
            if (size > 1) {
                // Column j of each row is read against template.fields.get(j), so header order
                // decides which field each cell fills.
                Template template = createTemplate(datas.get(0));

                // Loaded once and extended as new names are inserted, so a category repeated
                // across rows is inserted only once.
                List<String> categories = getCategorizes(db);

                for (int i = 1; i < datas.size(); i++) {
                    String[] items = datas.get(i);

                    Password data = new Password();
                    // The title always comes from column 0, whatever that column's header says.
                    data.title = items[0];

                    // Bounded by both the row and the header. For example, with a 4-column header
                    // and a 6-cell row, cells 4 and 5 are dropped, and a short row leaves its
                    // later fields unset.
                    for (int j = 0; j < items.length && j < template.fields.size(); j++) {
                        Field field = template.fields.get(j);

                        // A column whose header is the title key is skipped wherever it appears,
                        // because the title was already taken from column 0.
                        if (Constants.TITLE.equals(field.key)) {
                            // title is taken from the first column

                        } else if (items[j] != null && items[j].length() != 0) {
                            // The category key is matched ignoring case, while "icon" below must
                            // match exactly. Empty cells never reach here because of the outer
                            // check.
                            if (Constants.CATEGORY.equalsIgnoreCase(field.key)) {
                                String category = items[j];
                                if (category != null && category.length() != 0) {
                                    data.category = category;

                                    // contains is case-sensitive, so "Work" and "work" become two
                                    // category rows.
                                    if (!categories.contains(category)) {
                                        ContentValues cv = new ContentValues();
                                        cv.put(CategoryColumns.NAME, category);
                                        db.insert(SafeDBHelper.CATEGORY_TABLE, CategoryColumns.ID, cv);
                                        categories.add(category);
                                    }
                                }
                            } else if ("icon".equals(field.key)) {
                                String icon = items[j];
                                if (icon != null && icon.length() != 0) {
                                    data.icon = icon;
                                }
                            } else {
                                // Any other non-empty cell becomes an entry tied to its header
                                // field. Empty cells add no entry.
                                data.entries.add(new PasswordEntry(field, items[j]));
                            }
                        }
                    }

                    // Fallback title. For example, with the header "Name,Site,Login" and the row
                    // ",Mail,me", column 0 is empty, the first entry holds "Mail", and the title
                    // becomes "Mail".
                    if ((data.title == null || data.title.length() == 0) && data.entries.size() > 0) {
                        data.title = data.entries.get(0).value;
                    }

                    // Rows without an icon cell take the template's icon.
                    if (data.icon == null) {
                        data.icon = template.icon;
                    }

                    toSave.add(data);
                }

            }

            // MERGE_USE_FILE reuses the id of an existing password with the same title, which turns the
            // save into an update. When there is no match, the id is -1 and the row is inserted.
            // Any other mode value saves nothing.
            if (method == Constants.MERGE_USE_DB) {
                // Titles are compared only against the passwords passed in, not against other rows
                // of the file, so two file rows with the same new title are both saved.
                for (Password data : toSave) {
                    if (data.title != null && containsPassword(passwords, data) == -1) {
                        // Each save is a separate database write and no transaction is opened
                        // here, so an exception partway leaves the earlier rows saved.
                        new PasswordDAO(db).savePassword(data);
                    }
                }

            } else if (method == Constants.MERGE_USE_FILE) {
                for (Password data : toSave) {
                    if (data.title != null) {
                        // File rows that share a title matching one existing password all get that
                        // password's id, so the last of them is the one that remains.
                        data.id = containsPassword(passwords, data);

                        new PasswordDAO(db).savePassword(data);
                    }
                }

            } else if (method == Constants.MERGE_NOT) {
                for (Password data : toSave) {
                    if (data.title != null) {
                        new PasswordDAO(db).savePassword(data);
                    }
                }
            }

        } catch (IOException e) {
            Log.e(Constants.TAG, "Import file can not be loaded well:", e);
            reportError("Import file can not be loaded well", e);

        } catch (Throwable e) {
            Log.e(Constants.TAG, "Unresolved error when import csv file:", e);
            reportError("Unresolved error when import csv file", e);

        } finally {
            if (csv != null) {
                try {
                    csv.close();
                } catch (IOException e) {
                    Log.e(Constants.TAG, "IO error when close csv reader", e);
                }
            }
        }
    }

    /**
     * Any failure to open the document, including a null stream rejected by InputStreamReader, is
     * reported as "can not be found". The reader decodes with the platform default charset, while
     * export writes UTF-8.
     */
    public void importCSVFile(Context ctx, DocumentFile file, Password[] passwords, int method) {
        errorMsgs.clear();
        try {
            importCSVFile(new InputStreamReader(ctx.getContentResolver().openInputStream(file.getUri())), passwords, method);
        } catch (Throwable e) {
            Log.e(Constants.TAG, "Import file can not be found:", e);
            reportError("Import file can not be found", e);
        }
    }

    /**
     * Reads the whole document in 1024-char chunks using Constants.ENCODING. The reader is closed
     * even when reading fails, and the IOException still reaches the caller.
     */
    static String readFileAsString(Context ctx, DocumentFile file) throws IOException {
        StringBuilder ret = new StringBuilder();
        BufferedReader inputReader = new BufferedReader(new InputStreamReader(ctx
                .getContentResolver().openInputStream(file.getUri()), Constants.ENCODING));
        char[] buffer = new char[1024];
        int readLen;
        try {
            while ((readLen = inputReader.read(buffer)) != -1) {
                ret.append(buffer, 0, readLen);
            }
        } finally {
            inputReader.close();
        }
        return ret.toString();
    }

    /**
     * Returns the id of the first password whose title equals data.title exactly, otherwise -1.
     * This is a linear scan per imported row, and data.title must not be null, which both callers
     * check.
     */
    private static int containsPassword(Password[] passwords, Password data) {
        for (Password password : passwords) {
            if (data.title.equals(password.title)) {
                return password.id;
            }
        }
        return -1;
    }

    /**
     * Returns the name of every category row. The list is mutable because the import adds to it,
     * and the cursor is closed on both return paths.
     */
    private List<String> getCategorizes(SQLiteDatabase db) {
        List<String> categories = new ArrayList<>();

        Cursor cursor = db.query(SafeDBHelper.CATEGORY_TABLE, null, null, null, null, null, null);

        if (cursor.getCount() == 0) {
            cursor.close();
            return categories;
        }

        if (cursor.moveToFirst()) {
            do {
                String category = cursor.getString(cursor.getColumnIndex(CategoryColumns.NAME));
                categories.add(category);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return categories;
    }

    protected void exportCSVFile(Writer writer, Password[] dataArray) {
        // Header order is title, category and icon, then each entry key in the order it is first
        // seen across all passwords, with no repeats.
        List<String> keys = new ArrayList<>();
        keys.add(Constants.TITLE);
        keys.add(Constants.CATEGORY);
        keys.add("icon");

        for (Password data : dataArray) {
            for (PasswordEntry entry : data.entries) {
                String key = entry.field.key;
                if (!keys.contains(key)) {
                    keys.add(key);
                }
            }
        }

        List<String[]> values = new ArrayList<>();
        // The header row is copied out first. Removing the three fixed keys afterwards leaves keys
        // holding only the entry columns.
        values.add(keys.toArray(new String[keys.size()]));
        keys.remove(0);
        keys.remove(0);
        keys.remove(0);

        for (Password data : dataArray) {
            // LinkedHashMap keeps insertion order, so the values line up with the header. Entry
            // keys are pre-filled with "" and later puts replace a value without moving it. For
            // example, with header title,category,icon,user,pass, a password holding only "pass"
            // writes title,cat,icon,"",pass.
            Map<String, String> map = new LinkedHashMap<>();
            map.put(Constants.TITLE, data.title);

            String cts = data.category;
            // A null category is written as an empty string, while the icon is put as it is.
            if (cts == null)
                cts = "";
            map.put(Constants.CATEGORY, cts);
            map.put("icon", data.icon);
            for (String key : keys) {
                map.put(key, "");
            }

            for (PasswordEntry entry : data.entries) {
                map.put(entry.field.key, entry.value);
            }

            values.add(map.values().toArray(new String[map.size()]));
        }

        CSVWriter csv = null;
        try {
            // Closing the CSVWriter in the finally block also closes the wrapped writer, and so
            // the stream opened by the public overload.
            csv = new CSVWriter(writer);
            csv.writeAll(values);
        } catch (Throwable e) {
            Log.e(Constants.TAG, "Error when export file:", e);
            reportError("Error when export file", e);
        } finally {
            if (csv != null) {
                try {
                    csv.close();
                } catch (IOException e) {
                    Log.e(Constants.TAG, "IO error when close writer", e);
                }
            }
        }
    }

    /**
     * Mode "wt" opens the document for writing with truncation, so existing content is replaced
     * rather than appended.
     */
    public void exportCSVFile(Context ctx, Uri uri, Password[] dataArray) {
        errorMsgs.clear();
        try {
            exportCSVFile(new OutputStreamWriter(ctx.getContentResolver().openOutputStream(uri, "wt"), StandardCharsets.UTF_8), dataArray);
        } catch (Exception e) {
            Log.e(Constants.TAG, "IO error when export csv file", e);
            reportError("IO error when export csv file", e);
        }
    }

    /**
     * Every header cell becomes a field in header order, including the title and category columns.
     */
    private Template createTemplate(String[] keys) {
        Template template = new Template();
        for (String key : keys) {
            template.addField(key);
        }
        return template;
    }

    /**
     * With an exception, its message is appended, or its class name when the message is null. For
     * example, a NullPointerException without a message gives "Error when export
     * file:\njava.lang.NullPointerException".
     */
    private void reportError(String msg, Throwable e) {
        if (e == null) {
            errorMsgs.add(msg);
        } else {
            String errors = msg + ":\n" + (e.getMessage() == null ? e.getClass().getName() : e.getMessage());
            errorMsgs.add(errors);
        }
    }

    public List<String> getErrorMsgs() {
        return errorMsgs;
    }
}
