/*
 * Drives EditPassword under Robolectric, starting it with a record titled Card that has one String
 * field for each given key, and then working its rows, dialogs and result the way a user would. In
 * the field list, two rows come before the entries, so entry n is child n+2, and saving is checked
 * by reading back the Password placed in the result. The tests cover adding a field of each type,
 * moving and deleting fields through a field's menu, a rebuild from saved state, filling dates
 * from the picker, and choosing the icon through IconPicker.
 */
package com.draravel.safe;

import static com.draravel.safe.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.draravel.safe.bean.Field;
import com.draravel.safe.bean.Password;
import com.draravel.safe.bean.PasswordEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EditPasswordTest {

	/**
	 * Kept so a test can save the running activity's instance state.
	 */
	private ActivityController<EditPassword> controller;

	private EditPassword edit;

	/**
	 * Each key becomes a String field with an empty value, in the given order.
	 */
	private static Intent intent(String... keys) {
		Password password = new Password();
		password.title = "Card";
		password.icon = "icons/card.png";
		for (String key : keys) {
			password.entries.add(new PasswordEntry(new Field(key, "String"), ""));
		}
		return new Intent(app(), EditPassword.class).putExtra("Password", password);
	}

	private EditPassword start(String... keys) {
		controller = Robolectric.buildActivity(EditPassword.class, intent(keys)).setup();
		edit = controller.get();
		return edit;
	}

	private LinearLayout rows() {
		return edit.findViewById(R.id.fieldList);
	}

	private String key(int entry) {
		// Skips the two rows before the entries; the shown key ends in a colon, as the asserts
		// show.
		return ((TextView) rows().getChildAt(entry + 2).findViewById(R.id.titleTextView)).getText().toString();
	}

	/** Opens the field menu by tapping the field's name. */
	private Dialog menu(int entry) {
		rows().getChildAt(entry + 2).findViewById(R.id.titleTextView).performClick();
		idle();
		return ShadowDialog.getLatestDialog();
	}

	private Password saved() {
		// Pressing save finishes the screen with the edited record, which is read back from its
		// result intent.
		click(edit, R.id.saveBtn);
		return (Password) shadowOf(edit).getResultIntent().getSerializableExtra("Password");
	}

	@Test
	public void addFieldsOfEachType() {
		start();
		// The labels follow the type spinner's order, so picking item i must save the type
		// labels[i].
		String[] labels = { "String", "Date", "Number", "Phone" };
		for (int i = 0; i < labels.length; i++) {
			click(edit, R.id.addBtn);
			AlertDialog dialog = latestAlert();
			((EditText) dialog.findViewById(R.id.nameEditText)).setText("F" + i);
			select((Spinner) dialog.findViewById(R.id.typeSpinner), i);
			press(dialog, AlertDialog.BUTTON_POSITIVE);
		}
		// Four new rows besides the two fixed ones.
		assertEquals(4, rows().getChildCount() - 2);
		// Child 3 is entry 1, the Date field, which gets a date box; child 4 is the Number field,
		// whose input class must be numeric.
		assertNotNull(rows().getChildAt(3).findViewById(R.id.dateEditText));
		int numberType = ((EditText) rows().getChildAt(4).findViewById(R.id.nameEditText)).getInputType();
		assertEquals(InputType.TYPE_CLASS_NUMBER, numberType & InputType.TYPE_MASK_CLASS);

		Password password = saved();
		for (int i = 0; i < labels.length; i++) {
			assertEquals("F" + i, password.entries.get(i).field.key);
			assertEquals(labels[i], password.entries.get(i).field.type);
		}
	}

	@Test
	public void fieldMenuMovesAndDeletesFields() {
		start("A", "B", "C");
		// Starting from A, B, C: up on the first field leaves it first, and then down swaps it
		// with B, giving B, A, C.
		Dialog dialog = menu(0);
		dialog.findViewById(R.id.upBtn).performClick();
		dialog.findViewById(R.id.downBtn).performClick();
		assertEquals("B:", key(0));
		assertEquals("A:", key(1));

		// Up on the last field moves C above A, giving B, C, A; down on the last field, now A,
		// leaves it last.
		menu(2).findViewById(R.id.upBtn).performClick();
		assertEquals("C:", key(1));
		menu(2).findViewById(R.id.downBtn).performClick();
		assertEquals("A:", key(2));

		// Deleting the middle field, C, leaves B and A.
		menu(1).findViewById(R.id.deleteBtn).performClick();
		assertEquals(2, rows().getChildCount() - 2);

		// Rebuilt from its first intent and the saved state, as after the app was let go, the
		// screen's rows still edit the record.
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		// The rebuilt screen is given the original A, B, C intent, so the two rows and their order
		// can only come from the saved bundle. Child 3 is then A, whose value is set.
		edit = Robolectric.buildActivity(EditPassword.class, intent("A", "B", "C")).setup(state).get();
		assertEquals(2, rows().getChildCount() - 2);
		((EditText) rows().getChildAt(3).findViewById(R.id.nameEditText)).setText("a");
		Password password = saved();
		assertEquals("B", password.entries.get(0).field.key);
		assertEquals("A", password.entries.get(1).field.key);
		assertEquals("a", password.entries.get(1).value);
	}

	@Test
	public void datePickerFillsTheDateField() {
		Password password = new Password();
		password.title = "Passport";
		password.icon = "icons/user.png";
		// Two date fields: one written as year-month-day and one written in another form.
		password.entries.add(new PasswordEntry(new Field("Issued", "Date"), "2012-3-7"));
		password.entries.add(new PasswordEntry(new Field("Expires", "Date"), "7/3/2032"));
		edit = Robolectric.buildActivity(EditPassword.class, new Intent(app(), EditPassword.class).putExtra("Password", password))
				.setup().get();

		rows().getChildAt(2).findViewById(R.id.clockBtn).performClick();
		idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(2012, picker.getDatePicker().getYear());
		// DatePicker months count from zero, so March shows as 2.
		assertEquals(2, picker.getDatePicker().getMonth());

		// Month 11 is December, so the field gets 2021-12-24 in the same year-month-day form.
		picker.updateDate(2021, 11, 24);
		press(picker, DatePickerDialog.BUTTON_POSITIVE);
		assertEquals("2021-12-24", ((EditText) rows().getChildAt(2).findViewById(R.id.dateEditText)).getText().toString());

		// A date written in another form leaves the picker on its date.
		rows().getChildAt(3).findViewById(R.id.clockBtn).performClick();
		idle();
		// The same dialog object shows again and keeps 2021, so the picker is reused, and a date
		// in another form does not move it.
		assertTrue(picker.isShowing());
		assertEquals(2021, picker.getDatePicker().getYear());
		picker.dismiss();
		// Dismissing changes nothing, so the first field still saves the picked date.
		assertEquals("2021-12-24", saved().entries.get(0).value);
	}

	@Test
	public void iconPickerSetsTheRecordIcon() {
		start();
		// Child 0 is the title row, which holds the icon button.
		rows().getChildAt(0).findViewById(R.id.iconBtn).performClick();
		Intent request = nextStarted(edit);
		assertEquals(IconPicker.class.getName(), request.getComponent().getClassName());

		IconPicker picker = Robolectric.buildActivity(IconPicker.class, request).setup().get();
		GridView grid = picker.findViewById(R.id.iconGrid);
		int pie = -1;
		for (int i = 0; i < grid.getCount(); i++) {
			// The grid items are bare file names; the record stores them with the icons folder in
			// front.
			if ("pie.png".equals(grid.getAdapter().getItem(i))) {
				pie = i;
			}
		}
		grid.performItemClick(null, pie, pie);
		assertTrue(picker.isFinishing());

		// The picker's result is fed back to the edit screen for the request it sent, as the
		// platform would do.
		shadowOf(edit).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals("icons/pie.png", saved().icon);
	}
}
