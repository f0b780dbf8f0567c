/*
 * Shows one password record: its icon from the assets, its title, and one row per entry giving the
 * field's key and its value. Edit hands the record to EditPassword; on RESULT_OK it takes the
 * returned copy and redraws. Delete asks first and then removes the record through PasswordDAO.
 * Both paths set modified, which finish turns into the result code, so every call to finish tells
 * the caller whether it must refresh.
 */
package com.draravel.safe;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draravel.safe.bean.Password;
import com.draravel.safe.bean.PasswordEntry;
import com.draravel.safe.db.PasswordDAO;
import com.draravel.safe.db.SafeDBHelper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows one Password passed in the "Password" extra. The caller gets RESULT_OK when the record was
 * edited or deleted here.
 */
public class ViewPassword extends BaseActivity {

	/**
	 * The only request code; onActivityResult checks it together with RESULT_OK.
	 */
	private static final int EDIT_CODE = 0;

	/**
	 * Writable connection used by the delete; opened in onCreate and closed in onDestroy.
	 */
	private SQLiteDatabase db;

	private Password password;

	/**
	 * Set after an edit or a delete, so the caller gets RESULT_OK and can refresh.
	 */
	private boolean modified = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_password);

		db = new SafeDBHelper(this).getWritableDatabase();
		// The record must come in the extra, because showPassword reads its icon, title and
		// entries straight away.
		password = (Password) getIntent().getSerializableExtra("Password");
		showPassword();

		Button editBtn = (Button) findViewById(R.id.editBtn);
		editBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ViewPassword.this, EditPassword.class);
				intent.putExtra("Password", password);
				startActivityForResult(intent, EDIT_CODE);
			}
		});

		Button deleteBtn = (Button) findViewById(R.id.deleteBtn);
		deleteBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(ViewPassword.this).setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.del_confirm).setMessage(R.string.del_confirm_record)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// The row is deleted before finish, so a caller that refreshes on
								// RESULT_OK no longer finds it.
								new PasswordDAO(db).deletePassword(password);
								modified = true;
								finish();
							}
						}).setNegativeButton(R.string.no, null).create().show();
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
	 * Draws everything from the current password field, so it can run again after an edit replaces
	 * the record.
	 */
	private void showPassword() {
		ImageView icon = (ImageView) findViewById(R.id.icon);
		try {
			InputStream is = getAssets().open(password.icon);
			icon.setImageDrawable(new BitmapDrawable(is));
			is.close();
		} catch (IOException e) {
			Log.w(Constants.TAG, "Can not find icon resource from path: " + password.icon);
			icon.setImageResource(R.drawable.x_template);
		}

		((TextView) findViewById(R.id.titleTextView)).setText(password.title);

		LinearLayout fieldList = (LinearLayout) findViewById(R.id.fieldList);
		// Clearing first keeps a redraw after an edit from adding the new rows below the old ones.
		fieldList.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(this);
		for (PasswordEntry entry : password.entries) {
			// Inflated against fieldList so the row gets that parent's layout parameters, but not
			// attached, so addView attaches it exactly once.
			View row = inflater.inflate(R.layout.view_password_entry, fieldList, false);
			((TextView) row.findViewById(R.id.titleTextView)).setText(entry.field.key);
			((TextView) row.findViewById(R.id.valueTextView)).setText(entry.value);
			fieldList.addView(row);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == EDIT_CODE && resultCode == RESULT_OK) {
			// The result is read only on RESULT_OK, where the updated record is expected under the
			// same "Password" key that was sent.
			password = (Password) data.getSerializableExtra("Password");
			modified = true;
			showPassword();
		}
	}

	@Override
	public void finish() {
		// Setting the result inside finish, rather than in each button, covers every way out,
		// including the finish after a delete.
		setResult(modified ? RESULT_OK : RESULT_CANCELED);
		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (db != null) {
			db.close();
		}
	}
}
