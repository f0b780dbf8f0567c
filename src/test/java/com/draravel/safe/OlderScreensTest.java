/*
 * Tests the two file screens, each opened with the backup flag. FileLoader finds backup files and
 * returns the path of the tapped one; FilePicker browses folders on external storage and returns
 * the path of the chosen folder.
 */
package com.draravel.safe;

import static com.draravel.safe.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void fileLoaderFindsBackupFilesAndReturnsTheTappedOne() throws Exception {
		// An empty Safe.BAKX file in a temporary folder; the loader must list it by its path.
		File backup = new File(folder.newFolder("Saved"), "Safe.BAKX");
		assertTrue(backup.createNewFile());
		Intent intent = new Intent(app(), FileLoader.class).putExtra("csv or backup", Constants.STATUS_BACKUP);
		FileLoader loader = Robolectric.buildActivity(FileLoader.class, intent).setup().get();

		ListView list = loader.findViewById(android.R.id.list);
		int found = -1;
		// The list fills over time, so it is checked every 100 ms, with the main looper idled, for
		// up to 300000 ms, which is five minutes, until the file appears.
		for (long end = System.currentTimeMillis() + 300_000; found == -1 && System.currentTimeMillis() < end;) {
			Thread.sleep(100);
			idle();
			for (int i = 0; i < list.getCount(); i++) {
				if (backup.getPath().equals(((File) list.getItemAtPosition(i)).getPath())) {
					found = i;
				}
			}
		}
		// Tapping the found row finishes the loader with the file's path in the "path" extra.
		list.performItemClick(null, found, found);
		assertTrue(loader.isFinishing());
		assertEquals(backup.getPath(), shadowOf(loader).getResultIntent().getStringExtra("path"));
	}

	@Test
	public void filePickerBrowsesWritableFoldersAndReturnsTheChosenOne() {
		// Marked as mounted so that the storage directory counts as available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File root = Environment.getExternalStorageDirectory();
		File backups = new File(root, "Backups");
		assertTrue(backups.mkdirs());
		Intent intent = new Intent(app(), FilePicker.class).putExtra("csv or backup", Constants.STATUS_BACKUP);
		FilePicker picker = Robolectric.buildActivity(FilePicker.class, intent).setup().get();
		// The title shows the path of the folder being browsed.
		assertEquals(root.getPath(), picker.getTitle().toString());

		ListView list = picker.findViewById(android.R.id.list);
		// Items start after the header rows; Backups is the only folder, so it comes first.
		int first = list.getHeaderViewsCount();
		assertEquals(backups, list.getItemAtPosition(first));
		layout(list);
		// Tapping a folder opens it, and the title follows.
		shadowOf(list).performItemClick(first);
		assertEquals(backups.getPath(), picker.getTitle().toString());

		// Position 0 is a header; tapping it returns the folder now shown instead of opening
		// another.
		shadowOf(list).performItemClick(0);
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(backups.getPath(), shadowOf(picker).getResultIntent().getStringExtra("path"));
	}
}
