/*
 * Tests the template screens: the ManageTemplate list and how it hands templates to EditTemplate,
 * then editing a template's name, icon and fields, saving it, duplicate-name warnings and
 * deletion. Templates come from the app database, which starts with nine defaults, and stored()
 * looks one up by name after a screen has saved it. EditTemplate's field list has a header at row
 * 0, so menu() and shownKeys() offset field indexes by one.
 */
package com.draravel.safe;

import static com.draravel.safe.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.draravel.safe.bean.Template;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TemplateScreensTest {

	/**
	 * Reads every template fresh from the database on each call; returns null when no template has
	 * that name.
	 */
	private static Template stored(String name) {
		for (Template template : templates()) {
			if (template.name.equals(name)) {
				return template;
			}
		}
		return null;
	}

	@Test
	public void manageTemplateListsTemplatesAndOpensThemInEditTemplate() {
		PasswordSafe safe = Robolectric.buildActivity(PasswordSafe.class).setup().get();
		click(safe, R.id.templateBtn);
		// Passing the intent PasswordSafe started lets ManageTemplate begin as it would in the
		// app.
		ManageTemplate screen = Robolectric.buildActivity(ManageTemplate.class, nextStarted(safe)).setup().get();
		ListView list = screen.findViewById(R.id.templateList);
		// Without a layout the list has no child views, and getChildAt would return null.
		layout(list);
		assertEquals(9, list.getCount());
		TextView first = list.getChildAt(0).findViewById(R.id.titleTextView);
		assertEquals(screen.getString(R.string.bank_account), first.getText().toString());
		assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.icon)).getDrawable());

		shadowOf(list).performItemClick(0);
		Intent request = nextStarted(screen);
		assertEquals(EditTemplate.class.getName(), request.getComponent().getClassName());
		assertEquals(screen.getString(R.string.bank_account), ((Template) request.getSerializableExtra("Template")).name);

		// Add sends a template with an empty name and id -1, which marks it as not yet stored.
		click(screen, R.id.addBtn);
		request = nextStarted(screen);
		Template fresh = (Template) request.getSerializableExtra("Template");
		assertEquals("", fresh.name);
		assertEquals(-1, fresh.id);

		EditTemplate edit = Robolectric.buildActivity(EditTemplate.class, request).setup().get();
		((EditText) edit.findViewById(R.id.nameEditText)).setText("Alarm");
		click(edit, R.id.saveBtn);
		// A cancelled result with no data is enough to make the list reload: ten rows, with
		// "Alarm" listed first.
		shadowOf(screen).receiveResult(request, Activity.RESULT_CANCELED, null);
		layout(list);
		assertEquals(10, list.getCount());
		assertEquals("Alarm", ((TextView) list.getChildAt(0).findViewById(R.id.titleTextView)).getText().toString());

		click(screen, R.id.backBtn);
		assertTrue(screen.isFinishing());
	}

	private EditTemplate edit;

	/**
	 * EditTemplate reads the template from the "Template" extra. The activity is kept in edit for
	 * shownKeys and menu.
	 */
	private EditTemplate start(Template template) {
		edit = Robolectric.buildActivity(EditTemplate.class, new Intent(app(), EditTemplate.class).putExtra("Template", template))
				.setup().get();
		return edit;
	}

	private List<String> shownKeys() {
		ListView list = edit.findViewById(R.id.templateList);
		layout(list);
		List<String> keys = new ArrayList<>();
		// Starts at 1 to skip the header row; each later child shows one field's key.
		for (int i = 1; i < list.getChildCount(); i++) {
			keys.add(((TextView) list.getChildAt(i).findViewById(R.id.nameTextView)).getText().toString());
		}
		return keys;
	}

	/** Taps a field row (the header is row 0) and returns its menu. */
	private Dialog menu(int field) {
		ListView list = edit.findViewById(R.id.templateList);
		layout(list);
		// Field n sits at list row n + 1. idle() lets the tap's menu dialog show before it is
		// fetched.
		shadowOf(list).performItemClick(field + 1);
		idle();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void editTemplateChangesNameIconAndFieldsThenSaves() {
		// Trace: the web site template's five fields are [site_name, A, B, url, notes]. Adding
		// "Born" makes it sixth, and moving it up puts it above notes. Moving field 0 down swaps
		// the first two, and renaming the new first field gives "Login". Removing field 2 leaves
		// Login, site_name, url, Born, notes.
		Template template = stored(app().getString(R.string.web_site));
		start(template);
		((EditText) edit.findViewById(R.id.nameEditText)).setText("Sites");

		edit.findViewById(R.id.iconBtn).performClick();
		Intent request = nextStarted(edit);
		assertEquals(IconPicker.class.getName(), request.getComponent().getClassName());
		// IconPicker returns a bare file name under "path"; the saved icon is "icons/ie.png", so
		// the folder is added on save.
		shadowOf(edit).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("path", "ie.png"));

		click(edit, R.id.addBtn);
		AlertDialog add = latestAlert();
		((EditText) add.findViewById(R.id.nameEditText)).setText("Born");
		// Spinner item 1 is the date type, saved as "Date".
		select((Spinner) add.findViewById(R.id.typeSpinner), 1);
		press(add, AlertDialog.BUTTON_POSITIVE);

		menu(5).findViewById(R.id.upBtn).performClick();
		menu(0).findViewById(R.id.downBtn).performClick();
		Dialog fieldMenu = menu(0);
		fieldMenu.findViewById(R.id.editBtn).performClick();
		idle();
		AlertDialog change = latestAlert();
		((EditText) change.findViewById(R.id.nameEditText)).setText("Login");
		press(change, AlertDialog.BUTTON_POSITIVE);

		menu(4).findViewById(R.id.editBtn).performClick();
		idle();
		AlertDialog born = latestAlert();
		assertEquals("Born", ((EditText) born.findViewById(R.id.nameEditText)).getText().toString());
		assertEquals(app().getString(R.string.date), ((Spinner) born.findViewById(R.id.typeSpinner)).getSelectedItem());
		press(born, AlertDialog.BUTTON_NEGATIVE);

		// The neutral button of a field's edit dialog removes that field, as the key list then
		// shows.
		menu(2).findViewById(R.id.editBtn).performClick();
		idle();
		press(latestAlert(), AlertDialog.BUTTON_NEUTRAL);
		assertEquals(List.of("Login", app().getString(R.string.site_name), app().getString(R.string.url), "Born",
				app().getString(R.string.notes)), shownKeys());

		click(edit, R.id.saveBtn);
		assertTrue(edit.isFinishing());
		Template saved = stored("Sites");
		// Saving keeps the template's id, so the stored template is updated rather than added.
		assertEquals(template.id, saved.id);
		assertEquals("icons/ie.png", saved.icon);
		assertEquals("Date", saved.fields.get(3).type);
		assertEquals("Login", saved.fields.get(0).key);
	}

	@Test
	public void editTemplateWarnsOnADuplicateNameAndDeletesAfterConfirmation() {
		start(stored(app().getString(R.string.web_site)));
		((EditText) edit.findViewById(R.id.nameEditText)).setText(app().getString(R.string.credit_card));
		click(edit, R.id.saveBtn);
		assertEquals(app().getString(R.string.template_exist, app().getString(R.string.credit_card)), message(latestAlert()));
		((EditText) edit.findViewById(R.id.nameEditText)).setText(app().getString(R.string.bank_account));
		click(edit, R.id.saveBtn);
		assertEquals(app().getString(R.string.template_exist, app().getString(R.string.bank_account)), message(latestAlert()));
		assertFalse(edit.isFinishing());

		click(edit, R.id.deleteBtn);
		AlertDialog confirm = latestAlert();
		assertEquals(app().getString(R.string.del_confirm_template), message(confirm));
		press(confirm, AlertDialog.BUTTON_POSITIVE);
		assertTrue(edit.isFinishing());
		assertNull(stored(app().getString(R.string.web_site)));
		// Nine defaults less the deleted one leaves eight.
		assertEquals(8, templates().size());
	}
}
