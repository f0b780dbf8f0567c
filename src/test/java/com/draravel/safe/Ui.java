/*
 * Every helper that can post work, such as a click, a button press or a selection, idles the main
 * looper afterwards, so dialogs and listeners have run before the caller asserts. Database helpers
 * open a new writable connection, use a DAO and close it again, so each call sees what the screens
 * have committed. Records saved here carry String fields and the key icon.
 */
package com.draravel.safe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.draravel.safe.bean.Field;
import com.draravel.safe.bean.Password;
import com.draravel.safe.bean.PasswordEntry;
import com.draravel.safe.bean.Template;
import com.draravel.safe.db.PasswordDAO;
import com.draravel.safe.db.SafeDBHelper;
import com.draravel.safe.db.TemplateDAO;

import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Steps that the screen tests share: typing, tapping, dialogs and stored records. */
final class Ui {

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		// The preferences file the tests seed before starting screens and read after them.
		return app().getSharedPreferences("safe_pref.xml", Context.MODE_PRIVATE);
	}

	static void idle() {
		// Runs the tasks queued on the main looper so far, including dialog shows and listener
		// calls posted by a click.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** Picks a spinner item; its listener hears of it at the next layout, as on a device. */
	static void select(Spinner spinner, int position) {
		spinner.setSelection(position);
		layout(spinner.getRootView());
		idle();
	}

	/** Lays a view out on a tall screen, so that every row of a list has its child view. */
	static void layout(View view) {
		// Specs of 0 mean unspecified, so the view measures at its natural size. It is then placed
		// in a 480 by 2000 box, tall enough for every row to have a child view.
		view.measure(0, 0);
		view.layout(0, 0, 480, 2000);
	}

	static AlertDialog latestAlert() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	static void press(AlertDialog dialog, int which) {
		// getButton returns a button only after the dialog has been shown.
		dialog.getButton(which).performClick();
		idle();
	}

	static Intent nextStarted(Activity activity) {
		// Takes the next started intent off the activity's queue, so each call consumes one and
		// returns null when none is left.
		return shadowOf(activity).getNextStartedActivity();
	}

	static SQLiteDatabase db() {
		// Every call opens a new connection; callers close it when done.
		return new SafeDBHelper(app()).getWritableDatabase();
	}

	static List<Password> passwords() {
		SQLiteDatabase db = db();
		List<Password> passwords = new PasswordDAO(db).getPasswords();
		db.close();
		return passwords;
	}

	static List<Template> templates() {
		SQLiteDatabase db = db();
		List<Template> templates = new TemplateDAO(db).getTemplates();
		db.close();
		return templates;
	}

	static void category(String name) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		SQLiteDatabase db = db();
		db.insert("categories", "_id", values);
		db.close();
	}

	/** Saves a record with String fields given as key, value pairs. */
	static Password save(String title, String category, String... keyValues) {
		Password password = new Password();
		password.title = title;
		password.category = category;
		password.icon = "icons/key.png";
		// keyValues are read in pairs: ("User", "a") becomes one String field "User" holding "a".
		// An odd count throws at the last key.
		for (int i = 0; i < keyValues.length; i += 2) {
			password.entries.add(new PasswordEntry(new Field(keyValues[i], "String"), keyValues[i + 1]));
		}
		SQLiteDatabase db = db();
		new PasswordDAO(db).savePassword(password);
		db.close();
		return password;
	}
}
