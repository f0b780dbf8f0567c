/*
 * Lets the user edit a Template received under the intent extra "Template". The user can rename
 * it, pick an icon through IconPicker, and add, edit, delete and reorder its fields, then save it
 * or delete it through TemplateDAO. The field list adapter is given template.fields, and each
 * dialog changes the template or the adapter's items and then calls notifyDataSetChanged.
 * currentField is set by a list tap and shared by the menu, edit and delete paths. onPrepareDialog
 * refreshes the cached dialogs from it before each showing. Types are stored as Constants values
 * and shown as localized labels, mapped by index between two parallel lists.
 */
package com.draravel.safe;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.draravel.safe.Constants.TemplateColumns;
import com.draravel.safe.bean.Field;
import com.draravel.safe.bean.Template;
import com.draravel.safe.core.POJOListAdapter;
import com.draravel.safe.db.SafeDBHelper;
import com.draravel.safe.db.TemplateDAO;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class EditTemplate extends BaseActivity {

	/**
	 * Request code for IconPicker; onActivityResult does not compare it, so any OK result carrying
	 * a path is taken as the new icon.
	 */
	private static final int ICON_CODE = 0;

	/**
	 * Ids for showDialog. Each dialog is built once in onCreateDialog and refreshed in
	 * onPrepareDialog; add and edit share the same inflated layout.
	 */
	private static final int DIALOG_ADD_FIELD = 0;
	private static final int DIALOG_DUPLICATE = 1;
	private static final int DIALOG_EDIT_FIELD = 2;
	private static final int DIALOG_MENU = 3;
	private static final int DIALOG_DELETE = 4;

	private SQLiteDatabase db;
	private Template template;
	/**
	 * Field last tapped in the list; the menu, edit and delete handlers act on it, and deleting it
	 * resets it to null.
	 */
	private Field currentField;
	private POJOListAdapter<Field> adapter;

	/**
	 * Parallel lists built lazily: a label and its stored type value sit at the same index.
	 */
	private List<String> typeLabels;
	private List<String> typeValues;

	private LayoutInflater mInflater;

	/**
	 * The icon button of this screen. refreshIcon always draws into this button.
	 */
	private ImageButton btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the soft keyboard hidden when the window gets focus, even though the name box is
		// editable.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.template);

		db = new SafeDBHelper(this).getWritableDatabase();
		// The caller must supply a Template under this key; without it template is null and the
		// next use of it throws.
		template = (Template) getIntent().getSerializableExtra("Template");

		EditText text = (EditText) findViewById(R.id.nameEditText);
		text.setText(template.name);
		text.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit is written straight into template.name, so Save and the duplicate
				// check always see the current text; nothing is stored until Save.
				template.name = s.toString();
			}
		});

		btn = (ImageButton) findViewById(R.id.iconBtn);
		// Draws the template's current icon before any picker result arrives.
		refreshIcon();
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(EditTemplate.this, IconPicker.class);
				// The picker's answer comes back through onActivityResult.
				startActivityForResult(intent, ICON_CODE);
			}
		});

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ListView listView = (ListView) findViewById(R.id.templateList);

		// Header row reuses the field row layout with bold column titles, so it lines up with the
		// rows below.
		View header = mInflater.inflate(R.layout.template_field, null, false);
		TextView nameTextView = (TextView) header.findViewById(R.id.nameTextView);
		nameTextView.setTypeface(Typeface.DEFAULT_BOLD);
		nameTextView.setText(getText(R.string.field_name));
		TextView typeTextView = (TextView) header.findViewById(R.id.typeTextView);
		typeTextView.setTypeface(Typeface.DEFAULT_BOLD);
		typeTextView.setText(getText(R.string.field_type));

		listView.addHeaderView(header);

		adapter = new POJOListAdapter<Field>(this, R.layout.template_field) {

			@Override
			protected void bindView(View view, Context context, Field object) {
				TextView nameTextView = (TextView) view.findViewById(R.id.nameTextView);
				nameTextView.setText(object.key);
				TextView typeTextViw = (TextView) view.findViewById(R.id.typeTextView);
				// Stored type values are shown through their label; an unknown value shows the
				// string label.
				typeTextViw.setText(typeToDisplay(object.type));
			}
		};
		// The list shows template.fields, so additions and removals on the template show up after
		// notifyDataSetChanged.
		adapter.setInput(template.fields);

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the header. getItemAtPosition accounts for it, so later positions
				// map onto fields.
				if (position == 0)
					return;

				currentField = (Field) parent.getItemAtPosition(position);
				showDialog(DIALOG_MENU);
			}
		});

		Button addBtn = (Button) findViewById(R.id.addBtn);
		addBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(DIALOG_ADD_FIELD);
			}
		});

		Button saveBtn = (Button) findViewById(R.id.saveBtn);
		saveBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A template name must be unique. If a row with this name exists and has another
				// id, the duplicate warning is shown and nothing is saved. For example, editing id
				// 3 named "Bank" while id 5 is also "Bank" stops here. If the only match is id 3
				// itself, the save goes ahead. Only the first matching row is checked.
				Cursor cursor = db.query(Constants.TABLE_TEMPLATE, null, "name=?", new String[] { template.name }, null, null, null);
				try {
					if (cursor.moveToFirst()) {
						int id = cursor.getInt(cursor.getColumnIndex(TemplateColumns.ID));
						if (id != template.id) {
							showDialog(DIALOG_DUPLICATE);
							return;
						}
					}

					TemplateDAO dao = new TemplateDAO(db);
					dao.saveTemplate(template);
				} finally {
					// Runs on the early return too, so the cursor is closed whether or not the
					// save happened.
					cursor.close();
				}
				// Reached only after a save; the duplicate path returns before it and leaves the
				// screen open.
				finish();
			}
		});

		Button deleteBtn = (Button) findViewById(R.id.deleteBtn);
		deleteBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(DIALOG_DELETE);
			}
		});

		Button backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Opens template.icon as an asset path, decodes it into a drawable and sets it on btn. On
	 * IOException only a warning is logged and the button keeps its previous image.
	 */
	private void refreshIcon() {
		try {
			InputStream is = getAssets().open(template.icon);
			BitmapDrawable drawable = new BitmapDrawable(is);
			is.close();
			btn.setImageDrawable(drawable);
		} catch (IOException e) {
			Log.w(Constants.TAG, "Can not find icon resource from path: " + template.icon);
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// Both dialogs fill the type spinner from getTypeLabels and start on index 0;
		// onPrepareDialog moves the edit dialog to the field's current type.
		if (id == DIALOG_ADD_FIELD || id == DIALOG_EDIT_FIELD) {
			final View textEntryView = LayoutInflater.from(EditTemplate.this).inflate(R.layout.edit_template_field, null);

			final Spinner typeSpinner = (Spinner) textEntryView.findViewById(R.id.typeSpinner);

			ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getTypeLabels());
			spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			typeSpinner.setAdapter(spinnerAdapter);
			typeSpinner.setSelection(0);

			if (id == DIALOG_ADD_FIELD) {
				return new AlertDialog.Builder(EditTemplate.this).setTitle(R.string.add_template_field).setMessage(R.string.add_password_field_msg).setView(textEntryView)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Builds the field from the name box and the chosen label mapped
								// back to a type value. An empty name is added as is; no check is
								// made for repeated keys.
								Field field = new Field();
								field.key = ((EditText) textEntryView.findViewById(R.id.nameEditText)).getText().toString();
								field.type = displayToType((String) typeSpinner.getSelectedItem());
								template.addField(field);
								adapter.notifyDataSetChanged();
							}
						}).setNegativeButton(R.string.cancel, null).create();
			}

			// Edits currentField in place, so the change shows in the list without re-adding the
			// field.
			return new AlertDialog.Builder(EditTemplate.this).setTitle(R.string.edit_template_field).setMessage(R.string.add_password_field_msg).setView(textEntryView)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							EditText nameEdit = (EditText) textEntryView.findViewById(R.id.nameEditText);

							currentField.key = nameEdit.getText().toString();
							currentField.type = displayToType((String) typeSpinner.getSelectedItem());
							adapter.notifyDataSetChanged();
						}
					}).setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Clearing currentField makes onPrepareDialog dismiss the edit or menu
							// dialog if it is shown again before another row is tapped.
							template.removeField(currentField);
							currentField = null;
							adapter.notifyDataSetChanged();
							dialog.dismiss();
						}
					}).setNegativeButton(R.string.cancel, null).create();
		}

		switch (id) {
		case DIALOG_MENU:
			// A plain Dialog with the field's actions: edit, move up and move down. Its title is
			// set in onPrepareDialog.
			final View view = LayoutInflater.from(this).inflate(R.layout.template_field_context, null);
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(view);
			dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

			// hide the dialog title divider line
			int dividerId = Resources.getSystem().getIdentifier("titleDivider", "id", "android");
			// getIdentifier returns 0 when the system has no such id, so the lookup is skipped
			// there.
			if (dividerId != 0) {
				View divider = dialog.getWindow().findViewById(dividerId);
				if (divider != null)
					divider.setVisibility(View.GONE);
			}

			Button editBtn = (Button) view.findViewById(R.id.editBtn);
			editBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the edit dialog for the same currentField, then closes this menu.
					showDialog(DIALOG_EDIT_FIELD);
					dialog.dismiss();
				}
			});

			Button upBtn = (Button) view.findViewById(R.id.upBtn);
			upBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Swaps currentField with the entry before it. For example, [A, B, C] with C
					// at index 2 becomes [A, C, B]. The menu stays open, so repeated taps keep
					// moving the field. The first entry does not move.
					int index = adapter.getItems().indexOf(currentField);
					if (index == 0)
						return;
					Field previous = adapter.getItems().get(index - 1);
					adapter.getItems().set(index, previous);
					adapter.getItems().set(index - 1, currentField);
					adapter.notifyDataSetChanged();
				}
			});

			Button downBtn = (Button) view.findViewById(R.id.downBtn);
			downBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Mirrors the up button: swaps with the next entry. The last entry, index size
					// - 1, stays put.
					int index = adapter.getItems().indexOf(currentField);
					if (index == adapter.getItems().size() - 1)
						return;
					Field next = adapter.getItems().get(index + 1);
					adapter.getItems().set(index, next);
					adapter.getItems().set(index + 1, currentField);
					adapter.notifyDataSetChanged();
				}
			});

			return dialog;
		case DIALOG_DUPLICATE:
			// onPrepareDialog sets the message again from template.name on each showing.
			return new AlertDialog.Builder(EditTemplate.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.warning)
					.setMessage(getString(R.string.template_exist, template.name)).setPositiveButton(R.string.ok, null).create();

		case DIALOG_DELETE:
			// After confirmation, deletes the whole template through the DAO and leaves the screen
			// without saving edits.
			return new AlertDialog.Builder(EditTemplate.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.del_confirm).setMessage(R.string.del_confirm_template)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							TemplateDAO dao = new TemplateDAO(db);
							dao.deleteTemplate(template);
							finish();
						}
					}).setNegativeButton(R.string.no, null).create();
		}

		// Ids not handled here go to the base implementation.
		return super.onCreateDialog(id);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result with a non-null FILE_PATH changes the icon; a cancelled picker leaves
		// it as it was.
		if (resultCode == RESULT_OK) {
			String path = data.getStringExtra(Constants.FILE_PATH);
			if (path != null) {
				// The picker returns a bare file name, so the asset folder is prefixed. For
				// example, "key.png" becomes ICON_BASE + "/key.png".
				template.icon = Constants.ICON_BASE + "/" + path;
				refreshIcon();
			}
		}
	}

	/**
	 * Runs before every showing of a cached dialog, so the dialog contents follow the current
	 * state rather than the state when the dialog was built.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_ADD_FIELD:
			EditText nameEdit = (EditText) dialog.findViewById(R.id.nameEditText);
			if (nameEdit != null) {
				// Clears the name left over from the last field added.
				nameEdit.setText(null);
			}
			break;
		case DIALOG_EDIT_FIELD:
			// No field is selected, for example after a delete, so the dialog is closed straight
			// away.
			if (currentField == null) {
				dialog.dismiss();
				break;
			}

			nameEdit = (EditText) dialog.findViewById(R.id.nameEditText);
			if (nameEdit != null) {
				nameEdit.setText(currentField.key);
			}

			Spinner typeSpinner = (Spinner) dialog.findViewById(R.id.typeSpinner);
			if (typeSpinner != null) {
				// Selects the spinner row whose label matches the field's type. If no label
				// matches, the previous selection stays.
				for (int i = 0; i < typeSpinner.getAdapter().getCount(); i++) {
					// The spinner shows display labels, so the stored type value is turned into its
					// label before comparing.
					if (typeToDisplay(currentField.type).equals(typeSpinner.getAdapter().getItem(i))) {
						typeSpinner.setSelection(i);
						break;
					}
				}
			}
			break;
		case DIALOG_MENU:
			if (currentField == null) {
				dialog.dismiss();
				break;
			}

			// Shows the tapped field's key as the menu title.
			TextView titleTextView = (TextView) dialog.findViewById(R.id.titleTextView);
			if (titleTextView != null) {
				titleTextView.setText(currentField.key);
			}
			break;
		case DIALOG_DUPLICATE:
			((AlertDialog) dialog).setMessage(getString(R.string.template_exist, template.name));
		}
	}

	private List<String> getTypeLabels() {
		if (typeLabels == null) {
			// Order must match getTypeValues index by index; for example, the date label at index
			// 1 pairs with Constants.DATE.
			typeLabels = Arrays.asList(getString(R.string.string), getString(R.string.date), getString(R.string.number), getString(R.string.phone));
		}
		return typeLabels;
	}

	private List<String> getTypeValues() {
		if (typeValues == null) {
			typeValues = Arrays.asList(Constants.STRING, Constants.DATE, Constants.NUMBER, Constants.PHONE);
		}
		return typeValues;
	}

	private String typeToDisplay(String type) {
		// Finds the label at the type's index. For example, Constants.NUMBER at index 2 gives the
		// number label. An unknown type gives the string label.
		int index = getTypeValues().indexOf(type);
		if (index == -1) {
			return getString(R.string.string);
		}
		return getTypeLabels().get(index);
	}

	private String displayToType(String display) {
		// Reverse of typeToDisplay; a label not in the list maps to Constants.STRING.
		int index = getTypeLabels().indexOf(display);
		if (index == -1) {
			return Constants.STRING;
		}
		return getTypeValues().get(index);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the database opened in onCreate.
		if (db != null) {
			db.close();
		}
	}
}
