/*
 * Gates entry to PasswordSafe behind a master password kept in a private SharedPreferences file.
 * onCreate shows the creation form when no password is stored. Otherwise it first encrypts a
 * stored value whose encrypted flag is unset, then shows the entry form. Either form, on success,
 * starts PasswordSafe and finishes this activity.
 */
package com.draravel.safe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.draravel.safe.security.AESUtils;

public class MasterPassword extends Activity {

	/**
	 * Shared by onCreate and every click handler; it is assigned before either form is built, so
	 * the handlers always see it set.
	 */
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// prohibit the snap shot of current screen when switches to other
		// applications
		if (Constants.API_LEVEL >= 11) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}

		sp = MasterPassword.this.getSharedPreferences(Constants.PREF_FILE, MODE_PRIVATE);

		String masterKey = sp.getString(Constants.PREF_PASS, null);

		if (masterKey == null) {
			// no master key exists, create a new one
			createNewPassword();
		} else {
			// An unflagged value is treated as plain text, then encrypted and flagged. If encrypt
			// throws, nothing is written and the flag stays false, so the next launch tries again.
			if (!sp.getBoolean(Constants.PREF_MASTERKEY_ENCRYPTED, false)) {
				try {
					String encKey = AESUtils.encrypt(masterKey, false);
					sp.edit().putString(Constants.PREF_PASS, encKey).commit();
					sp.edit().putBoolean(Constants.PREF_MASTERKEY_ENCRYPTED, true).commit();
				} catch (Exception e) {
					Log.e(Constants.TAG, "Error when encrypt master key.", e);
				}
			}
			// ask user for the master password
			inputPassword();
		}

		// Applies to whichever layout was set above, keeping the keyboard hidden when the form
		// first appears.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

	}

	private void inputPassword() {
		setContentView(R.layout.master_password_input);

		final EditText passwordText = (EditText) findViewById(R.id.passwordEditText);

		Button hint = (Button) findViewById(R.id.hintBtn);
		hint.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final String hint = sp.getString(Constants.PREF_HINT, null);

				// in unlock mode, reveal the stored master password
				if (AESUtils.unlock(MasterPassword.this)) {
					// The decrypted value is shown only when AESUtils.unlock returns true. If
					// decrypt throws, the string as stored is shown instead.
					String password = sp.getString("master password", null);
					try {
						password = AESUtils.decrypt(password, false);
					} catch (Exception e) {
						// intended to do nothing
					}
					String msg = "Unlock Your Password: \"" + password + "\"";
					Toast.makeText(MasterPassword.this, msg, Toast.LENGTH_LONG).show();
					return;
				}

				// A null or empty hint shows no toast, so the button does nothing visible.
				if (hint != null && hint.length() > 0) {
					Toast.makeText(MasterPassword.this, getString(R.string.password_hint, hint), Toast.LENGTH_LONG).show();
				}
			}
		});

		Button ok = (Button) findViewById(R.id.okBtn);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String passwd = passwordText.getText().toString();

				// The typed text is passed as is, an empty string included; AESUtils does the
				// comparison using sp.
				boolean match = AESUtils.checkMasterPassword(sp, passwd);
				// master password is not matched, try to unlock it
				if (!match) {
					// unlock mode lets the user in
					if (AESUtils.unlock(MasterPassword.this)) {
						match = true;
					}
				}

				if (match) {
					login();
				} else {
					// password error
					AlertDialog.Builder alert = new AlertDialog.Builder(MasterPassword.this);
					alert.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.warning).setMessage(R.string.password_error).create().show();
				}

			}

			// finish() takes this activity off the back stack, so Back from PasswordSafe does not
			// return to it.
			private void login() {
				Intent intent = new Intent();
				intent.setClass(MasterPassword.this, PasswordSafe.class);
				startActivity(intent);
				finish();
			}
		});

	}

	/**
	 * Returns null on success or the message to show. For example, np "abc" and rp "abd" fail the
	 * equals check and return password_dismatch without saving. An empty np returns password_error
	 * before rp is compared. The hint is saved as typed, even if empty.
	 */
	protected String saveNewPassword(String np, String rp, String hint) {
		if (np == null || np.length() == 0) {
			return getString(R.string.password_error);
		}

		if (!np.equals(rp)) {
			return getString(R.string.password_dismatch);
		}
		AESUtils.saveMasterPassword(sp, np, hint);
		return null;
	}

	private void createNewPassword() {
		setContentView(R.layout.master_password_new);

		final EditText newPasswordText = (EditText) findViewById(R.id.newPasswordEditText);
		final EditText verifyPasswordText = (EditText) findViewById(R.id.verifyPasswordEditText);
		final EditText hintPasswordText = (EditText) findViewById(R.id.hintEditText);
		Button ok = (Button) findViewById(R.id.okBtn);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String np = newPasswordText.getText().toString();
				String rp = verifyPasswordText.getText().toString();
				String hint = hintPasswordText.getText().toString();

				// Any non-null result is used directly as the dialog message.
				String res = saveNewPassword(np, rp, hint);

				if (res == null) {
					Intent intent = new Intent();
					intent.setClass(MasterPassword.this, PasswordSafe.class);
					startActivity(intent);
					finish();
				} else {
					AlertDialog.Builder alert = new AlertDialog.Builder(MasterPassword.this);
					alert.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.warning).setMessage(res).create().show();
				}
			}
		});

		Button cancel = (Button) findViewById(R.id.cancelBtn);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing is saved, so the next launch shows this creation form again.
				finish();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Called on every pause, including the one that follows finish() after a successful login.
		TimeoutTracker.clearTrack(this);
	}
}
