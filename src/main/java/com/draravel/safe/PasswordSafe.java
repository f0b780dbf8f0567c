/*
 * Runs the main screen of a password store. It loads categories and entries from SQLite, groups
 * the entries under their category in an expandable list, and narrows that list to titles matching
 * the search box. Buttons and a settings list open dialogs or other activities; their results come
 * back through onActivityResult, keyed by request code. Imports run on a plain thread and report
 * back through the handler as MESSAGE_ERRORS, while exports run on an AsyncTask. The database
 * opened in onCreate is shared with this background work: a reference is acquired before each job
 * starts and released when it ends.
 */
package com.draravel.safe;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.provider.DocumentFile;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.draravel.safe.Constants.CategoryColumns;
import com.draravel.safe.Constants.TemplateColumns;
import com.draravel.safe.bean.Category;
import com.draravel.safe.bean.Password;
import com.draravel.safe.core.GrantAccessDialog;
import com.draravel.safe.core.IOUtils;
import com.draravel.safe.core.POJOExpandableListAdapter;
import com.draravel.safe.core.POJOListAdapter;
import com.draravel.safe.core.StaticHandler;
import com.draravel.safe.core.StringUtils;
import com.draravel.safe.core.TreeDocumentHandler;
import com.draravel.safe.db.BackupHelper;
import com.draravel.safe.db.PasswordCSVDAO;
import com.draravel.safe.db.PasswordDAO;
import com.draravel.safe.db.SafeDBHelper;
import com.draravel.safe.db.TemplateDAO;
import com.draravel.safe.security.AESUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Handler messages arrive in handleMessage on the UI thread. As a TreeDocumentHandler, other code
 * can ask this activity to request access to a storage tree; sendGrantPermission then routes that
 * request through the same handler.
 */
public class PasswordSafe extends BaseActivity implements StaticHandler.MessageHandler, TreeDocumentHandler {

	/**
	 * Sent by each import thread when it finishes, whether or not errors were collected.
	 */
	private static final int MESSAGE_ERRORS = 1;

	/**
	 * Dialog ids are passed to showDialog and dispatched in onCreateDialog and onPrepareDialog.
	 * They are a separate space from request codes, so equal numbers in the two groups do not
	 * clash, such as 5 for DIALOG_EXPORT_OK and FILE_OPEN_BACKUP.
	 */
	private static final int DIALOG_TIMEOUT = 10;

	private static final int DIALOG_BUCKUP_OK = 9;

	private static final int DIALOG_MULTI_DELETE = 8;

	private static final int DIALOG_UPGRADE = 11;

	/**
	 * Request codes for startActivityForResult. A RESULT_OK for Category_CODE or Password_CODE
	 * reloads the list.
	 */
	private static final int Category_CODE = 0;

	private static final int Template_CODE = 1;

	private static final int DIALOG_SETTINGS = 1;

	private static final int DIALOG_ABOUT = 2;

	private static final int Password_CODE = 2;

	private static final int DIALOG_EXPORT_OK = 5;

	private static final int DIALOG_MASTER_PASSWORD = 6;

	private static final int DIALOG_MIGRATE = 12;

	/**
	 * FILE_OPEN_* results come from an ACTION_OPEN_DOCUMENT picker and start an import.
	 * FOLDER_OPEN_* results come from ACTION_CREATE_DOCUMENT and start an export into the created
	 * document.
	 */
	private static final int FILE_OPEN_CSV = 3;

	private static final int FOLDER_OPEN_CSV = 4;

	private static final int FILE_OPEN_BACKUP = 5;

	private static final int FOLDER_OPEN_BACKUP = 6;

	/**
	 * Shown by the add button so a new entry can be built from a template.
	 */
	private static final int DIALOG_CHOOSE_TEMPLATE = 0;

	/**
	 * Opened writable in onCreate and closed in onDestroy. Worker threads use this same instance
	 * under reference counting.
	 */
	private SQLiteDatabase db;

	private LayoutInflater mInflater;

	/**
	 * Radio group from the most recently inflated import-options view. getImportOption reads it on
	 * the import thread after the user confirms.
	 */
	private RadioGroup importOptions;

	/**
	 * Built once when the multi-delete dialog is first created, then refilled by onPrepareDialog
	 * before each showing.
	 */
	private POJOListAdapter<Password> deleteAdapter;

	private ListView deleteList;

	/**
	 * Its cursor is replaced with a fresh template query in onPrepareDialog each time the chooser
	 * opens.
	 */
	private ListView templateList;

	private ExpandableListView passwordList;

	/**
	 * Shows either dataSource itself or a filtered copy built by filterContent.
	 */
	private POJOExpandableListAdapter<Category, Password> adapter;

	private EditText searchText;

	/**
	 * Kept so a click on a settings row can dismiss the settings dialog before opening the next
	 * screen.
	 */
	private AlertDialog settingsDialog = null;

	/**
	 * Set while an import runs; handleMessage dismisses it and sets it back to null.
	 */
	private AlertDialog progressDialog = null;

	/**
	 * Flat array of every entry loaded by the last preparePasswords. It feeds the multi-delete
	 * list and is handed to the importers and the CSV exporter. It starts empty so those users
	 * never see null before the first load.
	 */
	private Password[] passwords = new Password[0];

	/**
	 * Timeout in seconds, staged here while the timeout dialog is open; -1 stands for never. It is
	 * written to preferences only when OK is pressed.
	 */
	private int timeout = 20;

	private SharedPreferences sp;

	/**
	 * Index-aligned with the timeout dialog labels. Picking the fourth label, never, stores -1.
	 */
	private static final int[] TIMEOUT_VALUES = new int[] { 20, 40, 60, -1 };

	private Handler handler = new StaticHandler(this);

