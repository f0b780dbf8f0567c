/*
 * Asks the user to grant access to a document tree and passes the answer to a thread waiting in
 * IOUtils.openDocumentOutputStream, through the shared TREE_DOC_FEEDBACK object. OK clears the
 * cancel flag and opens the system folder picker with the caller's request code. Cancel, back, or
 * a failure to start the picker sets the flag and wakes the waiting thread.
 */
package com.draravel.safe.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.draravel.safe.R;

public class GrantAccessDialog extends AlertDialog implements DialogInterface.OnCancelListener {

	public GrantAccessDialog(final Activity activity, final int requestCode) {
		super(activity);

		setButton(DialogInterface.BUTTON_POSITIVE, activity.getText(R.string.ok),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {

						// OK only clears the flag; it does not wake the waiting thread here.
						IOUtils.TREE_DOC_FEEDBACK.cancel = false;

						try {
							Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
							activity.startActivityForResult(intent, requestCode);
						} catch (Exception e) {
							// If the picker cannot be started, this falls back to the cancel path
							// so the waiting thread is not left blocked.
							onCancel(dialog);
						}
					}
				});

		setButton(DialogInterface.BUTTON_NEGATIVE, activity.getText(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						onCancel(dialog);
					}
				});

		setOnCancelListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The custom view is set before super.onCreate so that AlertDialog builds its layout with
		// it.
		View v = LayoutInflater.from(getContext()).inflate(R.layout.grant_access, null, false);
		setView(v);

		TextView t = (TextView) v.findViewById(R.id.message);
		t.setText(getContext().getString(R.string.grant_access));

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// The flag is set before notify so the woken thread reads true; notify is called while
		// holding the monitor, as Object.notify requires.
		IOUtils.TREE_DOC_FEEDBACK.cancel = true;
		synchronized (IOUtils.TREE_DOC_FEEDBACK) {
			IOUtils.TREE_DOC_FEEDBACK.notify();
		}
	}

}
