/*
 * Helpers for turning a string array into one separator-joined string and back, with the separator
 * escaped inside items, plus date formats built from the system date-format setting. pack and
 * unpack are inverses for the default "," and "&comma;" pair; both rely on replace for the
 * escaping.
 */
package com.draravel.safe.core;

import android.content.ContentResolver;
import android.provider.Settings;
import android.util.Log;

import com.draravel.safe.Constants;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class StringUtils {

    /**
     * Copies the text between matches into str and appends newString in place of each match,
     * scanning left to right without overlap. For example, replace("a,b,c", ",", ";") gives
     * "a;b;c". oldString must be non-null; a null mainString gives null.
     */
    public static String replace(String mainString, String oldString, String newString) {

        if (mainString == null) {
            return null;
        }
        int i = 0;
        int j = 0;
        int k = mainString.length();
        int l = oldString.length();
        String str = "";
        // The first test stops the scan once fewer characters remain after j than oldString is
        // long, because no further match can fit there.
        while ((j + l - 1 < k) && (i = mainString.indexOf(oldString, j)) > -1) {
            str = str + mainString.substring(j, i);
            str = str + newString;
            j = i + l;
        }
        // Appends whatever follows the last match, or the whole string when nothing matched.
        str = str + mainString.substring(j, mainString.length());
        return str;
    }

    public static String pack(String[] data) {
        return pack(data, ",", "&comma;");
    }

    public static String[] unpack(String data) {
        return unpack(data, ",", "&comma;");
    }

    /**
     * Reverses pack. The split argument goes to String.split, so it is treated as a regular
     * expression; "," matches literally.
     */
    public static String[] unpack(String data, String split, String replace) {
        if (data == null || data.length() == 0) {
            return new String[0];
        }

        String[] raw = data.split(split);
        String[] result = new String[raw.length];
        for (int i = 0; i < raw.length; i++) {
            // Turns each escaped separator back into the real one, e.g. "a&comma;b" becomes "a,b".
            result[i] = replace(raw[i], replace, split);
            // A lone space is the placeholder pack writes for null or empty items, so it becomes
            // "" again.
            if (" ".equals(result[i])) {
                result[i] = "";
            }
        }

        return result;
    }

    /**
     * Joins the items with split between them. Null or empty items are written into the passed
     * array as " ", so the caller's array is changed. Without this, String.split in unpack would
     * drop trailing empty items: pack({"a", ""}) gives "a, " rather than "a,".
     */
    public static String pack(String[] data, String split, String replace) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (data[i] == null || data[i].length() == 0) {
                data[i] = " ";
            }
            // Escapes the separator inside an item first, e.g. "a,b" becomes "a&comma;b", so
            // splitting on "," keeps the item whole.
            String replaced = replace(data[i], split, replace);
            result.append(replaced);
            if (i < data.length - 1) {
                result.append(split);
            }
        }
        return result.toString();
    }

    /**
     * Builds a date-and-time format from the user's system date pattern with " HH:mm" appended. An
     * unset or empty setting falls back to Constants.LEGACY_DATETIME_FORMATTER, as does a pattern
     * that SimpleDateFormat rejects.
     */
    public static DateFormat getDateTimeFormat(ContentResolver resolver) {
        String str = Settings.System.getString(resolver, Settings.System.DATE_FORMAT);
        DateFormat dateTimeFormat = null;
        if (str != null && str.length() > 0) {
            try {
                dateTimeFormat = new SimpleDateFormat(str + " HH:mm");
            } catch (Throwable thr) {
                Log.e(Constants.TAG, "Error when generate date format with pattern: " + str);
            }
        }

        return dateTimeFormat != null ? dateTimeFormat : Constants.LEGACY_DATETIME_FORMATTER;
    }

    /**
     * Same lookup as getDateTimeFormat but without a time part. When the setting is missing or
     * unusable, it falls back to the locale's medium date format.
     */
    public static DateFormat getDateFormat(ContentResolver resolver) {
        String str = Settings.System.getString(resolver, Settings.System.DATE_FORMAT);
        DateFormat dateFormat = null;
        if (str != null && str.length() > 0) {
            try {
                dateFormat = new SimpleDateFormat(str);
            } catch (Throwable thr) {
                Log.e(Constants.TAG, "Error when generate date format with pattern: " + str);
            }
        }

        return dateFormat != null ? dateFormat : DateFormat.getDateInstance(DateFormat.MEDIUM);
    }
}
