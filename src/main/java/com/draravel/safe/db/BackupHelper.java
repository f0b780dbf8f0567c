/*
 * Writes every category, template and password into one XML document, encrypts it with AESUtils
 * and saves it to a content Uri. It can also read such a file back into the database. Import
 * decrypts the whole file first; text containing an XML declaration is parsed as XML, and anything
 * else goes to PasswordCSVDAO as CSV. Parsed XML records are merged into the database according to
 * the mode. Neither public method throws; each clears errorMsgs at the start and records failures
 * there, so callers read getErrorMsgs after the call returns.
 */
package com.draravel.safe.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;
import android.util.Log;
import android.util.Xml;

import com.draravel.safe.Constants;
import com.draravel.safe.Constants.CategoryColumns;
import com.draravel.safe.bean.Password;
import com.draravel.safe.bean.PasswordEntry;
import com.draravel.safe.bean.Template;
import com.draravel.safe.security.AESUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class BackupHelper {

    /**
     * Element and attribute names of the backup format; getFromXML looks elements up by these same
     * names, so renaming one stops older backup files from importing.
     */
    private static final String TAG_ROOT = "psafe";
    private static final String TAG_PASSWORD = "password";
    private static final String TAG_TEMPATE = "template";
    private static final String TAG_CATEGORY = "category";

    private static final String ATTR_NAME = "name";
    private static final String ATTR_KEY = "key";
    private static final String ATTR_VALUE = "value";
    private static final String ATTR_CATEGORY = "category";
    private static final String ATTR_ICON = "icon";

    /**
     * Holds the messages for the most recent import or export only; per-entry failures are added
     * here while the rest of the work continues.
     */
    private final List<String> errorMsgs = new ArrayList<>();
    private SQLiteDatabase db;

    public BackupHelper(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Reads the whole file into a string, decrypts it, and then chooses the parser. The passwords
     * array and mode go to the CSV importer unchanged, while the XML path uses only mode.
     */
    public void importBackupFile(Context context, DocumentFile file, Password[] passwords, int mode) {
        errorMsgs.clear();

        try {
            String encrypted = PasswordCSVDAO.readFileAsString(context, file);

            String decrypted = AESUtils.decrypt(encrypted, true);
            // The format is chosen by a substring test, so any decrypted text containing "<?xml"
            // anywhere is treated as XML.
            if (decrypted.contains("<?xml")) {
                getFromXML(new BufferedInputStream(new ByteArrayInputStream(decrypted.getBytes())), mode);
            } else {
                // CSV is the fallback for any decrypted content that is not XML.
                new PasswordCSVDAO(db).importCSVFile(new StringReader(decrypted), passwords, mode);
            }
        } catch (IOException e) {
            Log.e(Constants.TAG, "Import File can not be found: " + file.getName());
            reportError("IO error when loading backup file", e);
        } catch (Exception e) {
            Log.e(Constants.TAG, "Error when decrypt data: ", e);
            reportError("Unknown error when import backup file", e);
        }

    }

    /**
     * Works in two phases: the XML is built and encrypted fully in memory before the target is
     * opened. A failure in the first phase returns without touching the Uri at all.
     */
    public void exportBackupFile(Context context, Uri uri) {
        errorMsgs.clear();

        ByteArrayOutputStream baos = null;
        PrintStream ps = null;
        String toSave = null;

        try {
            baos = new ByteArrayOutputStream();
            ps = new PrintStream(baos);
            // The PrintStream feeds baos, so the finished XML can be read back as a string.
            saveToXML(ps);

            toSave = baos.toString();

            toSave = AESUtils.encrypt(toSave, true);
        } catch (Exception e) {
            Log.e(Constants.TAG, "Error when encrypt data: ", e);
            reportError("Error when export backup file", e);
            // A null result marks the in-memory phase as failed, which skips the write below.
            toSave = null;
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (Throwable thr) {
                    // ignore
                }
            }
        }

        if (toSave == null) {
            return;
        }

        OutputStreamWriter osw = null;
        try {
            // The "wt" mode truncates the target, so a shorter backup leaves no tail from an older
            // file. The encrypted text is written as UTF-8.
            osw = new OutputStreamWriter(context.getContentResolver().openOutputStream(uri, "wt"), StandardCharsets.UTF_8);
            osw.write(toSave);
        } catch (Exception e) {
            Log.e(Constants.TAG, "IO error when export backup file", e);
            reportError("IO error when export backup file", e);
        } finally {
            if (osw != null) {
                try {
                    osw.close();
                } catch (Throwable thr) {
                    // ignore
                }
            }
        }
    }

    /**
     * Writes the root element and then every category, every template and every password, in that
     * order. Each entry's attributes sit in their own try block; a failure is recorded and endTag
     * still runs, so the next entry is still written.
     */
    private void saveToXML(OutputStream output) throws Exception {

        List<Password> passwords = new PasswordDAO(db).getPasswords();
        List<Template> templates = new TemplateDAO(db).getTemplates();
        List<String> categorizes = getCategorizes(db);

        final XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(output, Constants.ENCODING);
        serializer.startDocument(null, true);
        // Output is unindented, so no whitespace text nodes appear between elements.
        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", false);
        serializer.startTag(null, TAG_ROOT);

        for (String category : categorizes) {
            serializer.startTag(null, TAG_CATEGORY);
            try {
                serializer.attribute(null, ATTR_NAME, category);
            } catch (Exception e) {
                reportError("Error when backup category definition [" + category + "]", e);
            }
            serializer.endTag(null, TAG_CATEGORY);
        }

        for (Template template : templates) {
            serializer.startTag(null, TAG_TEMPATE);
            try {
                serializer.attribute(null, ATTR_NAME, template.name);
                serializer.attribute(null, ATTR_ICON, template.icon);
                serializer.attribute(null, ATTR_VALUE, template.toStore());
            } catch (Exception e) {
                reportError("Error when backup tempate definition [" + template.name + "]", e);
            }
            serializer.endTag(null, TAG_TEMPATE);
        }

        for (Password p : passwords) {
            serializer.startTag(null, TAG_PASSWORD);
            try {
                serializer.attribute(null, ATTR_NAME, p.title);

                // the entry field names are stored as the key
                Template template = new Template();
                // The key attribute lists the entry field names in order, encoded by
                // Template.toStore. getFromXML hands it back to Password.fromStore together with
                // the value attribute to rebuild the entries.
                for (PasswordEntry entry : p.entries) {
                    template.addField(entry.field);
                }
                serializer.attribute(null, ATTR_KEY, template.toStore());
                // A null category or icon is written as "", so these attributes are always
                // present. On import they come back as "", not null.
                serializer.attribute(null, ATTR_CATEGORY, p.category == null ? "" : p.category);
                serializer.attribute(null, ATTR_ICON, p.icon == null ? "" : p.icon);
                serializer.attribute(null, ATTR_VALUE, p.toStore());
            } catch (Exception e) {
                reportError("Error when backup password entry [" + p.title + "]", e);
            }
            serializer.endTag(null, TAG_PASSWORD);
        }
        serializer.endTag(null, TAG_ROOT);
        serializer.endDocument();
        serializer.flush();
    }

    /**
     * Parses the whole document and collects every category, template and password into lists
     * before writing anything. A malformed file therefore throws before the database is changed,
     * and the caller turns that into an error message.
     */
    private void getFromXML(InputStream input, int mode) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // Rejecting DOCTYPE declarations stops the parser from resolving entities declared in
            // the file. Parsers that lack this feature throw ParserConfigurationException, which
            // is ignored.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
        DocumentBuilder builder = dbf.newDocumentBuilder();
        Document document = builder.parse(input);

        Element root = document.getDocumentElement();
        List<Template> templates = new ArrayList<Template>();
        List<Password> passwords = new ArrayList<Password>();
        List<String> categories = new ArrayList<String>();

        // getElementsByTagName matches at any depth under the root, not only direct children.
        NodeList cateNodes = root.getElementsByTagName(TAG_CATEGORY);
        for (int i = 0; i < cateNodes.getLength(); i++) {
            Node candidate = cateNodes.item(i);

            if (candidate instanceof Element) {
                Element e = (Element) candidate;
                String name = e.getAttribute(ATTR_NAME);

                if (name != null) {
                    categories.add(name);
                }
            }
        }

        NodeList templateNodes = root.getElementsByTagName(TAG_TEMPATE);
        for (int i = 0; i < templateNodes.getLength(); i++) {
            Node candidate = templateNodes.item(i);

            if (candidate instanceof Element) {
                Element e = (Element) candidate;

                Template t = new Template();
                // DOM getAttribute returns "" for a missing attribute, so absent fields arrive as
                // empty strings.
                t.name = e.getAttribute(ATTR_NAME);
                t.icon = e.getAttribute(ATTR_ICON);
                t.fromStore(e.getAttribute(ATTR_VALUE));
                templates.add(t);
            }
        }

        NodeList passwordNodes = root.getElementsByTagName(TAG_PASSWORD);
        for (int i = 0; i < passwordNodes.getLength(); i++) {
            Node candidate = passwordNodes.item(i);

            if (candidate instanceof Element) {
                Element e = (Element) candidate;
                Password p = new Password();
                p.title = e.getAttribute(ATTR_NAME);
                p.category = e.getAttribute(ATTR_CATEGORY);
                p.icon = e.getAttribute(ATTR_ICON);
                // The key and value attributes are used together to rebuild the entry fields and
                // their contents.
                p.fromStore(e.getAttribute(ATTR_KEY), e.getAttribute(ATTR_VALUE));
                passwords.add(p);
            }
        }

        // MERGE_USE_DB skips items whose title or name already exists, MERGE_USE_FILE saves them
        // over the existing id, and MERGE_NOT adds everything as new. Any other mode reads the file
        // but stores nothing.
        switch (mode) {
            // Passwords are matched by exact title and templates by exact name against what the
            // database held before this import. Only unmatched items are saved.
            case Constants.MERGE_USE_DB:
                // keep the old one
                int id;
                List<Password> existsPasswords = new PasswordDAO(db).getPasswords();
                for (Password p : passwords) {
                    if (p.title != null) {
                        // containsPassword returns the id of the first stored password with the
                        // same title, or -1.
                        id = containsPassword(existsPasswords, p);
                        if (id == -1) {
                            new PasswordDAO(db).savePassword(p);
                        }
                    }
                }


                // In every mode, a category is inserted only when no row with that name exists, so
                // categories are never duplicated.
                for (String cate : categories) {
                    Cursor cursor = db.query(SafeDBHelper.CATEGORY_TABLE, null, "name=?",
                            new String[]{cate}, null, null, null);
                    if (cursor.getCount() < 1) {
                        ContentValues cv = new ContentValues();
                        cv.put(CategoryColumns.NAME, cate);
                        db.insert(SafeDBHelper.CATEGORY_TABLE, CategoryColumns.ID, cv);
                    }
                    cursor.close();
                }

                List<Template> existsTemplates = new TemplateDAO(db).getTemplates();
                for (Template t : templates) {
                    int tid = containsTemplate(existsTemplates, t);
                    if (tid == -1) {
                        new TemplateDAO(db).saveTemplate(t);
                    }
                }
                break;

            // Matching items take the id of the stored item with the same title or name, so saving
            // writes the file's version over it.
            case Constants.MERGE_USE_FILE:
                // overwrite same password
                List<Password> passwordsInDb = new PasswordDAO(db).getPasswords();
                for (Password p : passwords) {
                    if (p.title != null) {
                        // -1 when there is no match with the same title; savePassword then
                        // inserts a new row.
                        p.id = containsPassword(passwordsInDb, p);
                        new PasswordDAO(db).savePassword(p);
                    }
                }

                for (String cate : categories) {
                    Cursor cursor = db.query(SafeDBHelper.CATEGORY_TABLE, null, "name=?",
                            new String[]{cate}, null, null, null);
                    if (cursor.getCount() < 1) {
                        ContentValues cv = new ContentValues();
                        cv.put(CategoryColumns.NAME, cate);
                        db.insert(SafeDBHelper.CATEGORY_TABLE, CategoryColumns.ID, cv);
                    }
                    cursor.close();
                }

                List<Template> templatesInDb = new TemplateDAO(
                        db).getTemplates();
                for (Template t : templates) {
                    // Gets the id of the stored template with the same name, or -1 when none
                    // matches.
                    t.id = containsTemplate(templatesInDb, t);
                    new TemplateDAO(db).saveTemplate(t);
                }
                break;

            // Every password and template from the file is saved as it stands, so titles or names
            // already in the database end up duplicated; categories are still deduplicated.
            case Constants.MERGE_NOT:
                // append all
                for (Password p : passwords) {
                    if (p.title != null) {
                        new PasswordDAO(db).savePassword(p);
                    }
                }

                for (String cate : categories) {
                    Cursor cursor = db.query(SafeDBHelper.CATEGORY_TABLE, null, "name=?",
                            new String[]{cate}, null, null, null);
                    if (cursor.getCount() < 1) {
                        ContentValues cv = new ContentValues();
                        cv.put(CategoryColumns.NAME, cate);
                        db.insert(SafeDBHelper.CATEGORY_TABLE, CategoryColumns.ID, cv);
                    }
                    cursor.close();
                }

                for (Template t : templates) {
                    new TemplateDAO(db).saveTemplate(t);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Returns the live list rather than a copy, so the next import or export clears what the
     * caller holds.
     */
    public List<String> getErrorMsgs() {
        return errorMsgs;
    }

    /**
     * Linear search that returns the id of the first template whose name equals template.name, or
     * -1.
     */
    private int containsTemplate(List<Template> templateDefinitions, Template template) {

        for (Template t : templateDefinitions) {
            if (template.name.equals(t.name)) {
                return t.id;
            }
        }
        return -1;
    }

    /**
     * Same search as containsTemplate, comparing titles; password.title must be non-null, which
     * the callers check first.
     */
    private int containsPassword(List<Password> passwords, Password password) {
        for (Password p : passwords) {
            if (password.title.equals(p.title)) {
                return p.id;
            }
        }
        return -1;
    }

    /**
     * Reads the name column of every row in the category table, in cursor order; it returns an
     * empty list when the table is empty.
     */
    private static List<String> getCategorizes(SQLiteDatabase db) {
        List<String> list = new ArrayList<String>();

        Cursor cursor = db.query(SafeDBHelper.CATEGORY_TABLE, null, null, null, null, null, null);
        if (cursor.getCount() == 0) {
            cursor.close();
            return list;
        }

        if (cursor.moveToFirst()) {
            do {
                list.add(cursor.getString(cursor.getColumnIndex(CategoryColumns.NAME)));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return list;
    }

    /**
     * Appends the exception's message after a newline, or its class name when the message is null.
     * For example, a NullPointerException without a message gives
     * "...:\njava.lang.NullPointerException".
     */
    private void reportError(String msg, Exception e) {
        if (e == null) {
            errorMsgs.add(msg);
        } else {
            errorMsgs.add(msg + ":\n" + (e.getMessage() == null ? e.getClass().getName() : e.getMessage()));
        }
    }
}