	/**
	 * The full, unfiltered grouping. Only prepareDataSource replaces it, called from onCreate and
	 * refreshVisuals.
	 */
	private List<Category> dataSource;

	/**
	 * Runs on the UI thread. For MESSAGE_ERRORS it reloads the list, releases the reference the
	 * import thread took, and closes the progress dialog. An error dialog appears only when obj
	 * carries an ErrorObject; a message with null obj means the import had no errors. For
	 * REQUEST_GRANT_ACCESS it shows the grant dialog, or, when the activity is finishing, calls
	 * the dialog's own cancel handling instead of showing it.
	 */
	@Override
	public void handleMessage(Message msg) {
		if (msg == null) {
			return;
		}

		if (msg.what == MESSAGE_ERRORS) {
			// The reload happens before the release, while the thread's reference still keeps the
			// database open.
			refreshVisuals();
			// drops the reference that the finished thread held on the database
			db.releaseReference();
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			// Workers set obj only when their error list is non-empty.
			if (msg.obj instanceof ErrorObject) {
				ErrorObject error = (ErrorObject) msg.obj;
				showErrorDialog(error.errorTitle, error.errorMessage, error.errorDetails);
			}
		} else if (msg.what == Constants.REQUEST_GRANT_ACCESS) {
			GrantAccessDialog dialog = new GrantAccessDialog(this, Constants.REQUEST_GRANT_ACCESS);
			if (!isFinishing()) {
				dialog.show();
			} else {
				// cancel the operation
				dialog.onCancel(dialog);
			}
		}
	}

	/**
	 * Opens the database, builds the grouped list and its adapter, and wires the search box and
	 * the buttons.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_screen);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		SafeDBHelper helper = new SafeDBHelper(this);
		db = helper.getWritableDatabase();
		sp = getSharedPreferences(Constants.PREF_FILE, MODE_PRIVATE);

		passwordList = findViewById(R.id.entryList);
		// Keeps the soft keyboard hidden on entry so the search box does not pop it up.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Returning true marks the child click as handled once the view screen for that entry has
		// been started.
		passwordList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
					long id) {
				Password entry = adapter.getChild(groupPosition, childPosition);
				viewPassword(entry);
				return true;
			}
		});

		// dataSource must exist before the adapter, because the adapter is constructed over it.
		dataSource = prepareDataSource();
		adapter = new POJOExpandableListAdapter<Category, Password>(this, dataSource, R.layout.item, R.layout.item) {
			// Created once per adapter and reused for every row's date text.
			private DateFormat dateFmt = StringUtils.getDateFormat(getContentResolver());

			@Override
			protected View newChildView(ViewGroup parent, Password elt) {
				// Each child view looks up its widgets once and keeps them in a holder tag;
				// bindChildView reuses that tag whenever the view is recycled.
				View view = super.newChildView(parent, elt);
				ChildViewHolder holder = new ChildViewHolder();
				holder.icon = view.findViewById(R.id.icon);
				holder.name = view.findViewById(R.id.titleTextView);
				holder.date = view.findViewById(R.id.subtitleTextView);
				view.setTag(holder);
				return view;
			}

			@Override
			protected View newGroupView(ViewGroup parent, Category elt) {
				View view = super.newGroupView(parent, elt);
				GroupViewHolder holder = new GroupViewHolder();
				holder.number = view.findViewById(R.id.subtitleTextView);
				holder.name = view.findViewById(R.id.titleTextView);
				view.setTag(holder);
				return view;
			}

			@Override
			protected void bindChildView(View v, Password elt) {
				ChildViewHolder holder = (ChildViewHolder) v.getTag();

				// icon is an asset path. If it cannot be opened, the row falls back to the
				// template drawable and the failure is logged.
				String icon = elt.icon;
				// set icon of the entry
				try {
					AssetManager assetManager = getResources().getAssets();
					InputStream istr = assetManager.open(icon);
					// This constructor decodes the whole stream into a bitmap, so the stream can
					// be closed right afterwards.
					BitmapDrawable bmpDrawable = new BitmapDrawable(istr);
					istr.close();
					holder.icon.setImageDrawable(bmpDrawable);
				} catch (IOException e) {
					Log.e(Constants.TAG, "Can not load image: " + icon, e);
					holder.icon.setImageResource(R.drawable.x_template);
				}

				String title = elt.title;
				holder.name.setText(title);

				// lastModified is read as epoch milliseconds.
				String date = dateFmt.format(new Date(elt.lastModified));
				holder.date.setText(date);
			}

			@Override
			protected void bindGroupView(View v, Category elt) {
				GroupViewHolder holder = (GroupViewHolder) v.getTag();

				String name = elt.name;
				holder.name.setText(name);

				int passwordNumber = elt.getChildren().size();
				// Zero or one entry uses the singular string: 0 gives postfix_record with "0", and
				// 3 gives postfix_records with "3".
				if (passwordNumber <= 1) {
					holder.number.setText(getString(R.string.postfix_record, Integer.toString(passwordNumber)));
				} else {
					holder.number.setText(getString(R.string.postfix_records, Integer.toString(passwordNumber)));
				}
			}

			class ChildViewHolder {
				public ImageView icon;
				public TextView name;
				public TextView date;
			}

			class GroupViewHolder {
				public TextView name;
				public TextView number;
			}
		};
		passwordList.setAdapter(adapter);

		// for search
		searchText = findViewById(R.id.searchText);
		Button clearBtn = findViewById(R.id.clearBtn);

		searchText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Empty text restores the full dataSource; any other text shows a filtered copy.
				String filter = s.toString();
				if (filter.length() == 0) {
					resetContent();
				} else {
					filterContent(filter);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		clearBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Setting null text fires afterTextChanged with an empty string, which calls
				// resetContent.
				searchText.setText(null);
			}
		});

		// add button
		Button addBtn = findViewById(R.id.addBtn);
		addBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_CHOOSE_TEMPLATE);
			}
		});

		// categories manager button
		Button categoryBtn = findViewById(R.id.categoryBtn);
		categoryBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(PasswordSafe.this, ManageCategory.class);
				startActivityForResult(intent, Category_CODE);
			}
		});

		// templates manager button
		Button templateBtn = findViewById(R.id.templateBtn);
		templateBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(PasswordSafe.this, ManageTemplate.class);
				startActivityForResult(intent, Template_CODE);
			}
		});

		// settings button
		Button settingsBtn = findViewById(R.id.settingsBtn);
		settingsBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_SETTINGS);
			}
		});
	}

	/**
	 * Builds new Category shells holding only the name and the matching children, so dataSource
	 * keeps all its entries. Matching is a case-insensitive substring test on the title: "ma"
	 * matches "Gmail" and "Email" but not "Bank". Categories with no match are left out.
	 */
	protected void filterContent(String filter) {
		List<Category> newContainer = new ArrayList<>();

		for (Category groupProto : dataSource) {
			Category group = new Category();
			group.name = groupProto.name;

			for (Password child : groupProto.getChildren()) {
				if (child.title.toLowerCase().contains(filter.toLowerCase())) {
					group.getChildren().add(child);
				}
			}

			if (group.getChildren().size() > 0) {
				newContainer.add(group);
			}
		}

		adapter.setContainers(newContainer);
		adapter.notifyDataSetChanged();

		// Expands the first remaining group so the top results are visible without a tap.
		if (newContainer.size() > 0 && !passwordList.isGroupExpanded(0)) {
			passwordList.expandGroup(0);
		}
	}

