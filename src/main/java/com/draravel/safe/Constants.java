/*
 * Shared constants: preference keys, intent extra keys, field type names, import/export and merge
 * codes, asset icon paths, database names, and the table and column names of the templates,
 * categories and passwords tables.
 */
package com.draravel.safe;

import android.os.Build;

import java.text.SimpleDateFormat;

public interface Constants {
	String PREF_FILE = "safe_pref.xml";

	String PREF_PASS = "master password";

	String PREF_HINT = "hint";

	String PREF_TIME_OUT_TRACK = "timeout_track";

	String PREF_TIMEOUT_SPAN = "timeout_span";

	String PREF_VIEW_HINT = "view_password_hint";

	String PREF_MASTERKEY_ENCRYPTED = "masterkey_encrypted";

	String PREF_EXTSD_URI = "extSdUri";

	String PREF_FONT_SIZE = "font";

	String TAG = "com.draravel.safe";

	String CATEGORY = "Category";

	String DATE = "Date";

	String NUMBER = "Number";

	String PHONE = "Phone";

	String STRING = "String";
	
	String TITLE = "Title";
	
	String IMPORT_OR_EXPORT = "import or export";
	
	String CSV_OR_BACKUP = "csv or backup";
	
	String FILE_PATH = "path";
		
	int STATUS_CSV = 0;
	
	int STATUS_BACKUP = 1;
					
	/**
	 * Do nothing when merging
	 */
	int MERGE_NOT = 2;
	
	/**
	 * Use database data when merging
	 */
	int MERGE_USE_DB = 0;
	
	/**
	 * Use file data when merging
	 */
	int MERGE_USE_FILE = 1;
	
	/**
	 * Asset folder for icons. EditPassword stores icon paths as ICON_BASE + "/" + file name and
	 * opens them through the app's AssetManager, so DEFAULT_ICON is an asset path too.
	 */
	String ICON_BASE = "icons";
	
	String DEFAULT_ICON = ICON_BASE + "/pie.png";	
	
	String ENCRYPT_METHOD = "AES";
	
	String ENCODING = "UTF-8";
	
	int REQUEST_GRANT_ACCESS = 331;
	
	int TYPE_FILE_IMPORT = 0;
	
	int TYPE_FILE_EXPORT = 1;
	
	/**
	 * EditPassword uses only the pattern text of the date formatter, as the hint of date rows. The
	 * picker there writes dates without zero padding.
	 */
	SimpleDateFormat LEGACY_DATETIME_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	SimpleDateFormat LEGACY_DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd");
	
	String FULL_VERSION_PACKAGE_NAME = "com.rhythm.hexise.safe";
	
	String UNLOCK_PACKAGE = "com.rhythm.hexise.safe.unlock";
	
	String DATABASE_NAME_LITE = "hexise.passwordSafe.lite.db";
	
	String DATABASE_NAME_FULL = "hexise.passwordSafe.db";
	
	/**
	 * Build.VERSION.SDK holds the API level as text and is parsed once when the interface is
	 * initialised. BaseActivity compares it with 11 before setting FLAG_SECURE.
	 */
	int API_LEVEL = Integer.parseInt(Build.VERSION.SDK);

	/**
	 * Column names come in one nested interface per table named by the TABLE_ constants below.
	 * Each table keys its rows by _id, the name Android cursor adapters look for.
	 */
	interface TemplateColumns {
		String ID = "_id";

		String NAME = "name";

		String ICON = "icon";

		String VALUE = "value";
	}

	interface CategoryColumns {
		String ID = "_id";

		String NAME = "name";
	}

	interface PasswordColumns {
		String ID = "_id";

		String TITLE = "title";

		String ICON = "icon";

		String CATEGORY = "category";

		String TEMPLATE = "template";

		String VALUE = "value";

		String LAST_MODIFIED = "lastModified";
	}

	String TABLE_TEMPLATE = "templates";

	String TABLE_CATEGORY = "categories";

	String TABLE_PASSWORD = "passwords";
}
