/*
 * Exercises the storage layer directly on the app database: CSV import in each merge mode and its
 * errors, CSV export, encrypted backups and their restore, creating and upgrading the schema,
 * records that cannot be decrypted, the legacy cipher and the natural name order. Each test opens
 * a writable database on a fresh Robolectric app, which then holds the nine default templates, and
 * closes it afterwards. Files live in a JUnit temporary folder and reach the code as a
 * DocumentFile or a file Uri.
 */
package com.draravel.safe.db;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;

import com.draravel.safe.Constants;
import com.draravel.safe.bean.Field;
import com.draravel.safe.bean.Password;
import com.draravel.safe.bean.PasswordEntry;
import com.draravel.safe.core.AlphanumComparator;
import com.draravel.safe.security.LegacyAESUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Opening the database here creates the schema, so every test starts with version 2 tables and
	 * the default templates.
	 */
	private SQLiteDatabase db = new SafeDBHelper(context).getWritableDatabase();

	@After
	public void close() {
		db.close();
	}

	private Password[] passwords() {
		return new PasswordDAO(db).getPasswords().toArray(new Password[0]);
	}

	private Password find(String title) {
		for (Password password : passwords()) {
			if (password.title.equals(title)) {
				return password;
			}
		}
		return null;
	}

	private int count(String table) {
		Cursor cursor = db.query(table, null, null, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	private DocumentFile write(String name, String content) throws Exception {
		File file = folder.newFile(name);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return DocumentFile.fromSingleUri(context, Uri.fromFile(file));
	}

	private List<String> importCsv(DocumentFile file, int mode) {
		PasswordCSVDAO dao = new PasswordCSVDAO(db);
		// The current records are passed so the import can match rows by title when merging; the
		// list of error messages is returned.
		dao.importCSVFile(context, file, passwords(), mode);
		return dao.getErrorMsgs();
	}

	@Test
	public void csvImportMergesInEachModeAndCreatesCategories() throws Exception {
		// The header names the columns: Title, Category, icon, then one column per field key, here
		// "User".
		DocumentFile first = write("first.csv", "Title,Category,icon,User\nMail,Work,icons/mail.png,amy\n");
		assertTrue(importCsv(first, Constants.MERGE_USE_DB).isEmpty());
		Password mail = find("Mail");
		assertEquals("Work", mail.category);
		assertEquals("icons/mail.png", mail.icon);
		assertEquals("amy", mail.entries.get(0).value);
		// The import creates the missing "Work" category.
		assertEquals(1, count("categories"));

		// The second file repeats Mail with another category and user, and adds a row with no
		// title. MERGE_USE_DB keeps the stored Mail with amy, while the untitled row is stored
		// under its field value "carol". The "Home" category is still added, giving two.
		DocumentFile second = write("second.csv", "Title,Category,icon,User\nMail,Home,,bob\n,,,carol\n");
		importCsv(second, Constants.MERGE_USE_DB);
		assertEquals("amy", find("Mail").entries.get(0).value);
		assertNotNull(find("carol"));
		assertEquals(2, count("categories"));

		// MERGE_USE_FILE overwrites Mail in place, keeping its id and taking bob, and matches
		// carol, so the count stays at two.
		importCsv(second, Constants.MERGE_USE_FILE);
		assertEquals(2, passwords().length);
		assertEquals("bob", find("Mail").entries.get(0).value);
		assertEquals(mail.id, find("Mail").id);

		// MERGE_NOT adds both rows again as new records: 2 + 2 = 4.
		importCsv(second, Constants.MERGE_NOT);
		assertEquals(4, passwords().length);
	}

	@Test
	public void csvImportListsItsErrors() {
		File missing = new File(folder.getRoot(), "missing.csv");
		// A file that does not exist gives exactly one error message.
		List<String> errors = importCsv(DocumentFile.fromSingleUri(context, Uri.fromFile(missing)), 0);
		assertEquals(1, errors.size());
		assertTrue(errors.get(0).startsWith("Import file can not be found"));
	}

	@Test
	public void csvExportWritesTheHeaderThenEveryRecord() throws Exception {
		Password one = new Password();
		one.title = "Mail";
		one.icon = "icons/mail.png";
		one.entries.add(new PasswordEntry(new Field("User", "String"), "amy"));
		new PasswordDAO(db).savePassword(one);

		File out = folder.newFile("out.csv");
		PasswordCSVDAO dao = new PasswordCSVDAO(db);
		dao.exportCSVFile(context, Uri.fromFile(out), passwords());
		assertTrue(dao.getErrorMsgs().isEmpty());
		List<String> lines = Files.readAllLines(out.toPath());
		// Every cell is quoted, and the missing category is written as "".
		assertEquals("\"Title\",\"Category\",\"icon\",\"User\"", lines.get(0));
		assertEquals("\"Mail\",\"\",\"icons/mail.png\",\"amy\"", lines.get(1));

		db.delete("passwords", null, null);
		// Importing the exported file into an empty table brings the field value back.
		importCsv(DocumentFile.fromSingleUri(context, Uri.fromFile(out)), 0);
		assertEquals("amy", find("Mail").entries.get(0).value);
	}

	private DocumentFile backup() throws Exception {
		// Saved over a longer file, whose tail must not stay.
		DocumentFile file = write("safe.bakx", "old backup ".repeat(10000));
		BackupHelper helper = new BackupHelper(db);
		helper.exportBackupFile(context, file.getUri());
		assertTrue(helper.getErrorMsgs().isEmpty());
		return file;
	}

	private void restore(DocumentFile file, int mode) {
		BackupHelper helper = new BackupHelper(db);
		helper.importBackupFile(context, file, passwords(), mode);
		assertTrue(helper.getErrorMsgs().isEmpty());
	}

	@Test
	public void backupIsEncryptedXmlAndRestoresInEachMode() throws Exception {
		ContentValues category = new ContentValues();
		category.put("name", "Work");
		db.insert("categories", "_id", category);
		Password mail = new Password();
		mail.title = "Mail";
		mail.category = "Work";
		mail.icon = "icons/mail.png";
		new PasswordDAO(db).savePassword(mail);
		DocumentFile file = backup();
		String stored = new String(Files.readAllBytes(new File(file.getUri().getPath()).toPath()), StandardCharsets.UTF_8);
		// The whole file is uppercase hex, and decrypting it with the paid key yields XML with a
		// psafe element.
		assertTrue(stored.matches("[0-9A-F]+"));
		assertTrue(LegacyAESUtils.decrypt(stored, true).contains("<psafe>"));

		db.delete("passwords", null, null);
		db.delete("categories", null, null);
		db.delete("templates", null, null);
		// After all three tables are cleared, the restore brings back the record, its category and
		// all nine templates, so the backup carries templates too.
		restore(file, Constants.MERGE_USE_DB);
		assertEquals("Work", find("Mail").category);
		assertEquals(1, count("categories"));
		assertEquals(9, count("templates"));

		// Restoring again with either merging mode matches existing rows, so no counts change.
		restore(file, Constants.MERGE_USE_DB);
		assertEquals(1, passwords().length);
		assertEquals(9, count("templates"));

		restore(file, Constants.MERGE_USE_FILE);
		assertEquals(1, passwords().length);
		assertEquals(9, count("templates"));

		// MERGE_NOT adds a second copy of the record and of every template (9 + 9 = 18), but the
		// category count stays at one.
		restore(file, Constants.MERGE_NOT);
		assertEquals(2, passwords().length);
		assertEquals(18, count("templates"));
		assertEquals(1, count("categories"));
	}

	@Test
	public void backupRestoresEncryptedCsvToo() throws Exception {
		// Encrypted CSV text in a backup file is restored like a CSV import.
		String csv = LegacyAESUtils.encrypt("Title,Category,icon,User\nMail,Work,,amy\n", true);
		restore(write("old.bakx", csv), Constants.MERGE_USE_DB);
		assertEquals("amy", find("Mail").entries.get(0).value);
		assertEquals("Work", find("Mail").category);
	}

	@Test
	public void firstOpenCreatesTheTablesAndDefaultTemplates() {
		assertEquals(9, count("templates"));
		assertEquals(0, count("passwords"));
		assertEquals(0, count("categories"));
		assertEquals(2, db.getVersion());
	}

	@Test
	public void versionOneDatabaseIsMigrated() throws Exception {
		db.close();
		// The database file is replaced by a hand-built version 1 schema holding one row. Its
		// template and value columns are legacy-encrypted with the non-paid key, and lastModified
		// is a formatted date.
		File file = context.getDatabasePath("hexise.passwordSafe.lite.db");
		SQLiteDatabase.deleteDatabase(file);
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("CREATE TABLE passwords (_id INTEGER PRIMARY KEY,title TEXT,template TEXT,category TEXT,value TEXT,icon TEXT,lastModified TEXT)");
		old.execSQL("CREATE TABLE categories (_id INTEGER PRIMARY KEY,name TEXT)");
		old.execSQL("CREATE TABLE templates (_id INTEGER PRIMARY KEY,name TEXT,icon TEXT,value TEXT)");
		ContentValues row = new ContentValues();
		row.put("title", "Mail");
		row.put("icon", "icons/mail.png");
		row.put("lastModified", "2010-05-04 03:02");
		row.put("template", LegacyAESUtils.encrypt("User#String", false));
		row.put("value", LegacyAESUtils.encrypt("amy", false));
		old.insert("passwords", "_id", row);
		old.setVersion(1);
		old.close();

		db = new SafeDBHelper(context).getWritableDatabase();
		// Opening it again runs the upgrade to version 2. lastModified becomes epoch milliseconds
		// stored as text, equal to the legacy format's parse of the old text.
		assertEquals(2, db.getVersion());
		Cursor cursor = db.query("passwords", null, null, null, null, null, null);
		cursor.moveToFirst();
		long millis = Long.parseLong(cursor.getString(cursor.getColumnIndex("lastModified")));
		cursor.close();
		assertEquals(Constants.LEGACY_DATETIME_FORMATTER.parse("2010-05-04 03:02"), new Date(millis));
		Password mail = find("Mail");
		assertEquals("User", mail.entries.get(0).field.key);
		assertEquals("amy", mail.entries.get(0).value);
	}

	@Test
	public void recordThatCannotBeDecryptedKeepsItsEntriesWhenSaved() {
		ContentValues row = new ContentValues();
		row.put("title", "Mail");
		row.put("lastModified", "0");
		// "00" does not decrypt into fields, so the record loads with no entries.
		row.put("template", "00");
		row.put("value", "00");
		db.insert("passwords", "_id", row);
		Password mail = find("Mail");
		assertTrue(mail.entries.isEmpty());

		mail.title = "Post";
		// Saving after a rename changes only the title; the raw value and template columns stay
		// "00", so the unreadable data is not replaced by the empty entry list.
		new PasswordDAO(db).savePassword(mail);
		Cursor cursor = db.query("passwords", null, null, null, null, null, null);
		cursor.moveToFirst();
		assertEquals("Post", cursor.getString(cursor.getColumnIndex("title")));
		assertEquals("00", cursor.getString(cursor.getColumnIndex("value")));
		assertEquals("00", cursor.getString(cursor.getColumnIndex("template")));
		cursor.close();
	}

	@Test
	public void legacyEncryptionRoundTripsWithASeparatePaidKey() throws Exception {
		// Both keys, false and true, round-trip text with a non-ASCII character and produce
		// uppercase hex.
		for (boolean paid : new boolean[] { false, true }) {
			String encrypted = LegacyAESUtils.encrypt("pässword 1", paid);
			assertTrue(encrypted.matches("[0-9A-F]+"));
			assertEquals("pässword 1", LegacyAESUtils.decrypt(encrypted, paid));
		}
		// The same text encrypts differently under the two keys.
		assertNotEquals(LegacyAESUtils.encrypt("same", false), LegacyAESUtils.encrypt("same", true));
	}

	@Test
	public void namesSortInNaturalOrder() {
		List<String> names = new ArrayList<>(Arrays.asList("item 10", "item 2", "b", "a10b", "a9c", "item", "a10a"));
		names.sort(AlphanumComparator.INSTANCE);
		// Digit runs compare by number, so 9 comes before 10 and "item 2" before "item 10". A name
		// that is a prefix of another, such as "item", sorts first.
		assertEquals(Arrays.asList("a9c", "a10a", "a10b", "b", "item", "item 2", "item 10"), names);
	}
}
