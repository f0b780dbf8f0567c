/*
 * Tests the main PasswordSafe screen and the screens it opens: the grouped list of records, adding
 * a record from a template, editing with its checks, and viewing, editing and deleting a record.
 * Records and categories go into the database before the activity starts. Each started screen is
 * built from the intent the safe sent, and its result is handed back the way the platform would.
 * Groups come one per category with the uncategorized group after them, and titles sort in natural
 * order, so Mail 2 comes before Mail 10.
 */
package com.draravel.safe;

import static com.draravel.safe.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.draravel.safe.bean.Password;
import com.draravel.safe.bean.Template;
import com.draravel.safe.db.TemplateDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


@RunWith(RobolectricTestRunner.class)
public class PasswordSafeTest {

	/**
	 * Built but not started, so data saved at the top of a test is already in the database when
	 * start runs the full setup.
	 */
	private final ActivityController<PasswordSafe> controller = Robolectric.buildActivity(PasswordSafe.class);

	private PasswordSafe start() {
		return controller.setup().get();
	}

	private static ExpandableListAdapter list(PasswordSafe activity) {
		return ((ExpandableListView) activity.findViewById(R.id.entryList)).getExpandableListAdapter();
	}

	/**
	 * Builds the group's row afresh from the adapter and reads one of its text views.
	 */
	private static String groupText(PasswordSafe activity, int group, int id) {
		ExpandableListView view = activity.findViewById(R.id.entryList);
		View row = list(activity).getGroupView(group, false, null, view);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Builds the child row afresh from the adapter, as the list would when it draws.
	 */
	private static View child(PasswordSafe activity, int group, int child) {
		ExpandableListView view = activity.findViewById(R.id.entryList);
		return list(activity).getChildView(group, child, false, null, view);
	}

	/** Runs the started activity with the intent it was given, as the platform would. */
	private static <T extends Activity> T follow(Intent intent, Class<T> type) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Passes the callee's result code and intent back to the caller for the request it sent, then
	 * idles so the caller's follow-up work runs.
	 */
	private static void returnTo(Activity caller, Intent request, Activity callee) {
		shadowOf(caller).receiveResult(request, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
		idle();
	}

	@Test
	public void listGroupsRecordsByCategoryWithCountsIconsAndDatesAndSearchFilters() {
		category("Work");
		save("Mail 10", "Work", "User", "amy");
		save("Mail 2", "Work", "User", "bob");
		// A null category puts Bank in the uncategorized group.
		save("Bank", null, "Account", "123");

		PasswordSafe activity = start();
		assertEquals(2, list(activity).getGroupCount());
		assertEquals("Work", groupText(activity, 0, R.id.titleTextView));
		// Two records use the plural postfix and one uses the singular.
		assertEquals(activity.getString(R.string.postfix_records, "2"), groupText(activity, 0, R.id.subtitleTextView));
		assertEquals(activity.getString(R.string.uncategorized), groupText(activity, 1, R.id.titleTextView));
		assertEquals(activity.getString(R.string.postfix_record, "1"), groupText(activity, 1, R.id.subtitleTextView));
		// Natural order puts Mail 2 before Mail 10, though plain text order would not.
		assertEquals("Mail 2", ((Password) list(activity).getChild(0, 0)).title);

		View row = child(activity, 0, 1);
		assertEquals("Mail 10", ((TextView) row.findViewById(R.id.titleTextView)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.icon)).getDrawable());
		// The subtitle, expected to hold the record's date, must not be empty.
		assertTrue(((TextView) row.findViewById(R.id.subtitleTextView)).getText().length() > 0);

		// BAN still matches Bank, so the search ignores case; clearing it brings both groups back.
		type(activity, R.id.searchText, "BAN");
		assertEquals(1, list(activity).getGroupCount());
		assertEquals("Bank", ((Password) list(activity).getChild(0, 0)).title);
		click(activity, R.id.clearBtn);
		assertEquals(2, list(activity).getGroupCount());
	}

	/**
	 * Opens the template chooser and accepts with its positive button, which starts EditPassword
	 * for the first template.
	 */
	private Intent chooseFirstTemplate(PasswordSafe activity) {
		click(activity, R.id.addBtn);
		AlertDialog chooser = latestAlert();
		press(chooser, AlertDialog.BUTTON_POSITIVE);
		return nextStarted(activity);
	}

	/**
	 * Title and category rows come before the entries, so entry n is child n+2.
	 */
	private static EditText entryText(EditPassword edit, int entry) {
		LinearLayout fields = edit.findViewById(R.id.fieldList);
		return fields.getChildAt(entry + 2).findViewById(R.id.nameEditText);
	}

	@Test
	public void addRecordFromTemplateSavesItIntoTheList() {
		category("Home");
		PasswordSafe activity = start();

		Intent request = chooseFirstTemplate(activity);
		EditPassword edit = follow(request, EditPassword.class);
		LinearLayout fields = edit.findViewById(R.id.fieldList);
		// The title and category rows plus the first template's four entries, the first of them
		// labelled account_type.
		assertEquals(2 + 4, fields.getChildCount());
		assertEquals(edit.getString(R.string.account_type) + ":",
				((TextView) fields.getChildAt(2).findViewById(R.id.titleTextView)).getText().toString());

		((EditText) fields.getChildAt(0).findViewById(R.id.nameEditText)).setText("My bank");
		// Home is the only category, so it is item 0 of the spinner.
		select(fields.getChildAt(1).findViewById(R.id.categorySpinner), 0);
		entryText(edit, 1).setText("0042");
		click(edit, R.id.saveBtn);
		assertTrue(edit.isFinishing());

		// Returning the result refreshes the safe, which now shows the record under Home.
		returnTo(activity, request, edit);
		assertEquals("Home", groupText(activity, 0, R.id.titleTextView));
		Password saved = (Password) list(activity).getChild(0, 0);
		assertEquals("My bank", saved.title);
		assertEquals("0042", saved.entries.get(1).value);

		Template alarm = new Template();
		alarm.name = "Alarm";
		SQLiteDatabase db = db();
		new TemplateDAO(db).saveTemplate(alarm);
		db.close();
		click(activity, R.id.addBtn);
		ViewGroup chooser = latestAlert().findViewById(android.R.id.custom);
		// The chooser is filled again on each open, so the template saved just now is among the 10
		// it lists.
		assertEquals(10, ((ListView) chooser.getChildAt(0)).getCount());
	}

	@Test
	public void editRecordWarnsOnEmptyTitleAndAsksToSaveChangesOnBack() {
		PasswordSafe activity = start();
		EditPassword edit = follow(chooseFirstTemplate(activity), EditPassword.class);
		// Saving with an empty title warns and keeps the screen open.
		click(edit, R.id.saveBtn);
		assertEquals(edit.getString(R.string.title_no_empty), message(latestAlert()));
		assertFalse(edit.isFinishing());

		LinearLayout fields = edit.findViewById(R.id.fieldList);
		((EditText) fields.getChildAt(0).findViewById(R.id.nameEditText)).setText("Draft");
		// Back after a change asks whether to save; yes saves the record and finishes.
		click(edit, R.id.backBtn);
		AlertDialog ask = latestAlert();
		assertEquals(edit.getString(R.string.save_file), message(ask));
		press(ask, AlertDialog.BUTTON_POSITIVE);
		assertTrue(edit.isFinishing());
		assertEquals("Draft", passwords().get(0).title);
	}

	@Test
	public void viewRecordShowsItsFieldsEditsAndDeletesIt() {
		save("Router", null, "User", "admin");
		PasswordSafe activity = start();
		ExpandableListView entries = activity.findViewById(R.id.entryList);
		// Once group 0 is expanded, position 0 is its header and position 1 is its first record.
		entries.expandGroup(0);
		idle();
		shadowOf(entries).performItemClick(1);
		// The tap starts ViewPassword for a result, with the record in its intent.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;

		ViewPassword view = follow(request, ViewPassword.class);
		assertEquals("Router", ((TextView) view.findViewById(R.id.titleTextView)).getText().toString());
		LinearLayout rows = view.findViewById(R.id.fieldList);
		assertEquals("admin", ((TextView) rows.getChildAt(0).findViewById(R.id.valueTextView)).getText().toString());

		click(view, R.id.editBtn);
		Intent editRequest = nextStarted(view);
		EditPassword edit = follow(editRequest, EditPassword.class);
		// Entry 0, the User field, goes from admin to root.
		entryText(edit, 0).setText("root");
		click(edit, R.id.saveBtn);
		// ViewPassword takes the returned record and redraws its rows.
		returnTo(view, editRequest, edit);
		rows = view.findViewById(R.id.fieldList);
		assertEquals("root", ((TextView) rows.getChildAt(0).findViewById(R.id.valueTextView)).getText().toString());

		click(view, R.id.deleteBtn);
		AlertDialog confirm = latestAlert();
		assertEquals(view.getString(R.string.del_confirm_record), message(confirm));
		press(confirm, AlertDialog.BUTTON_POSITIVE);
		assertTrue(view.isFinishing());
		// Deleting sets RESULT_OK, so the safe reloads its list and finds no groups.
		assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());

		returnTo(activity, request, view);
		assertEquals(0, list(activity).getGroupCount());
	}

	@Test
	public void viewRecordBackWithoutChangesReturnsCanceled() {
		Password password = save("Router", null, "User", "admin");
		// The id is copied from the stored row, so the screen gets the record as the database
		// holds it.
		password.id = passwords().get(0).id;
		Intent intent = new Intent(app(), ViewPassword.class).putExtra("Password", password);
		ViewPassword view = Robolectric.buildActivity(ViewPassword.class, intent).setup().get();
		click(view, R.id.backBtn);
		assertTrue(view.isFinishing());
		// Leaving without an edit or delete returns RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(view).getResultCode());
	}
}
