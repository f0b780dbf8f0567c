/*
 * Tests ManageCategory against the app database, reading categories straight from the categories
 * table and adding new ones through the add button and its name dialog. One test checks that an
 * empty name is dropped, that a duplicate brings a warning, and that back returns RESULT_OK. The
 * other renames and deletes through a row's edit dialog and checks what happens to a record filed
 * under that category.
 */
package com.draravel.safe;

import static com.draravel.safe.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ManageCategoryTest {

	private ManageCategory screen;

	/**
	 * Opens its own connection and closes it after each read. Rows are sorted by name, so with
	 * Home and Work present, index 0 is Home.
	 */
	private List<String> categories() {
		List<String> names = new ArrayList<>();
		SQLiteDatabase db = db();
		Cursor cursor = db.query("categories", null, null, null, null, null, "name");
		while (cursor.moveToNext()) {
			names.add(cursor.getString(cursor.getColumnIndex("name")));
		}
		db.close();
		return names;
	}

	private void add(String name) {
		click(screen, R.id.addBtn);
		AlertDialog dialog = latestAlert();
		((EditText) dialog.findViewById(R.id.nameEditText)).setText(name);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	/** Taps the category's row and returns the edit dialog. */
	private AlertDialog open(int row) {
		ListView list = screen.findViewById(R.id.categoryList);
		// Laid out first so the row at the given position exists as a view that can be clicked.
		layout(list);
		shadowOf(list).performItemClick(row);
		idle();
		return latestAlert();
	}

	@Test
	public void addIgnoresEmptyNamesAndWarnsOnDuplicates() {
		screen = Robolectric.buildActivity(ManageCategory.class).setup().get();
		add("");
		assertTrue(categories().isEmpty());
		add("Work");
		add("Work");
		// The second Work brings the category_exist warning and adds nothing.
		assertEquals(screen.getString(R.string.category_exist), message(latestAlert()));
		assertEquals(List.of("Work"), categories());

		click(screen, R.id.backBtn);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
	}

	@Test
	public void renameMovesItsRecordsAndDeleteLeavesThemWithoutCategory() {
		screen = Robolectric.buildActivity(ManageCategory.class).setup().get();
		add("Work");
		add("Home");
		save("Mail", "Work", "User", "amy");

		// Sorted by name, Home is row 0 and Work is row 1.
		AlertDialog edit = open(1);
		((EditText) edit.findViewById(R.id.nameEditText)).setText("Office");
		press(edit, AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of("Home", "Office"), categories());
		// The rename also changes the category stored on the record saved under Work.
		assertEquals("Office", passwords().get(0).category);

		// The reused dialogs show the category tapped this time.
		edit = open(0);
		assertEquals("Home", ((EditText) edit.findViewById(R.id.nameEditText)).getText().toString());
		// The neutral button is delete, which asks for confirmation using the category's name.
		press(edit, AlertDialog.BUTTON_NEUTRAL);
		AlertDialog confirm = latestAlert();
		assertEquals(screen.getString(R.string.del_confirm_category, "Home"), message(confirm));
		press(confirm, AlertDialog.BUTTON_POSITIVE);
		// With Home gone, Office is now row 0.
		press(open(0), AlertDialog.BUTTON_NEUTRAL);
		confirm = latestAlert();
		assertEquals(screen.getString(R.string.del_confirm_category, "Office"), message(confirm));
		press(confirm, AlertDialog.BUTTON_POSITIVE);
		assertTrue(categories().isEmpty());
		// The record remains, with an empty category.
		assertEquals("", passwords().get(0).category);
	}
}
