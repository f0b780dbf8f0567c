/*
 * Scans the whole filesystem from the root on a background thread for files whose lowercased names
 * end in ".csv" or ".bakx", picked by the intent's CSV_OR_BACKUP extra, then lists them sorted and
 * returns the tapped file's path as the activity result. onCreate builds the list and a
 * cancellable spinner, then starts the thread. The thread fills the shared result list and posts
 * MSG_FINISH through the StaticHandler, and handleMessage closes the dialog and hands the list to
 * the adapter. The volatile stop flag, set on cancel or onDestroy, cuts the recursive walk short
 * and keeps the finish message from being sent.
 */
package com.draravel.safe;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.draravel.safe.core.POJOListAdapter;
import com.draravel.safe.core.StaticHandler;
import com.draravel.safe.core.StringUtils;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class FileLoader extends AbstractListView implements StaticHandler.MessageHandler {

	private static final String TYPE_CSV = ".csv";
	private static final String TYPE_BAKX = ".bakx";

	private static final int MSG_FINISH = 1;

	private POJOListAdapter<File> adapter;

	/**
	 * Written on the UI thread and read by the scanning thread, so it is volatile and the walk
	 * sees a cancel at its next folder.
	 */
	private volatile boolean stop = false;
	private ProgressDialog progressDialog;

	private String type;
	private String toastMsg;

	private Handler handler = new StaticHandler(FileLoader.this);

	/**
	 * Filled only by the scanning thread and read in handleMessage, which runs after the thread
	 * has finished with it and sent MSG_FINISH.
	 */
	private List<File> result;

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_FINISH:

			try {
				// Any error while closing the dialog is swallowed, so the list is still filled and
				// the hint toast still shown.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			} catch (Throwable e) {

			}

			adapter.setInput(result);
			adapter.notifyDataSetChanged();

			Toast.makeText(FileLoader.this, toastMsg, Toast.LENGTH_LONG).show();

			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// STATUS_CSV selects CSV import; any other value selects backup restore.
		int status = getIntent().getIntExtra(Constants.CSV_OR_BACKUP, Constants.STATUS_CSV);

		String emptyMsg;

		if (status == Constants.STATUS_CSV) {
			type = TYPE_CSV;
			emptyMsg = getString(R.string.no_csv);
			toastMsg = getString(R.string.choose_csv_import);

		} else {
			type = TYPE_BAKX;
			emptyMsg = getString(R.string.no_bakx);
			toastMsg = getString(R.string.choose_backup_restore);
		}

		TextView textView = (TextView) findViewById(R.id.empty);
		textView.setText(emptyMsg);
		getListView().setEmptyView(textView);

		adapter = new POJOListAdapter<File>(this, R.layout.file_entry, Collections.<File> emptyList()) {

			// The formatter comes from StringUtils once per adapter and is reused for every row's
			// modification date.
			private DateFormat fmt = StringUtils.getDateTimeFormat(getContentResolver());

			@Override
			protected View newView(ViewGroup parent, int position) {
				View view = super.newView(parent, position);

				// bindView reads this holder back from the tag, so it depends on every row being
				// built here first.
				ViewHolder holder = new ViewHolder();
				holder.nameText = (TextView) view.findViewById(R.id.name);
				holder.pathText = (TextView) view.findViewById(R.id.path);
				holder.dateText = (TextView) view.findViewById(R.id.date);

				view.setTag(holder);

				return view;
			}

			@Override
			protected void bindView(View view, Context context, final File obj) {
				ViewHolder holder = (ViewHolder) view.getTag();

				holder.nameText.setText(obj.getName());

				holder.pathText.setText(obj.getPath());
				holder.dateText.setText(getString(R.string.lastModified) + ": " + fmt.format(new Date(obj.lastModified())));

			}

			final class ViewHolder {
				TextView nameText;
				TextView pathText;
				TextView dateText;

			}

		};

		getListView().setAdapter(adapter);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				File file = (File) parent.getItemAtPosition(position);

				// The launching intent is reused as the result, now carrying the chosen file's
				// path under FILE_PATH.
				getIntent().putExtra(Constants.FILE_PATH, file.getPath());
				setResult(RESULT_OK, getIntent());
				finish();
			}
		});

		// The "no files" text stays hidden during the scan, so it does not show before any result
		// exists.
		textView.setVisibility(View.INVISIBLE);

		stop = false;

		progressDialog = new ProgressDialog(this);

		progressDialog.setMessage(getResources().getText(R.string.scan));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);

		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				stop = true;
				finish();
			}
		});

		progressDialog.show();

		new Thread() {
			@Override
			public void run() {
				result = new ArrayList<File>();

				// The walk starts at "/" and covers every readable folder that is not a link.
				filterFiles(new File("/"), result);

				// After a cancel, or once the screen is gone, sorting and posting the result are
				// skipped.
				if (!stop) {
					Collections.sort(result, new Comparator<File>() {
						@Override
						public int compare(File object1, File object2) {
							// Paths are compared case-insensitively, so "/a/B.csv" sorts before
							// "/a/c.csv". Names break a tie only when the paths are equal ignoring
							// case.
							int result = object1.getPath().toLowerCase().compareTo(object2.getPath().toLowerCase());

							if (result == 0) {
								result = object1.getName().toLowerCase().compareTo(object2.getName().toLowerCase());
							}

							return result;
						}
					});
				}

				if (!stop) {
					Message msg = new Message();
					msg.what = MSG_FINISH;
					handler.sendMessage(msg);
				}
			}
		}.start();

	}

	/**
	 * A scan still running when the screen goes is stopped, and its dialog is closed with it.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		stop = true;
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * build up the file list recursively
	 */
	private void filterFiles(File parent, List<File> fileList) {

		// Checked on entry to every folder, so a cancel stops the walk at the next directory it
		// reaches.
		if (stop) {
			return;
		}

		if (parent == null) {
			return;
		}

		// Linked folders are not followed, so a link pointing back up the tree cannot make the
		// recursion loop.
		if (isLinkedFile(parent)) {
			return;
		}

		File[] children = null;
		try {
			// listFiles gives null for unreadable folders, and that folder is skipped.
			children = parent.listFiles();
			if (children == null) {
				return;
			}
		} catch (SecurityException e) {
			Log.e(Constants.TAG, "Error when parsing file: " + parent.getName());
			return;
		}

		for (File child : children) {
			if (child.isDirectory()) {
				filterFiles(child, fileList);
			} else {
				// The suffix match ignores case, so "DATA.CSV" is picked up for ".csv".
				if (child.getName().toLowerCase().endsWith(type)) {
					fileList.add(child);
				}
			}
		}
	}

	/**
	 * return true if the java.io.File is a symbolic linked file
	 */
	private boolean isLinkedFile(File file) {
		boolean isLinked = false;
		try {

			File fileInCanDir;
			// The root has no parent, so it is compared against itself and is never counted as a
			// link.
			if (file.getParent() == null) {
				fileInCanDir = file;
			} else {
				// The parent is made canonical first, so only the last path element decides. A
				// plain folder under a linked parent gives the same canonical and absolute path,
				// and is not counted as a link.
				File canDir = file.getParentFile().getCanonicalFile();
				fileInCanDir = new File(canDir, file.getName());
			}
			isLinked = !fileInCanDir.getCanonicalFile().equals(fileInCanDir.getAbsoluteFile());
		} catch (IOException e) {
			// An I/O error counts as "not linked", so the walk still tries to list that folder.
			isLinked = false;
		}

		return isLinked;
	}
}
