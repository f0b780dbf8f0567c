/*
 * Lists category rows sorted by name and lets the user add, rename and delete them through
 * dialogs. Renaming and deleting also rewrite the category column of password rows that held the
 * old name. currentCategory, read from the tapped row, ties the edit and delete dialogs together.
 * After each write the adapter gets a fresh cursor and modified is set, which finish reports as
 * RESULT_OK.
 */
package com.draravel.safe;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.draravel.safe.Constants.CategoryColumns;
import com.draravel.safe.Constants.PasswordColumns;
import com.draravel.safe.db.SafeDBHelper;

public class ManageCategory extends BaseActivity {

	private static final int DIALOG_ADD = 0;
	private static final int DIALOG_DUPLICATE = 1;
	private static final int DIALOG_EDIT = 2;
	private static final int DIALOG_DELETE = 3;

	private SQLiteDatabase db;
	private ResourceCursorAdapter adapter;

	private EditText nameText;
	/**
	 * Set by any add, rename or delete; finish turns it into the result code.
	 */
	private boolean modified = false;

	/**
	 * Name of the tapped category; used as the key in the update and delete where clauses.
	 */
	private String currentCategory = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_category);

		db = new SafeDBHelper(this).getWritableDatabase();

		ListView list = (ListView) findViewById(R.id.categoryList);

		Cursor cursor = createCursor();

		adapter = new ResourceCursorAdapter(this, R.layout.item_nospan, cursor) {
			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				ImageView icon = (ImageView) view.findViewById(R.id.icon);
				icon.setImageResource(R.drawable.category);
				String name = cursor.getString(cursor.getColumnIndex(CategoryColumns.NAME));

				TextView text = (TextView) view.findViewById(R.id.titleTextView);
				text.setText(name);
			}
		};
		list.setAdapter(adapter);

		list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TextView text = (TextView) view.findViewById(R.id.titleTextView);
				// Takes the name from the row's text, which bindView filled from the NAME column.
				currentCategory = text.getText().toString();
				showDialog(DIALOG_EDIT);
			}
		});

		Button addBtn = (Button) findViewById(R.id.addBtn);
		addBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(DIALOG_ADD);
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

	@Override
	public void finish() {
		// Every exit through finish, including the Back button, carries the result, so the caller
		// knows whether categories changed.
		setResult(modified ? RESULT_OK : RESULT_CANCELED);
		super.finish();
	}

	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
		case DIALOG_ADD: {
			final View textEntryView = LayoutInflater.from(ManageCategory.this).inflate(R.layout.alert_dialog_text_entry, null);
			return new AlertDialog.Builder(ManageCategory.this).setTitle(R.string.add_new_category).setMessage(R.string.add_new_category_msg).setView(textEntryView)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String name = ((EditText) textEntryView.findViewById(R.id.nameEditText)).getText().toString();

							// An empty name is ignored without a message. A name already present
							// opens the duplicate warning, and the finally block still closes the
							// cursor on that return.
							if (name.length() > 0) {
								Cursor cursor = db.query(Constants.TABLE_CATEGORY, null, "name=?", new String[] { name }, null, null, null);
								try {
									if (cursor.getCount() > 0) {
										showDialog(DIALOG_DUPLICATE);
										return;
									}

									ContentValues values = new ContentValues();
									values.put(CategoryColumns.NAME, name);

									db.insert(Constants.TABLE_CATEGORY, CategoryColumns.ID, values);
									// changeCursor closes the old cursor and shows the table
									// again, with the new row in sorted place.
									adapter.changeCursor(createCursor());
									modified = true;
								} finally {
									cursor.close();
								}
							}
						}
					}).setNegativeButton(R.string.cancel, null).create();
		}
		case DIALOG_DUPLICATE: {
			return new AlertDialog.Builder(ManageCategory.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.warning).setMessage(R.string.category_exist)
					.setPositiveButton(R.string.ok, null).create();
		}
		case DIALOG_EDIT: {
			final View textEntryView = LayoutInflater.from(ManageCategory.this).inflate(R.layout.alert_dialog_text_entry, null);
			// Kept in a field because the dialog is built only once; onPrepareDialog puts the
			// latest tapped name into it.
			nameText = (EditText) textEntryView.findViewById(R.id.nameEditText);
			nameText.setText(currentCategory);

			return new AlertDialog.Builder(ManageCategory.this).setTitle(R.string.modify_category).setMessage(R.string.add_new_category_msg).setView(textEntryView)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String name = nameText.getText().toString();
							if (name.length() > 0) {
								// Any existing row with the new name blocks the rename. That
								// includes the unchanged name: renaming "Work" to "Work" shows the
								// duplicate warning.
								Cursor cursor = db.query(Constants.TABLE_CATEGORY, null, "name=?", new String[] { name }, null, null, null);

								if (cursor.getCount() > 0) {
									showDialog(DIALOG_DUPLICATE);
								} else {
									ContentValues values = new ContentValues();
									values.put(CategoryColumns.NAME, name);
									// Renames the category row first, then moves password rows
									// from the old name to the new one.
									db.update(Constants.TABLE_CATEGORY, values, "name=?", new String[] { currentCategory });

									values.clear();
									values.put(PasswordColumns.CATEGORY, name);
									db.update(Constants.TABLE_PASSWORD, values, "category=?", new String[] { currentCategory });
									adapter.changeCursor(createCursor());
									modified = true;
								}
								cursor.close();
							}
						}
					}).setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Hands over to the delete confirmation, which reads the same
							// currentCategory.
							showDialog(DIALOG_DELETE);
							dialog.dismiss();
						}
					}).setNegativeButton(R.string.cancel, null).create();
		}
		case DIALOG_DELETE:
			// The message is filled in with the category name by onPrepareDialog each time.
			return new AlertDialog.Builder(ManageCategory.this).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.double_confirm).setMessage("")
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Removes the category, and password rows that used it are kept but
							// given an empty category.
							db.delete(Constants.TABLE_CATEGORY, "name=?", new String[] { currentCategory });
							ContentValues values = new ContentValues();
							values.put(PasswordColumns.CATEGORY, "");
							db.update(Constants.TABLE_PASSWORD, values, "category=?", new String[] { currentCategory });

							adapter.changeCursor(createCursor());
							modified = true;
						}
					}).setNegativeButton(R.string.cancel, null).create();
		}

		// Ids not handled here produce no dialog.
		return null;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_EDIT:
			// Refreshes the edit box on each showing so it holds the row tapped last.
			if (nameText != null && currentCategory != null)
				nameText.setText(currentCategory);
			break;
		case DIALOG_DELETE:
			((AlertDialog) dialog).setMessage(getString(R.string.del_confirm_category, currentCategory));
		}
	}

	/**
	 * All categories ordered by NAME; every write hands the adapter a new cursor from here.
	 */
	protected Cursor createCursor() {
		return db.query(Constants.TABLE_CATEGORY, null, null, null, null, null, CategoryColumns.NAME);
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
