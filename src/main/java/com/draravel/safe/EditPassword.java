/*
 * Edits one Password received as the "Password" intent extra. fieldList is built with a title row,
 * a category spinner row and one row per entry, and listeners write edits straight back into that
 * object. A serialized copy taken at start lets isDirty decide whether leaving should offer to
 * save. Entry labels open a context dialog that deletes or moves the entry, and date rows use a
 * picker. Saving needs a non-blank title, stores through PasswordDAO on the writable database
 * opened in onCreate, and returns the updated object as the result.
 */
package com.draravel.safe;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.draravel.safe.Constants.CategoryColumns;
import com.draravel.safe.bean.Field;
import com.draravel.safe.bean.Password;
import com.draravel.safe.bean.PasswordEntry;
import com.draravel.safe.db.PasswordDAO;
import com.draravel.safe.db.SafeDBHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class EditPassword extends BaseActivity {

	/**
	 * Ids of the managed dialogs built in onCreateDialog and refreshed in onPrepareDialog.
	 */
	private static final int DIALOG_DATE = 0;

	private static final int DIALOG_ADD_FIELD = 1;

	private static final int DIALOG_EMPTY_TITLE = 2;

	private static final int DIALOG_MENU = 3;
	
	private static final int DIALOG_SAVE = 4;

	private static final int ICON_CODE = 0;

	private static final String PASSWORD_STATE = "password state";

	/**
	 * Separates year, month and day in date values written by the picker; onPrepareDialog splits
	 * on it before reopening the picker.
	 */
	private static final String SPLIT = "-";

	private Password password;

	private Spinner categorySpinner;

	private List<String> categories;

	/**
	 * Deep copy of the password as received. isDirty compares the edited object against it.
	 */
	private Password oldPassword;

	/**
	 * Entry whose row last opened the context menu or the date picker. The handlers of both
	 * dialogs act on it.
	 */
	private PasswordEntry dialogEntry;

	/**
	 * Date text box that the date picker fills in.
	 */
	private EditText currentEditText;

	private ImageButton imgBtn;

	private LinearLayout fieldList;

	private List<String> typeLabels;

	private List<String> typeValues;

	private SQLiteDatabase db;

	private EditText titleEditText;

	private LayoutInflater mInflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.edit_password);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		SafeDBHelper helper = new SafeDBHelper(this);
		db = helper.getWritableDatabase();

		// The edited object. Row listeners write into it directly, so it holds the form's current
		// state without reading the views back.
		password = (Password) getIntent().getSerializableExtra("Password");

		// The clone is taken before any edit, so later changes to password do not reach the copy.
		oldPassword = clonePassword(password);

		fieldList = (LinearLayout) findViewById(R.id.fieldList);

		refreshFildList();

		((Button) findViewById(R.id.addBtn))
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						showDialog(DIALOG_ADD_FIELD);
					}
				});

		((Button) findViewById(R.id.saveBtn))
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						doSave();
					}
				});

		((Button) findViewById(R.id.backBtn))
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						doExit();
					}
				});
	}

	/**
	 * Rebuilds every row from password. The title and category rows are always children 0 and 1,
	 * so entry rows start at index 2, which onRestoreInstanceState relies on.
	 */
	private void refreshFildList() {
		fieldList.removeAllViews();

		View title = mInflater.inflate(R.layout.edit_password_title,
				fieldList, false);
		prepareTitleView(title);
		fieldList.addView(title);

		View category = mInflater.inflate(R.layout.edit_password_category,
				fieldList, false);
		prepareCategoryView(category);
		fieldList.addView(category);

		for (PasswordEntry entry : password.entries) {
			attachEntryToUI(entry);
		}

		fieldList.invalidate();
	}

	/**
	 * Appends one row for the entry at the end of fieldList. Date entries get a text box plus a
	 * picker button; other types get a text box whose keyboard class matches the type.
	 */
	private void attachEntryToUI(final PasswordEntry entry) {
		String type = entry.field.type;
		if (Constants.DATE.equals(type)) {
			View view = mInflater.inflate(R.layout.edit_password_date,
					fieldList, false);
			final EditText editText = (EditText) view
					.findViewById(R.id.dateEditText);
			editText.setHint(Constants.LEGACY_DATE_FORMATTER.toPattern());
			TextView textView = (TextView) view
					.findViewById(R.id.titleTextView);
			textView.setText(entry.field.key + ":");
			textView.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					dialogEntry = entry;
					showDialog(DIALOG_MENU);
				}
			});

			// Date rows get no text watcher, so only a date chosen in the picker reaches
			// entry.value.
			editText.setText(entry.value);

			((ImageButton) view.findViewById(R.id.clockBtn))
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							currentEditText = editText;
							dialogEntry = entry;
							showDialog(DIALOG_DATE);
						}
					});

			fieldList.addView(view);
		} else {
			View view = mInflater.inflate(R.layout.edit_password_string,
					fieldList, false);
			final EditText editText = (EditText) view
					.findViewById(R.id.nameEditText);

			// The class bits replace the layout's class; its other flags stay.
			if (Constants.NUMBER.equals(type)) {
				editText.setInputType((editText.getInputType() & ~InputType.TYPE_MASK_CLASS)
						| InputType.TYPE_CLASS_NUMBER);
			} else if (Constants.PHONE.equals(type)) {
				editText.setInputType((editText.getInputType() & ~InputType.TYPE_MASK_CLASS)
						| InputType.TYPE_CLASS_PHONE);
			} else {
				editText.setInputType((editText.getInputType() & ~InputType.TYPE_MASK_CLASS)
						| InputType.TYPE_CLASS_TEXT);
			}

			TextView textView = (TextView) view
					.findViewById(R.id.titleTextView);
			textView.setText(entry.field.key + ":");
			textView.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					dialogEntry = entry;
					showDialog(DIALOG_MENU);
				}
			});

			editText.setText(entry.value);

			// Keeps entry.value in step with every edit, so doSave and isDirty see typed text.
			editText.addTextChangedListener(new TextWatcher() {

				public void afterTextChanged(Editable s) {
					entry.value = s.toString();
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}
			});

			fieldList.addView(view);
		}
	}

	/**
	 * Loads category names sorted by name. The spinner shows them with one extra empty item at the
	 * end that stands for no category.
	 */
	private void prepareCategoryView(View category) {
		categorySpinner = (Spinner) category
				.findViewById(R.id.categorySpinner);

		Cursor cursor = db.query(Constants.TABLE_CATEGORY, null, null, null,
				null, null, CategoryColumns.NAME);

		categories = new ArrayList<String>();
		if (cursor.moveToFirst()) {
			do {
				categories.add(cursor.getString(cursor
						.getColumnIndex(CategoryColumns.NAME)));
			} while (cursor.moveToNext());
		}

		cursor.close();

		if (categories.size() == 0) {
			categorySpinner.setPrompt(this.getText(R.string.no_catetory));
		}

		List<String> adapterCategories = new ArrayList<String>(categories);
		// The trailing empty item is the no-category choice. Its drop-down row is collapsed below,
		// so code can select it but the user cannot pick it from the list.
		adapterCategories.add("");

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item,
				adapterCategories.toArray(new String[adapterCategories.size()])) {
			/**
			 * Hide the last empty line which used to show prompt string
			 */
			@Override
			public View getDropDownView(int position, View convertView,
					ViewGroup parent) {
				View view;

				if ("".equals(getItem(position))) {
					view = new TextView(getContext());
					((TextView) view).setHeight(0);
					view.setVisibility(View.GONE);
				} else {
					view = super.getDropDownView(position, null, parent);
				}

				// Hide scrollbar because it appears sometimes unnecessarily,
				// this does not prevent scrolling.
				parent.setVerticalScrollBarEnabled(false);
				return view;
			}
		};

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		categorySpinner.setAdapter(adapter);

		// A stored category that is no longer listed matches nothing, so the spinner stays on the
		// last empty line, which keeps the password's category unchanged.
		if (password.category != null && password.category.length() > 0) {
			categorySpinner.setSelection(categorySpinner.getCount() - 1);
			for (int i = 0; i < categories.size(); i++) {
				if (password.category.equals(categories.get(i))) {
					categorySpinner.setSelection(i);
					break;
				}
			}
		} else {
			/*
			 * Select the last empty line, which mean not any category is
			 * selected.
			 */
			categorySpinner.setSelection(categorySpinner.getCount() - 1);
		}

		categorySpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					// Only non-empty text is copied, so selecting the empty item never clears
					// password.category. A set category can be changed here but not removed.
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						String value = ((TextView) view).getText().toString();
						if (value.length() > 0) {
							password.category = value;
						}
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
	}

	/**
	 * Prepare password title area
	 * 
	 * @param title
	 */
	private void prepareTitleView(View title) {
		titleEditText = (EditText) title.findViewById(R.id.nameEditText);
		titleEditText.setText(password.title);
		// Title edits flow straight into password.title, which doSave and doExit test for blank.
		titleEditText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				password.title = s.toString();
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		imgBtn = (ImageButton) title.findViewById(R.id.iconBtn);
		imgBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(EditPassword.this, IconPicker.class);
				// The chosen file name comes back in onActivityResult under FILE_PATH.
				startActivityForResult(intent, ICON_CODE);
			}
		});

		refreshIcon();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A successful pick stores ICON_BASE + "/" + name as the icon and redraws the button. A
		// cancelled pick, or one without a name, leaves the icon as it was.
		if (resultCode == RESULT_OK) {
			String fileName = data.getStringExtra(Constants.FILE_PATH);

			if (fileName != null) {
				password.icon = Constants.ICON_BASE + "/" + fileName;
				refreshIcon();
			}

		}

	}

	/**
	 * Loads the icon from the app's assets. A missing file only logs a warning and leaves the
	 * button's current image.
	 */
	private void refreshIcon() {
		try {
			InputStream is = getAssets().open(password.icon);
			BitmapDrawable draw = new BitmapDrawable(is);
			is.close();
			imgBtn.setImageDrawable(draw);
		} catch (IOException e) {
			Log.w(Constants.TAG, "Can not find icon resource from path: "
					+ password.icon);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Runs once per id. showDialog then reuses the dialog, and onPrepareDialog updates it
		// before each showing.
		switch (id) {
		case DIALOG_DATE:
			// The picker opens on today's date. onPrepareDialog moves it to the row's date when
			// that text parses.
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			return new DatePickerDialog(EditPassword.this, mDateSetListener,
					year, month, day);

		case DIALOG_ADD_FIELD:
			final View textEntryView = LayoutInflater.from(this).inflate(
					R.layout.edit_template_field, null);
			final Spinner typeSpinner = (Spinner) textEntryView
					.findViewById(R.id.typeSpinner);

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, getTypeLabels());
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			typeSpinner.setAdapter(adapter);
			typeSpinner.setSelection(0);

			return new AlertDialog.Builder(EditPassword.this)
					.setTitle(R.string.add_password_field)
					.setMessage(R.string.add_password_field_msg)
					.setView(textEntryView)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									Field field = new Field();
									EditText editText = (EditText) textEntryView
											.findViewById(R.id.nameEditText);
									// The key is taken as typed, even when empty. The new entry
									// starts with an empty value, and its row is appended without
									// rebuilding the list.
									field.key = editText.getText().toString();

									// Turns the localized label back into the stored type name by
									// its position.
									field.type = displayToType((String) typeSpinner
											.getSelectedItem());

									PasswordEntry entry = new PasswordEntry(
											field, "");
									password.entries.add(entry);
									attachEntryToUI(entry);
								}
							})
					.setNegativeButton(R.string.cancel,
							null).create();
		case DIALOG_EMPTY_TITLE:
			return new AlertDialog.Builder(EditPassword.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.warning)
					.setMessage(R.string.title_no_empty)
					.setPositiveButton(R.string.ok, null).create();

		case DIALOG_MENU:
			View pupupView = LayoutInflater.from(this).inflate(
					R.layout.password_field_context, null);
			
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(pupupView);
			dialog.getWindow().setBackgroundDrawableResource(
					android.R.color.transparent);
			// Looks up the platform's title divider id at run time. Where the platform has no such
			// id (0) or the dialog has no such view, nothing is hidden.
			int resourceId = Resources.getSystem().getIdentifier("titleDivider",
					"id", "android");
			if (resourceId != 0) {
				View divider = dialog.getWindow().findViewById(resourceId);

				if (divider != null) {
					divider.setVisibility(View.GONE);
				}
			}

			((Button)pupupView.findViewById(R.id.deleteBtn)).setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					// Removes the entry by equals, then rebuilds every row so the views match the
					// list again.
					password.entries.remove(dialogEntry);
					refreshFildList();
					dialog.dismiss();
				}
			});
			
			((Button)pupupView.findViewById(R.id.upBtn)).setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					// Swaps the entry with the one before it; the first entry stays put. The
					// dialog stays open, so the entry can be moved again.
					int index = password.entries.indexOf(dialogEntry);
					if (index == 0)
						return;
					
					PasswordEntry temp = password.entries.get(index - 1);
					password.entries.set(index, temp);
					password.entries.set(index - 1, dialogEntry);
					refreshFildList();
				}
			});
						
			((Button)pupupView.findViewById(R.id.downBtn)).setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					int index = password.entries.indexOf(dialogEntry);
					// Swaps the entry with the one after it; the last entry stays put.
					if (index == password.entries.size() - 1)
						return;
					
					PasswordEntry temp = password.entries.get(index + 1);
					password.entries.set(index, temp);
					password.entries.set(index + 1, dialogEntry);
					refreshFildList();
				}
			});
						
			return dialog;
		case DIALOG_SAVE:
			return new AlertDialog.Builder(this)
			.setTitle(R.string.save)
			.setMessage(R.string.save_file)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				
				// Yes goes through doSave, which still rejects a blank title. No closes without
				// saving.
				public void onClick(DialogInterface dialog, int which) {
					doSave();
					
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					EditPassword.this.finish();
					
				}
			}).create();
		}

		return null;
	}

	/**
	 * A blank or whitespace-only title shows a warning and keeps the screen open. Otherwise the
	 * password is saved and put back on the starting intent, which is returned as the RESULT_OK
	 * data.
	 */
	private void doSave() {
		if (password.title == null || password.title.trim().length() == 0) {
			showDialog(DIALOG_EMPTY_TITLE);
		} else {
			PasswordDAO dao = new PasswordDAO(db);
			dao.savePassword(password);
			getIntent().putExtra("Password", password);
			setResult(RESULT_OK, getIntent());
			finish();
		}
	}
	
	/**
	 * A blank title exits without asking, dropping any edits. Otherwise the save prompt appears
	 * only when isDirty finds a change.
	 */
	private void doExit() {
		if (password.title == null || password.title.trim().length() == 0) {
			finish();
		} else {
			if (isDirty()) {
				showDialog(DIALOG_SAVE);
			} else {
				finish();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back runs the same unsaved-changes check as the back button and is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			doExit();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_DATE:
			// A date row's button sets dialogEntry and currentEditText before showing this dialog;
			// without an entry the dialog is closed.
			if (dialogEntry != null && dialogEntry.field != null) {
				if (Constants.DATE.equals(dialogEntry.field.type)) {
					String current = currentEditText.getText().toString();
					// Any other text, e.g. "7/3/2012", leaves the picker on its current date.
					if (current.length() > 0) {
						// Text such as 2012-3-7 splits into 2012, 3 and 7. The month becomes 2
						// because DatePicker months start at 0.
						String[] dates = current.split(SPLIT);

						try {
							((DatePickerDialog) dialog).updateDate(
									Integer.parseInt(dates[0]),
									Integer.parseInt(dates[1]) - 1,
									Integer.parseInt(dates[2]));
						} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
							// keep the picker's date
						}
					}
				}
			} else {
				dialog.dismiss();
			}

			break;
		// The header shows the entry's key and current value, e.g. PIN : 1234. It is refreshed
		// before each showing because one dialog serves every entry.
		case DIALOG_MENU:
			if (dialogEntry != null && dialogEntry.field != null) {
				TextView titleTextView = (TextView) dialog.findViewById(R.id.titleTextView);
				titleTextView.setText(dialogEntry.field.key + " : " + dialogEntry.value);
			} else {
				dialog.dismiss();
			}
			
			break;
		}
	}

	/**
	 * Replaces password with the saved copy. oldPassword is still the intent copy from onCreate,
	 * so isDirty compares the restored edits against it.
	 */
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		password = (Password) savedInstanceState
				.getSerializable(PASSWORD_STATE);
		// The rows were built for the intent copy; rebuild them so that they edit the restored
		// entries.
		refreshFildList();
		titleEditText.setText(password.title);

		if (password.category != null && password.category.length() > 0) {
			for (int i = 0; i < categories.size(); i++) {
				if (password.category.equals(categories.get(i))) {
					categorySpinner.setSelection(i);
					break;
				}
			}
		} else {
			categorySpinner.setSelection(categorySpinner.getCount() - 1);
		}

		// Children 0 and 1 are the title and category rows, so this counts the entry rows.
		int size = fieldList.getChildCount() - 2;
		for (int i = 0; i < size; i++) {
			PasswordEntry entry = password.entries.get(i);
			View view = fieldList.getChildAt(i + 2);

			String type = entry.field.type;

			// Only STRING and DATE rows are refilled here; NUMBER and PHONE rows already show the
			// restored value from the rebuild.
			if (Constants.STRING.equals(type)) {
				EditText editText = (EditText) view
						.findViewById(R.id.nameEditText);
				editText.setText(entry.value);
			} else if (Constants.DATE.equals(type)) {
				EditText editText = (EditText) view
						.findViewById(R.id.dateEditText);
				editText.setText(entry.value);
			}
		}

		if (password.entries.size() > size) {
			for (int i = size; i < password.entries.size(); i++) {
				attachEntryToUI(password.entries.get(i));
			}
		}
	}

	/**
	 * 
	 * Call back when date is set
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// Writes the date without zero padding: year 2012, monthOfYear 2 and day 7 give
			// 2012-3-7. It goes into both the text box and the entry, since date rows have no text
			// watcher.
			if (currentEditText != null) {
				String value = year + SPLIT + (monthOfYear + 1) + SPLIT
						+ dayOfMonth;
				currentEditText.setText(value);
				dialogEntry.value = value;
			}
		}
	};

	/**
	 * Only the password is stored; onRestoreInstanceState reads it back.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(PASSWORD_STATE, password);
	}

	/**
	 * Labels and values share one order, so a label's index in this list picks its type name in
	 * getTypeValues.
	 */
	private List<String> getTypeLabels() {
		if (typeLabels == null) {
			typeLabels = Arrays.asList(getString(R.string.string),
					getString(R.string.date), getString(R.string.number),
					getString(R.string.phone));
		}

		return typeLabels;
	}

	private List<String> getTypeValues() {
		if (typeValues == null) {
			typeValues = Arrays.asList(Constants.STRING, Constants.DATE,
					Constants.NUMBER, Constants.PHONE);
		}

		return typeValues;
	}

	/**
	 * A label not in the list (index -1) falls back to STRING.
	 */
	private String displayToType(String label) {
		int index = getTypeLabels().indexOf(label);
		if (index == -1) {
			return Constants.STRING;
		} else {
			return getTypeValues().get(index);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Closes the database that onCreate opened and doSave writes through.
		if (db != null) {
			db.close();
		}
	}
	
	/**
	 * Deep copy through Java serialization, so the copy shares no entries with the source. Any
	 * failure returns null, and isDirty then reports no change.
	 */
	private Password clonePassword(Password source) {
		Password target = null;
		
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ObjectOutputStream os = new ObjectOutputStream(out);
			os.writeObject(source);
			
			ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
			ObjectInputStream is = new ObjectInputStream(in);
			target = (Password) is.readObject();
		} catch (Throwable t) {
			
		}
		
		return target;
	}
	
	/**
	 * Reports a change when category, icon or title differ, when the entry count differs, or when
	 * an entry at the same position differs in its stored field form or its value. Reordering
	 * entries therefore counts as a change.
	 */
	private boolean isDirty() {
		if (oldPassword == null || password == null) {
			return false;
		}
		
		if (stringDismatch(oldPassword.category, password.category) 
				|| stringDismatch(oldPassword.icon, password.icon)
				|| stringDismatch(oldPassword.title, password.title)) {
			return true;
		}
		
		int size = password.entries.size();
		
		if (oldPassword.entries.size() != size) {
			return true;
		}
		
		for (int i = 0; i < size; i ++) {
			PasswordEntry e1 = oldPassword.entries.get(i);
			PasswordEntry e2 = password.entries.get(i);
			
			if (stringDismatch(e1.field.toStore(), e2.field.toStore()) 
					|| stringDismatch(e1.value, e2.value)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Null-aware inequality: two nulls or equal strings match, and exactly one null does not.
	 */
	private boolean stringDismatch(String s1, String s2) {
		if (s1 == s2) {
			return false;
		}
		
		if (s1 == null || s2 == null) {
			return true;
		}
		
		return !s1.equals(s2);
	}
}