	/**
	 * Categories are loaded first so each entry has a group to be attached to.
	 */
	private List<Category> prepareDataSource() {
		List<Category> data = prepareCategories();
		preparePasswords(data);

		return data;
	}

	/**
	 * Also replaces the passwords field, so the multi-delete list and import/export see the
	 * entries just loaded.
	 */
	private void preparePasswords(List<Category> data) {
		PasswordDAO passwordDAO = new PasswordDAO(db);
		passwords = passwordDAO.getPasswords().toArray(new Password[0]);

		for (Password entry : passwords) {
			Category group = findCategoryByName(data, entry.category);
			group.getChildren().add(entry);
		}

		for (Category group : data) {
			// Sorts each group's entries by Password's natural ordering.
			Collections.sort(group.getChildren());
		}
	}

	/**
	 * A null or empty name is treated as the uncategorized label. An exact name match returns at
	 * once. Otherwise the uncategorized group noticed during the scan is returned, or a new one is
	 * created and appended. For example, an entry in "Work" with no "Work" category lands in an
	 * uncategorized group added after the sorted categories, so it shows at the end of the list.
	 */
	private Category findCategoryByName(List<Category> data, String name) {
		String uncategorizedStr = getString(R.string.uncategorized);
		if (name == null || name.length() == 0) {
			name = uncategorizedStr;
		}

		Category uncategorized = null;

		for (Category group : data) {
			if (name.equals(group.name)) {
				return group;
			}

			if (uncategorizedStr.equals(group.name)) {
				uncategorized = group;
			}
		}

		if (uncategorized == null) {
			uncategorized = new Category();
			uncategorized.name = uncategorizedStr;
			data.add(uncategorized);
		}

		return uncategorized;
	}

	/**
	 * Reads only the name column; the query already orders by name, and the result is sorted again
	 * by Category's natural ordering. An empty table closes the cursor and returns an empty list.
	 */
	private List<Category> prepareCategories() {
		List<Category> res = new ArrayList<>();
		Cursor cursor = db.query(Constants.TABLE_CATEGORY, null, null, null, null, null, CategoryColumns.NAME);
		if (cursor.getCount() == 0) {
			cursor.close();
			return res;
		}

		if (cursor.moveToFirst()) {
			do {
				String name = cursor.getString(cursor.getColumnIndex(CategoryColumns.NAME));
				Category group = new Category();
				group.name = name;
				res.add(group);
			} while (cursor.moveToNext());
		}

		cursor.close();

		Collections.sort(res);
		return res;
	}

