/*
 * Lets the user browse writable folders on external storage and returns the chosen folder's path
 * under FILE_PATH as the activity result. Two header rows sit above the folder list. Tapping
 * "select folder" returns currentFolder, tapping "back to parent" moves up, and tapping a folder
 * moves into it. Each move calls listFiles, which reloads the adapter and sets the title to the
 * current path. If storage is not mounted, only a toast is shown and no list or listener is set
 * up.
 */
package com.draravel.safe;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.draravel.safe.core.POJOListAdapter;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FilePicker extends AbstractListView {

	private static final String PARENT_STAMP = "parent stamp";
	private static final String EXPORT_STAMP = "export stamp";

	private POJOListAdapter<File> adapter;

	private File rootFolder;
	private File currentFolder;

	private LayoutInflater mInflater;
	/**
	 * Only chooses the hint toast. It defaults to CSV when the extra is missing.
	 */
	private int status = Constants.STATUS_CSV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		String sdcardState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(sdcardState)) {
			Toast.makeText(this, getText(R.string.no_sd_card), Toast.LENGTH_LONG).show();
		} else {
			rootFolder = Environment.getExternalStorageDirectory();
			currentFolder = rootFolder;

			status = getIntent().getIntExtra(Constants.CSV_OR_BACKUP, Constants.STATUS_CSV);

			getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					// Header rows have no data item, so file can be null here. That is why the tag
					// checks come before file is used.
					File file = (File) parent.getItemAtPosition(position);

					if (EXPORT_STAMP.equals(view.getTag())) {
						getIntent().putExtra(Constants.FILE_PATH, currentFolder.getPath());
						setResult(RESULT_OK, getIntent());
						finish();
					} else if (PARENT_STAMP.equals(view.getTag())) {

						// Going up stops only at the filesystem root, not at rootFolder.
						if (currentFolder.getParentFile() != null) {
							currentFolder = currentFolder.getParentFile();
							listFiles();
						}

					} else if (file.isDirectory()) {
						currentFolder = file;
						listFiles();
					}
				}
			});

			// add export folder
			View exportView = mInflater.inflate(R.layout.file, getListView(), false);
			ImageView icon = (ImageView) exportView.findViewById(R.id.icon);
			icon.setImageResource(R.drawable.select);
			TextView name = (TextView) exportView.findViewById(R.id.name);
			name.setText(getText(R.string.select_folder));
			exportView.setTag(EXPORT_STAMP);
			getListView().addHeaderView(exportView);

			// add parent folder
			View parentView = mInflater.inflate(R.layout.file, getListView(), false);
			icon = (ImageView) parentView.findViewById(R.id.icon);
			icon.setImageResource(R.drawable.x_back);
			name = (TextView) parentView.findViewById(R.id.name);
			name.setText(getText(R.string.back_to_parent));
			parentView.setTag(PARENT_STAMP);

			getListView().addHeaderView(parentView);

			// The adapter starts with no items. listFiles fills it before it is attached to the
			// list.
			adapter = new POJOListAdapter<File>(this, R.layout.file) {

				@Override
				protected void bindView(View view, Context context, final File obj) {
					ImageView icon = (ImageView) view.findViewById(R.id.icon);

					if (obj.isDirectory()) {
						icon.setImageResource(R.drawable.category);
					} else {
						icon.setImageResource(R.drawable.file);
					}

					TextView name = (TextView) view.findViewById(R.id.name);
					name.setText(obj.getName());

				}

			};

			// listFiles runs before setAdapter, and its notify step is skipped on this first call.
			listFiles();
			getListView().setAdapter(adapter);

			// STATUS_CSV means a CSV export folder and STATUS_BACKUP a backup folder; other values
			// show no hint.
			if (status == Constants.STATUS_CSV) {
				Toast.makeText(this, getText(R.string.choose_folder_csv), Toast.LENGTH_LONG).show();
			} else if (status == Constants.STATUS_BACKUP) {
				Toast.makeText(this, getText(R.string.choose_folder_backup), Toast.LENGTH_LONG).show();
			}

		}
	}

	private void listFiles() {
		List<File> fileList = new ArrayList<File>();
		File[] children = currentFolder.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				// Only writable directories are offered, so every row is a folder that could be
				// chosen.
				return pathname.isDirectory() && pathname.canWrite();
			}
		});
		// unreadable folders yield no children
		if (children != null) {
			fileList.addAll(Arrays.asList(children));
		}

		Collections.sort(fileList, new Comparator<File>() {
			@Override
			public int compare(File object1, File object2) {
				// Names are sorted ignoring case, so "music" comes before "Pictures".
				return object1.getName().toLowerCase().compareTo(object2.getName().toLowerCase());
			}
		});

		adapter.setInput(fileList);
		setTitle(currentFolder.getPath());

		// On the first call from onCreate the adapter is not attached yet, so there is nothing to
		// notify.
		if (getListView().getAdapter() != null)
			adapter.notifyDataSetChanged();
	}
}
