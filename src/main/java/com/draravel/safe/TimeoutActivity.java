/*
 * Shows a lock screen that blocks the app until the master password is typed again, with screen
 * capture turned off on API 11 and above. A correct password is checked by
 * AESUtils.checkMasterPassword against the shared preference file. It then clears the timeout
 * record through TimeoutTracker.clearTrack and closes the screen; a wrong one shows a warning
 * dialog. The hint button shows the stored hint from the same preferences, but only when it is
 * non-empty. The back key is consumed, so only the right password closes the screen.
 */
package com.draravel.safe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.draravel.safe.security.AESUtils;

public class TimeoutActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps the password screen out of screenshots and the recent-apps thumbnail;
        // the level check skips it on older platforms.
        if (Constants.API_LEVEL >= 11) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.master_password_back);
        // sp must be set here, before either click listener can run, because both listeners read
        // it.
        sp = getSharedPreferences(Constants.PREF_FILE, Context.MODE_PRIVATE);

        final EditText passwordText = (EditText) findViewById(R.id.passwordEditText);

        final Button hintBtn = (Button) findViewById(R.id.hintBtn);
        hintBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String hint = sp.getString(Constants.PREF_HINT, null);
                if (hint != null && hint.length() > 0) {
                    Toast t = Toast.makeText(TimeoutActivity.this,
                            getString(R.string.password_hint, hint), Toast.LENGTH_LONG);
                    t.show();
                }
            }
        });

        Button okBtn = (Button) findViewById(R.id.okBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                String pwd = passwordText.getText().toString();
                if (AESUtils.checkMasterPassword(sp, pwd)) {
                    // Storing -1 as the track makes the next TimeoutTracker.isTimeout call report
                    // no timeout and start a fresh interval.
                    TimeoutTracker.clearTrack(TimeoutActivity.this);
                    finish();
                } else {
                    new AlertDialog.Builder(TimeoutActivity.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.warning).setMessage(R.string.password_error)
                            .create().show();
                }
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key; otherwise the activity would finish without the
        // password being checked.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private SharedPreferences sp;
}