	/**
	 * Puts the full dataSource back into the adapter, undoing any filter.
	 */
	private void resetContent() {
		adapter.setContainers(dataSource);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the category manager or from an entry edit/view reloads the list only on
		// RESULT_OK.
		if (requestCode == Category_CODE || requestCode == Password_CODE) {
			if (resultCode == RESULT_OK) {
				refreshVisuals();
			}
		} else if ((requestCode == FILE_OPEN_CSV || requestCode == FILE_OPEN_BACKUP) && resultCode == RESULT_OK) {
			// The picked document's display name fills the confirmation text.
			DocumentFile df = DocumentFile.fromSingleUri(this, data.getData());
			final String fileName = df.getName();

			// A fresh options view is inflated for each confirmation, and importOptions is pointed
			// at it so getImportOption reads this dialog's choice.
			View importOption = mInflater.inflate(R.layout.import_options, null, false);
			importOptions = importOption.findViewById(R.id.optionsGroup);
			TextView text = importOption.findViewById(R.id.importText);

			if (requestCode == FILE_OPEN_CSV) {
				text.setText(getString(R.string.import_csv_file, fileName));
				AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.import_confirm)
						.setView(importOption).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();

								// Indeterminate and not cancelable, so the user waits until
								// handleMessage closes it.
								progressDialog = ProgressDialog.show(PasswordSafe.this, null,
										getText(R.string.import_wait), true, false);
								progressDialog.show();

								// The thread holds a reference until handleMessage releases it.
								db.acquireReference();
								// Imports against the current passwords array with the chosen
								// merge mode. Then it posts MESSAGE_ERRORS in every case,
								// attaching an ErrorObject only when errors were collected.
								new Thread() {
									@Override
									public void run() {
										PasswordCSVDAO dao = new PasswordCSVDAO(db);
										dao.importCSVFile(PasswordSafe.this, df, passwords, getImportOption());
										List<String> errors = dao.getErrorMsgs();

										Message msg = new Message();
										msg.what = MESSAGE_ERRORS;
										if (errors.size() > 0) {
											msg.obj = new ErrorObject(getString(R.string.importError),
													getString(R.string.importErrorDesc), errors);
										}
										handler.sendMessage(msg);
									}

								}.start();
							}
						}).setNegativeButton(R.string.cancel, null).create();

				dialog.show();
			} else {
				// Restoring a backup follows the same flow as the CSV import, with BackupHelper
				// doing the work.
				text.setText(getString(R.string.restore_backup_file, fileName));
				AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.restore_confirm)
						.setView(importOption).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();

								progressDialog = ProgressDialog.show(PasswordSafe.this, null,
										getText(R.string.restore_wait), true, false);
								progressDialog.show();

								// The thread holds a reference until handleMessage releases it.
								db.acquireReference();
								new Thread() {
									@Override
									public void run() {
										BackupHelper dao = new BackupHelper(db);
										dao.importBackupFile(PasswordSafe.this, df, passwords, getImportOption());
										List<String> errors = dao.getErrorMsgs();

										Message msg = new Message();
										msg.what = MESSAGE_ERRORS;
										if (errors.size() > 0) {
											msg.obj = new ErrorObject(getString(R.string.importError),
													getString(R.string.importErrorDesc), errors);
										}
										handler.sendMessage(msg);
									}

								}.start();
							}
						}).setNegativeButton(R.string.cancel, null).create();

				dialog.show();
			}
		} else if ((requestCode == FOLDER_OPEN_CSV || requestCode == FOLDER_OPEN_BACKUP) && resultCode == RESULT_OK) {

			// Export target chosen by the user through ACTION_CREATE_DOCUMENT.
			final Uri fileUri = data.getData();
			// The task holds a reference until its work is done.
			db.acquireReference();
			if (requestCode == FOLDER_OPEN_CSV) {
				new AsyncTask<Void, Void, List<String>>() {

					@Override
					protected List<String> doInBackground(Void... arg0) {
						PasswordCSVDAO dao = new PasswordCSVDAO(db);
						dao.exportCSVFile(PasswordSafe.this, fileUri, passwords);
						db.releaseReference();
						return dao.getErrorMsgs();
					}

					// Runs on the UI thread. An empty error list shows the success dialog;
					// otherwise the errors are listed.
					protected void onPostExecute(List<String> errors) {
						if (errors.size() == 0) {
							showDialog(DIALOG_EXPORT_OK);
						} else {
							showErrorDialog(getString(R.string.exportError), getString(R.string.backupErrorDesc),
									errors);
						}
					}
				}.execute();
			} else if (requestCode == FOLDER_OPEN_BACKUP) {
				new AsyncTask<Void, Void, List<String>>() {

					@Override
					protected List<String> doInBackground(Void... arg0) {
						BackupHelper dao = new BackupHelper(db);
						// Unlike the CSV export, the backup export is not given the passwords
						// array.
						dao.exportBackupFile(PasswordSafe.this, fileUri);
						db.releaseReference();
						return dao.getErrorMsgs();
					}

					protected void onPostExecute(List<String> errors) {
						if (errors.size() == 0) {
							showDialog(DIALOG_BUCKUP_OK);
						} else {
							showErrorDialog(getString(R.string.exportError), getString(R.string.backupErrorDesc),
									errors);
						}
					}

				}.execute();
			}
		} else if (requestCode == Constants.REQUEST_GRANT_ACCESS) {
			// The tree is stored only if it comes from the external storage documents provider and
			// its path is "tree/<id>", where the id has no colon and is not "primary".
			// "tree/XXXX-XXXX" is accepted, while "tree/XXXX-XXXX:Docs" (two segments after the
			// split) and "tree/primary" are rejected.
			if (resultCode == RESULT_OK && data != null) {
				// get the selected uri.
				Uri treeUri = data.getData();

				if (treeUri != null) {
					String authority = treeUri.getAuthority();
					List<String> paths = treeUri.getPathSegments();

					if ("com.android.externalstorage.documents".equals(authority)) {
						// only the root of a non-primary volume is accepted
						if (paths != null && paths.size() == 2 && "tree".equals(paths.get(0))) {
							String[] segments = paths.get(1).split(":");

							if (segments.length == 1 && !"primary".equalsIgnoreCase(segments[0])) {
								PreferenceManager.getDefaultSharedPreferences(this).edit()
										.putString(Constants.PREF_EXTSD_URI, treeUri.toString()).commit();
								// Persisting the grant lets the stored URI keep working after the
								// app restarts.
								takePersistableUriPermission(treeUri);
							}
						}
					}
				}
			}

			// Runs whether or not a tree was accepted, so a thread waiting on this monitor is
			// woken even when the user cancels.
			synchronized (IOUtils.TREE_DOC_FEEDBACK) {
				IOUtils.TREE_DOC_FEEDBACK.notify();
			}
		}
	}

	/**
	 * Clearing the search first makes the watcher call resetContent with the old data. The rebuilt
	 * dataSource is then put into the adapter by the second reset.
	 */
	protected void refreshVisuals() {
		searchText.setText(null);

		dataSource = prepareDataSource();
		resetContent();
	}

	/**
	 * The framework calls this once per id and reuses the dialog on later showings;
	 * onPrepareDialog refreshes what changes between showings.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_CHOOSE_TEMPLATE:
			templateList = new ListView(this);
			// Starts with a null cursor; the real template cursor is supplied in onPrepareDialog.
			templateList.setAdapter(new ResourceCursorAdapter(this, R.layout.checkedtextview, null) {

				@Override
				public void bindView(View view, Context context, Cursor cursor) {
					TextView text = (TextView) view;
					String name = cursor.getString(cursor.getColumnIndex(TemplateColumns.NAME));
					text.setText(name);
				}
			});
			templateList.setItemsCanFocus(false);
			templateList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			return new AlertDialog.Builder(this).setIcon(R.drawable.x_template).setTitle(R.string.choose_template)
					.setView(templateList).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// With nothing checked the position is -1, moveToPosition(-1) returns
							// false, and no entry is created.
							int pos = templateList.getCheckedItemPosition();
							Cursor cursor = ((ResourceCursorAdapter) templateList.getAdapter()).getCursor();
							if (cursor.moveToPosition(pos)) {
								// A new entry built from the chosen template opens in the edit
								// screen under Password_CODE.
								Password entry = PasswordDAO.createPassword(TemplateDAO.createTemplate(cursor));
								editPassword(entry);
							}
						}
					}).setNegativeButton(R.string.cancel, null).create();
		case DIALOG_SETTINGS:
			ListView list = new ListView(this);
			prepareSettingsList(list);
			settingsDialog = new AlertDialog.Builder(this).setTitle(R.string.settings).setView(list).create();
			return settingsDialog;
		case DIALOG_ABOUT:
			View about = mInflater.inflate(R.layout.about, null, false);
			TextView version = about.findViewById(R.id.versionText);
			TextView rights = about.findViewById(R.id.authorText);
			int year = Calendar.getInstance().get(Calendar.YEAR);
			// The end of the range is the current year or the fixed year, whichever is later.
			String desc = year > 2024 ? "2009~" + year : "2009~2024";
			rights.setText("\u00a9 " + desc + " Northwind Apps");

			// If the package lookup fails, the version text stays unset and appName stays null.
			String appName = null;
			try {
				PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
				appName = getPackageManager().getApplicationLabel(info.applicationInfo).toString();
				version.setText("Ver. " + info.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(Constants.TAG, "package not found");
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(getString(R.string.about) + " " + appName).setView(about);
			// Only a build that is not the full version gets the upgrade button.
			if (!isFullVersion()) {
				builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						showDialog(DIALOG_UPGRADE);
					}
				});
			}

			return builder.create();
		case DIALOG_EXPORT_OK:
			return new AlertDialog.Builder(this).setTitle(R.string.exportReport).setMessage(R.string.exportReportDesc)
					.create();
		case DIALOG_MASTER_PASSWORD:
			View masterPassword = LayoutInflater.from(this).inflate(R.layout.master_password_change, null);
			final EditText currentPasswordText = masterPassword.findViewById(R.id.currentPasswordEditText);
			final EditText newPasswordText = masterPassword.findViewById(R.id.newPasswordEditText);
			final EditText verifyPasswordText = masterPassword.findViewById(R.id.verifyPasswordEditText);
			final EditText hintPasswordText = masterPassword.findViewById(R.id.hintEditText);

			return new AlertDialog.Builder(this).setTitle(R.string.change_master_password).setView(masterPassword)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String currentPassword = currentPasswordText.getText().toString();
							String newPassword = newPasswordText.getText().toString();
							String verifyPassword = verifyPasswordText.getText().toString();
							String hint = hintPasswordText.getText().toString();

							// saveNewPassword returns null on success and otherwise a message to
							// show.
							String message = saveNewPassword(currentPassword, newPassword, verifyPassword, hint);
							if (message == null) {
								dialog.dismiss();

								new AlertDialog.Builder(PasswordSafe.this)
										.setIcon(android.R.drawable.ic_dialog_info)
										.setTitle(android.R.string.dialog_alert_title)
										.setMessage(R.string.master_password_changed)
										.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int arg1) {
												// When AESUtils.unlock reports true, a toast is
												// shown and the system uninstall screen is opened
												// for a separate package.
												if (AESUtils.unlock(PasswordSafe.this)) {
													Toast.makeText(PasswordSafe.this, "Uninstall unlock application for security.", Toast.LENGTH_LONG).show();

													Uri packageURI = Uri.parse("package:com.rhythm.hexise.safe.unlock");
													Intent uninstallIntent = new Intent(Intent.ACTION_DELETE,
															packageURI);
													startActivity(uninstallIntent);
												}
											}

										}).create().show();
							} else {
								new AlertDialog.Builder(PasswordSafe.this).setIcon(android.R.drawable.ic_dialog_alert)
										.setTitle("Error").setMessage(message)
										.setPositiveButton(R.string.ok, null).create().show();
							}
						}
					}).setNegativeButton(R.string.cancel, null).create();
		case DIALOG_MULTI_DELETE:
			deleteList = new ListView(this);
			// A zero cache color hint gives a transparent background while scrolling.
			deleteList.setCacheColorHint(0);
			// Multiple choice makes the list track checked positions, which the Remove button
			// reads.
			deleteList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			// Starts empty; onPrepareDialog supplies the entries.
			deleteAdapter = new POJOListAdapter<Password>(this, R.layout.checkedtextview, Collections.<Password>emptyList()) {
				
				private int checkedMarkResId = 0;
				// 32dp converted to pixels, rounded by adding 0.5 and truncating. At density 1.33,
				// 42.56 + 0.5 gives 43.
				private int px = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
	                32, getResources().getDisplayMetrics()) + 0.5f);
				
				protected View newView(ViewGroup parent, int position) {
                    CheckedTextView view = (CheckedTextView) mInflater.inflate(mLayout, parent, false);
					view.setCheckMarkDrawable(getResources().getDrawable(getCheckedMarkResId()));
                    return view;
                }
                
                protected void bindView(View view, Context context, Password elt) {
                	CheckedTextView text = (CheckedTextView) view;
					String name = elt.title;
					text.setText(name);
					
					Drawable drawable = null;
					String icon = elt.icon;
					try {
						AssetManager assetManager = getResources().getAssets();
						InputStream istr = assetManager.open(icon);
						drawable = new BitmapDrawable(istr);
						istr.close();
					} catch (IOException e) {
						Log.e(Constants.TAG, "Can not load image: " + icon, e);
						drawable = getResources().getDrawable(R.drawable.x_template);
					}
					
					// setCompoundDrawables uses the bounds as given, so they must be set first.
					// Padding is a sixth of the icon size: 48px gives 8px.
					drawable.setBounds(0, 0, px, px);                
					text.setCompoundDrawables(drawable, null, null, null);
					text.setCompoundDrawablePadding(px / 6);
				}
				
				// Looks up the system "btn_check" drawable by name once and caches the id. A
				// result of 0 means it was not found, and btn_radio is used instead.
				private int getCheckedMarkResId() {
					if (checkedMarkResId == 0) {
						final Resources system = Resources.getSystem();
						checkedMarkResId = system.getIdentifier("btn_check", "drawable", "android");
						
						if (checkedMarkResId == 0) {
							this.checkedMarkResId = android.R.drawable.btn_radio;
						}
					}
					
					return checkedMarkResId;
				}
			};
			deleteList.setAdapter(deleteAdapter);
			return new AlertDialog.Builder(this).setTitle(R.string.del_multi_records).setView(deleteList)
					.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Checked positions index into deleteAdapter's items, the snapshot of
							// passwords taken in onPrepareDialog.
							SparseBooleanArray checkList = deleteList.getCheckedItemPositions();
							PasswordDAO dao = new PasswordDAO(db);
							
							int count = deleteAdapter.getItems().size();
							for (int i = 0; i < count; i++) {
								if (checkList.get(i)) {
									dao.deletePassword(deleteAdapter.getItems().get(i));
								}
							}

							// refresh the main screen;
							refreshVisuals();
						}
					}).setNeutralButton(R.string.removeAll, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The confirm dialog appears only when there is something to delete.
							if (deleteList.getAdapter().getCount() > 0) {
								AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(PasswordSafe.this);
								confirmBuilder.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.del_confirm)
										.setMessage(R.string.deleteConfirmDesc)
										.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												PasswordDAO dao = new PasswordDAO(db);
												dao.deleteAllPasswords();

												// refresh the main screen;
												refreshVisuals();
											}
										}).setNegativeButton(R.string.cancel, null).show();
							}
						}
					}).setNegativeButton(R.string.cancel, null).create();
		case DIALOG_BUCKUP_OK:
			return new AlertDialog.Builder(this).setTitle(R.string.backupReport).setMessage(R.string.backupReportDesc)
					.create();
		case DIALOG_TIMEOUT:
			// Opens with the first item checked; onPrepareDialog then checks the stored value. A
			// choice only updates the field, and OK saves it, so Cancel leaves the preference
			// unchanged.
			return new AlertDialog.Builder(this).setTitle(R.string.timeoutDesc)
					.setSingleChoiceItems(new String[] { "20s", "40s", "60s", getString(R.string.never) }, 0,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							timeout = TIMEOUT_VALUES[which];
						}
					})
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences sp = getSharedPreferences(Constants.PREF_FILE, MODE_PRIVATE);
							sp.edit().putInt(Constants.PREF_TIMEOUT_SPAN, timeout).commit();
						}
					})
					.setNegativeButton(R.string.cancel, null).create();
		case DIALOG_UPGRADE:
			View upgrade = mInflater.inflate(R.layout.upgrade, null, false);
			// Tries three view intents in turn. Any exception, such as no app able to handle the
			// URI, falls through to the next one, and the last failure shows a toast.
			return new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.upgradeDesc).setView(upgrade)
					.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
								Intent goToMarket = new Intent(Intent.ACTION_VIEW);
								goToMarket.setData(Uri.parse("market://details?id=com.rhythm.hexise.safe"));
								startActivity(goToMarket);
							} catch (Exception e) {
								try {
									Intent goToMarket = new Intent(Intent.ACTION_VIEW);
									goToMarket.setData(Uri.parse("market://search?q=pname:com.rhythm.hexise.safe"));
									startActivity(goToMarket);
								} catch (Exception e2) {
									try {
										Intent goToMarket = new Intent(Intent.ACTION_VIEW);
										goToMarket
												.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.rhythm.hexise.safe"));
										startActivity(goToMarket);
									} catch (Exception e3) {
										Toast.makeText(PasswordSafe.this, "Google Play not Installed.",
												Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}).setNeutralButton(R.string.migrate, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							showDialog(DIALOG_MIGRATE);
						}
					}).setNegativeButton(R.string.cancel, null).create();
		case DIALOG_MIGRATE:
			View migrate = mInflater.inflate(R.layout.upgrade_migrate, null, false);

			return new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.migrationGuide).setView(migrate)
					.setPositiveButton(R.string.exportData, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
								// Throws NameNotFoundException when the full-version package is
								// not installed, which leads to the error dialog. Otherwise a
								// backup export is started through the create-document picker.
								getPackageManager().getPackageInfo("com.rhythm.hexise.safe", 0);

								Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
								intent.addCategory(Intent.CATEGORY_OPENABLE);
								intent.setType("*/*");
								intent.putExtra(Intent.EXTRA_TITLE, "PasswordSafe.bakx");
								startActivityForResult(intent, FOLDER_OPEN_BACKUP);
							} catch (PackageManager.NameNotFoundException e) {
								AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(PasswordSafe.this);
								AlertDialog dialog2 = confirmBuilder.setIcon(android.R.drawable.ic_dialog_alert)
										.setTitle(R.string.exportError).setMessage(R.string.fullVersionNotFound)
										.create();
								dialog2.show();
							}
						}
					}).setNegativeButton(R.string.cancel, null).create();
		}
		return null;
	}

	/**
	 * Checks run in order: new password non-empty, then equal to the verification, then, unless
	 * AESUtils.unlock reports true, the current password must be non-empty and correct. The first
	 * failure returns its message and nothing is saved; for example, new "abc" with verify "abd"
	 * returns the mismatch text. The hint may be empty.
	 */
	protected String saveNewPassword(String currentPassword, String newPassword, String verifyPassword, String hint) {
		if (newPassword == null || newPassword.length() == 0) {
			return getString(R.string.new_pw_empty);
		}

		if (!newPassword.equals(verifyPassword)) {
			return getString(R.string.password_dismatch);
		}

		if (!AESUtils.unlock(this)) {
			if (currentPassword == null || currentPassword.length() == 0) {
				return getString(R.string.current_pw_empty);
			}

			if (!AESUtils.checkMasterPassword(sp, currentPassword)) {
				return getString(R.string.current_pw_wrong);
			}
		}

		AESUtils.saveMasterPassword(sp, newPassword, hint);

		return null;
	}

	/**
	 * One row of the settings list: an icon resource, a title and the action run when the row is
	 * clicked.
	 */
	private class SettingItem {

		private int icon;

		private String title;

		private View.OnClickListener listener;

		public SettingItem(int icon, String title, View.OnClickListener listener) {
			super();
			this.icon = icon;
			this.title = title;
			this.listener = listener;
		}

		public int getIcon() {
			return icon;
		}

		public String getTitle() {
			return title;
		}

		public View.OnClickListener getListener() {
			return listener;
		}
	}

	/**
	 * The row order is fixed here. The full version adds the import, export, restore and backup
	 * rows, while other builds get one upgrade row instead. Item positions match the adapter rows
	 * because both use the same list.
	 */
	protected void prepareSettingsList(ListView list) {
		final List<SettingItem> items = new ArrayList<>();
		items.add(new SettingItem(R.drawable.master, getString(R.string.change_master_password),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showDialog(DIALOG_MASTER_PASSWORD);
					}
				}));

		items.add(new SettingItem(R.drawable.timeout, getString(R.string.timeout), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_TIMEOUT);
			}
		}));

		items.add(new SettingItem(R.drawable.x_delete, getString(R.string.del_multi_records),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The row click handler has already dismissed the dialog; the isShowing
						// check makes this second dismiss a no-op.
						if (settingsDialog.isShowing()) {
							settingsDialog.dismiss();
						}

						showDialog(DIALOG_MULTI_DELETE);
					}
				}));

		if (isFullVersion()) {
			items.add(new SettingItem(R.drawable.import_csv, getString(R.string.import_csv),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
							intent.addCategory(Intent.CATEGORY_OPENABLE);
							intent.setType("*/*");
							startActivityForResult(intent, FILE_OPEN_CSV);
						}
					}));

			items.add(new SettingItem(R.drawable.export_csv, getString(R.string.export_csv),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
							intent.addCategory(Intent.CATEGORY_OPENABLE);
							intent.setType("*/*");
							intent.putExtra(Intent.EXTRA_TITLE, "PasswordSafe.csv");
							startActivityForResult(intent, FOLDER_OPEN_CSV);
						}
					}));

			items.add(new SettingItem(R.drawable.restore, getString(R.string.restore_backup),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
							intent.addCategory(Intent.CATEGORY_OPENABLE);
							intent.setType("*/*");
							startActivityForResult(intent, FILE_OPEN_BACKUP);
						}
					}));

			items.add(new SettingItem(R.drawable.backup, getString(R.string.backup_sd), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("*/*");
					intent.putExtra(Intent.EXTRA_TITLE, "PasswordSafe.bakx");
					startActivityForResult(intent, FOLDER_OPEN_BACKUP);
				}
			}));
		} else {
			// upgrade
			items.add(
					new SettingItem(R.drawable.x_up, "Upgrade to Full Version", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showDialog(DIALOG_UPGRADE);
						}
					}));
		}

		items.add(new SettingItem(R.drawable.help, getString(R.string.help_faq), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri data = Uri.parse("http://help.example/safe/help/help.html");
				intent.setData(data);
				startActivity(intent);
			}
		}));

		items.add(new SettingItem(R.drawable.about, getString(R.string.about), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_ABOUT);
			}
		}));

		AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Dismisses the settings dialog before running the row's action, so a dialog or
				// picker opened by that action is not left behind it.
				View.OnClickListener listener = items.get(position).getListener();
				if (settingsDialog.isShowing()) {
					settingsDialog.dismiss();
				}

				if (listener != null) {
					listener.onClick(view);
				}
			}
		};
		list.setOnItemClickListener(itemListener);

		POJOListAdapter<SettingItem> adapter = new POJOListAdapter<SettingItem>(this,
				R.layout.item_nospan, items) {

			protected void bindView(View v, Context context, SettingItem element) {
				ImageView icon = v.findViewById(R.id.icon);
				icon.setImageResource(element.getIcon());

				String title = element.getTitle();
				TextView titleV = v.findViewById(R.id.titleTextView);
				titleV.setText(title);
			}

		};
		list.setAdapter(adapter);
	}

	/**
	 * Both this and viewPassword use Password_CODE, so a RESULT_OK from either screen reloads the
	 * list. Putting the entry in an extra requires Password to be Serializable or Parcelable.
	 */
	protected void editPassword(Password entry) {
		Intent intent = new Intent();
		intent.setClass(this, EditPassword.class);
		intent.putExtra("Password", entry);
		startActivityForResult(intent, Password_CODE);
	}

	protected void viewPassword(Password password) {
		Intent intent = new Intent();
		intent.setClass(this, ViewPassword.class);
		intent.putExtra("Password", password);
		startActivityForResult(intent, Password_CODE);
	}

	/**
	 * Runs before every showing of a managed dialog, after the first creation.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_CHOOSE_TEMPLATE:
			ResourceCursorAdapter adapter = (ResourceCursorAdapter) templateList.getAdapter();
			// changeCursor closes the previous cursor, so each opening reads a fresh, name-ordered
			// template list.
			Cursor cursor = db.query(Constants.TABLE_TEMPLATE, null, null, null, null, null, TemplateColumns.NAME);
			adapter.changeCursor(cursor);
			// Preselects the first template when none is checked, so OK works without a tap.
			if (templateList.getCount() > 0 && templateList.getCheckedItemPosition() == -1) {
				templateList.setItemChecked(0, true);
			}
			break;
		case DIALOG_TIMEOUT:
			// Defaults to 20 when nothing is stored. A stored 60 checks index 2 and -1 checks
			// index 3; a value not in TIMEOUT_VALUES leaves index 0 checked.
			timeout = getSharedPreferences(Constants.PREF_FILE, MODE_PRIVATE).getInt(Constants.PREF_TIMEOUT_SPAN,
					20);
			int selected = 0;

			for (int i = 0; i < TIMEOUT_VALUES.length; i++) {
				if (timeout == TIMEOUT_VALUES[i]) {
					selected = i;
					break;
				}
			}

			((AlertDialog) dialog).getListView().setItemChecked(selected, true);
			break;
		case DIALOG_MULTI_DELETE:
			// Copies the current passwords, and clearChoices drops checks from an earlier showing,
			// whose positions could now point at different entries.
			List<Password> data = new ArrayList<>();
			for (Password pas : passwords) {
				data.add(pas);
			}
			
			deleteList.clearChoices();
			deleteAdapter.setInput(data);
			deleteAdapter.notifyDataSetChanged();

			break;
		}
	}

	/**
	 * The value is the merge mode passed to the CSV and backup importers: MERGE_USE_DB for mergeDB,
	 * MERGE_USE_FILE for mergeFile, MERGE_NOT for mergeNot. It falls back to MERGE_USE_DB when no
	 * options view has been built yet, or when no known button is checked.
	 */
	private int getImportOption() {
		// Called on the import thread after the confirmation dialog has closed; the inflated radio
		// group still holds its checked id.
		if (importOptions == null) {
			return Constants.MERGE_USE_DB;
		}

		int selected = Constants.MERGE_USE_DB;
		if (R.id.mergeDB == importOptions.getCheckedRadioButtonId()) {
			selected = Constants.MERGE_USE_DB;
		} else if (R.id.mergeFile == importOptions.getCheckedRadioButtonId()) {
			selected = Constants.MERGE_USE_FILE;
		} else if (R.id.mergeNot == importOptions.getCheckedRadioButtonId()) {
			selected = Constants.MERGE_NOT;
		}
		return selected;
	}

	/**
	 * Appends each non-null error after a blank line. A message "M" with errors ["a", null, "b"]
	 * becomes "M\n\na\n\nb".
	 */
	private void showErrorDialog(String title, String message, List<String> errors) {
		StringBuilder msg = new StringBuilder();
		msg.append(message);
		for (String error : errors) {
			if (error == null) {
				continue;
			}
			msg.append('\n');
			msg.append('\n');
			msg.append(error);
		}

		AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(PasswordSafe.this);
		AlertDialog dialog2 = confirmBuilder.setIcon(android.R.drawable.ic_dialog_alert).setTitle(title)
				.setMessage(msg.toString()).create();
		dialog2.show();
	}

	/**
	 * A build counts as full when the running package name equals one fixed id. This gates the
	 * upgrade button and the import/export rows.
	 */
	private boolean isFullVersion() {
		return getPackageName().equals("com.rhythm.hexise.safe");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The database was opened in onCreate and is shared by background tasks. Closing releases
		// this activity's reference; a running task keeps it open until it releases its own.
		if (db != null) {
			db.close();
		}
	}

	/**
	 * Any failure while persisting the grant is logged and otherwise ignored.
	 */
	private void takePersistableUriPermission(Uri treeUri) {
		try {
			getContentResolver().takePersistableUriPermission(treeUri,
					Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} catch (Throwable e) {
			Log.e(Constants.TAG, "Error requesting permission: ", e);
		}
	}

	@Override
	public void sendGrantPermission(TreeDocumentHandler.TreeDocumentFeedback feedback) {
		// This may be called from a worker thread, so the request is posted to the handler and the
		// dialog is shown on the UI thread. The same code, REQUEST_GRANT_ACCESS, comes back as the request code in
		// onActivityResult.
		handler.sendMessage(Message.obtain(handler, Constants.REQUEST_GRANT_ACCESS));
	}

	/**
	 * Carries an import's error title, description and detail lines from the worker thread to
	 * handleMessage in Message.obj.
	 */
	private static class ErrorObject {
		String errorTitle;
		String errorMessage;
		List<String> errorDetails;

		ErrorObject(String errorTitle, String errorMessage, List<String> errorDetails) {
			this.errorTitle = errorTitle;
			this.errorMessage = errorMessage;
			this.errorDetails = errorDetails;
		}
	}
}
