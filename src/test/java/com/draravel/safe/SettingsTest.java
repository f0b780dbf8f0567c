/*
 * Drives the main screen's settings list under Robolectric and checks what each of its entries
 * does, from password changes and the lock timeout to deletion, upgrade, migration and folder
 * access. Each test builds one PasswordSafe through the shared controller, opens the settings
 * list, taps an entry by its index and then works the dialog it shows with the Ui helpers. Stored
 * state lives in the app's preferences and database, so tests seed those before start() creates
 * the activity. Later steps read back started intents, dialog messages or stored values to prove
 * the effect.
 */
package com.draravel.safe;

import static com.draravel.safe.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.draravel.safe.core.GrantAccessDialog;
import com.draravel.safe.core.IOUtils;
import com.draravel.safe.security.AESUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Positions of the rows in the settings list, in the order the lite build shows them. choose()
	 * passes each one as both position and id, so a change to the list's order changes which
	 * dialog every test reaches.
	 */
	private static final int CHANGE_PASSWORD = 0, TIMEOUT = 1, DELETE = 2, UPGRADE = 3, HELP = 4, ABOUT = 5;

	/**
	 * One controller per test instance. resumeAfterIdle and the migration test drive its lifecycle
	 * after start() has created the activity, so start() must run first.
	 */
	private final ActivityController<PasswordSafe> controller = Robolectric.buildActivity(PasswordSafe.class);

	private PasswordSafe activity;

	private PasswordSafe start() {
		// setup() takes the activity through create, start and resume and makes it visible, so its
		// buttons can be clicked at once.
		activity = controller.setup().get();
		return activity;
	}

	private ListView openSettings() {
		click(activity, R.id.settingsBtn);
		// The settings button shows an alert whose custom view is the list; the cast holds only
		// while that view is a ListView.
		return (ListView) shadowOf(latestAlert()).getView();
	}

	/** Taps an item of the settings list and returns the dialog that it opens. */
	private AlertDialog choose(int item) {
		// A null view still reaches the list's item-click listener, which opens the next dialog.
		// idle() lets any posted dialog work run before latestAlert reads it.
		openSettings().performItemClick(null, item, item);
		idle();
		return latestAlert();
	}

	private static void fill(AlertDialog dialog, int id, String text) {
		((EditText) shadowOf(dialog).getView().findViewById(id)).setText(text);
	}

	@Test
	public void liteSettingsOfferTheUpgradeInsteadOfCsvAndBackup() {
		start();
		ListView list = openSettings();
		List<String> titles = new ArrayList<>();
		// getView with a null convertView builds each row fresh from the adapter, so the titles
		// can be read without laying the list out.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			titles.add(((TextView) row.findViewById(R.id.titleTextView)).getText().toString());
		}
		// Six rows, matching the indexes CHANGE_PASSWORD through ABOUT.
		assertEquals(6, titles.size());
		assertEquals("Upgrade to Full Version", titles.get(UPGRADE));
		assertFalse(titles.contains(activity.getString(R.string.import_csv)));
		assertFalse(titles.contains(activity.getString(R.string.backup_sd)));
	}

	@Test
	public void changeMasterPasswordLetsTheNewOneLogIn() {
		// Stored before start() so that the activity and the later login screen both read this
		// master password.
		AESUtils.saveMasterPassword(prefs(), "old", "");
		start();
		AlertDialog dialog = choose(CHANGE_PASSWORD);
		fill(dialog, R.id.currentPasswordEditText, "old");
		fill(dialog, R.id.newPasswordEditText, "new");
		fill(dialog, R.id.verifyPasswordEditText, "new");
		fill(dialog, R.id.hintEditText, "newer");
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.master_password_changed), message(latestAlert()));

		// A new MasterPassword screen reads the same preferences, so logging in with "new" and
		// reaching PasswordSafe proves the change was stored and not only reported.
		MasterPassword login = Robolectric.buildActivity(MasterPassword.class).setup().get();
		type(login, R.id.passwordEditText, "new");
		click(login, R.id.okBtn);
		assertEquals(PasswordSafe.class.getName(), nextStarted(login).getComponent().getClassName());
	}

	@Test
	public void changeMasterPasswordRejectsEachBadEntry() {
		AESUtils.saveMasterPassword(prefs(), "old", "");
		start();
		// saveNewPassword returns the message to show. Each call breaks one rule, and the last
		// assert shows that none of the rejected calls replaced the stored password.
		assertEquals(activity.getString(R.string.new_pw_empty), activity.saveNewPassword("old", "", "", ""));
		assertEquals(activity.getString(R.string.password_dismatch), activity.saveNewPassword("old", "a", "b", ""));
		assertEquals(activity.getString(R.string.current_pw_empty), activity.saveNewPassword("", "a", "a", ""));
		assertEquals(activity.getString(R.string.current_pw_wrong), activity.saveNewPassword("bad", "a", "a", ""));
		assertTrue(AESUtils.checkMasterPassword(prefs(), "old"));
	}

	/**
	 * The idle stamp is written between pause and resume, so resume reads this backdated value.
	 * For example, 61_000 makes the activity see 61 seconds of idle time.
	 */
	private void resumeAfterIdle(long idleMillis) {
		controller.pause();
		prefs().edit().putLong("timeout_track", System.currentTimeMillis() - idleMillis).commit();
		controller.resume();
	}

	@Test
	public void timeoutSettingLocksTheAppOnlyAfterTheChosenSpan() {
		start();
		AlertDialog dialog = choose(TIMEOUT);
		// Row 2 of the timeout choices stores 60 in "timeout_span". Compared against the
		// millisecond stamps below, it acts as seconds: 30 s idle starts nothing, while 61 s
		// starts TimeoutActivity.
		dialog.getListView().performItemClick(null, 2, 2);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(60, prefs().getInt("timeout_span", 0));

		resumeAfterIdle(30_000);
		assertNull(nextStarted(activity));
		resumeAfterIdle(61_000);
		assertEquals(TimeoutActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

		// A span of -1 turns the lock off: even an hour of idle time starts nothing.
		prefs().edit().putInt("timeout_span", -1).commit();
		resumeAfterIdle(3_600_000);
		assertNull(nextStarted(activity));
	}

	@Test
	public void timeoutScreenClosesOnlyOnTheRightPassword() {
		AESUtils.saveMasterPassword(prefs(), "s3cret", "");
		TimeoutActivity lock = Robolectric.buildActivity(TimeoutActivity.class).setup().get();

		// Back is sent as a down and an up event, as a device would send it; the lock screen must
		// stay open.
		lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(lock.isFinishing());

		type(lock, R.id.passwordEditText, "wrong");
		click(lock, R.id.okBtn);
		assertEquals(lock.getString(R.string.password_error), message(latestAlert()));
		assertFalse(lock.isFinishing());

		type(lock, R.id.passwordEditText, "s3cret");
		click(lock, R.id.okBtn);
		assertTrue(lock.isFinishing());
		// After the right password the idle stamp is set to -1.
		assertEquals(-1, prefs().getLong("timeout_track", 0));
	}

	@Test
	public void deleteCheckedRecordsThenRemoveAllAfterConfirmation() {
		// Three records with one "User" field each are saved before start(), so the activity loads
		// them into its list.
		save("Alpha", null, "User", "a");
		save("Beta", null, "User", "b");
		save("Gamma", null, "User", "c");
		start();

		AlertDialog dialog = choose(DELETE);
		ListView records = (ListView) shadowOf(dialog).getView();
		// With the records listed as Alpha, Beta, Gamma, row 1 is expected to be Beta. Afterwards
		// two remain, and Beta is no longer in second place.
		records.setItemChecked(1, true);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, passwords().size());
		assertNotEquals("Beta", passwords().get(1).title);

		dialog = choose(DELETE);
		// The neutral button asks for confirmation first; only the confirm dialog's positive
		// button empties both the table and the main list.
		press(dialog, AlertDialog.BUTTON_NEUTRAL);
		AlertDialog confirm = latestAlert();
		assertEquals(activity.getString(R.string.deleteConfirmDesc), message(confirm));
		press(confirm, AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, passwords().size());
		assertEquals(0, ((ExpandableListView) activity.findViewById(R.id.entryList)).getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void helpOpensTheBrowserAndAboutShowsTheVersionWithUpgrade() {
		start();
		choose(HELP);
		Intent help = nextStarted(activity);
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		// Only the scheme is checked, so the help address itself can change without breaking this
		// test.
		assertEquals("http", help.getData().getScheme());

		AlertDialog about = choose(ABOUT);
		// The version text shown is expected to read "Ver. 1.0".
		assertEquals("Ver. 1.0", ((TextView) shadowOf(about).getView().findViewById(R.id.versionText)).getText().toString());
		assertEquals(activity.getString(R.string.upgrade), about.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		press(about, AlertDialog.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.upgradeDesc), shadowOf(latestAlert()).getTitle().toString());
	}

	@Test
	public void upgradeOpensTheStoreAndMigrateNeedsTheFullVersion() throws Exception {
		start();
		// The positive button of the upgrade dialog opens the store page for the full version's
		// package.
		press(choose(UPGRADE), AlertDialog.BUTTON_POSITIVE);
		Intent store = nextStarted(activity);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().endsWith("id=" + Constants.FULL_VERSION_PACKAGE_NAME));

		// The neutral button starts migration. Its confirm dialog checks for the full version, and
		// without it shows fullVersionNotFound and starts nothing.
		press(choose(UPGRADE), AlertDialog.BUTTON_NEUTRAL);
		press(latestAlert(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.fullVersionNotFound), message(latestAlert()));
		assertNull(nextStarted(activity));

		// Installing a bare PackageInfo under the full package name lets the same path go on to
		// ask for a document to create.
		PackageInfo full = new PackageInfo();
		full.packageName = Constants.FULL_VERSION_PACKAGE_NAME;
		shadowOf(activity.getPackageManager()).installPackage(full);
		press(choose(UPGRADE), AlertDialog.BUTTON_NEUTRAL);
		press(latestAlert(), AlertDialog.BUTTON_POSITIVE);
		Intent request = nextStarted(activity);
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());

		// The export still writes the backup when the screen goes before it runs.
		List<Runnable> tasks = new ArrayList<>();
		// AsyncTask runs are collected instead of executed, so the export can be run after the
		// activity is destroyed.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		File backup = File.createTempFile("migrate", ".bakx");
		backup.deleteOnExit();
		// Hands the temp file back as the CREATE_DOCUMENT result, which queues the export task.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
		controller.pause().stop().destroy();
		// The first queued runnable is the export. Running it after destroy, then idling for
		// anything it posts, must still leave bytes in the file.
		tasks.get(0).run();
		idle();
		assertTrue(backup.length() > 0);
	}

	/** Asks for folder access from a worker thread, as IOUtils does, and returns that thread. */
	private Thread askForAccess() throws InterruptedException {
		// The worker holds TREE_DOC_FEEDBACK's monitor while it asks and then waits on it, which
		// releases the monitor. The dialog's answer is expected to notify it.
		Thread worker = new Thread(() -> {
			synchronized (IOUtils.TREE_DOC_FEEDBACK) {
				activity.sendGrantPermission(IOUtils.TREE_DOC_FEEDBACK);
				try {
					IOUtils.TREE_DOC_FEEDBACK.wait();
				} catch (InterruptedException ignored) {
				}
			}
		});
		worker.start();
		// Polls, idling each time, until the request posted from the worker has been handled on
		// the main looper and a GrantAccessDialog is showing.
		while (!(ShadowDialog.getLatestDialog() instanceof GrantAccessDialog)) {
			Thread.sleep(10);
			idle();
		}
		return worker;
	}

	@Test
	public void grantDialogCancelReleasesTheWaitingCaller() throws Exception {
		start();
		Thread worker = askForAccess();
		press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
		// The timeout makes a missing notify fail the assert instead of hanging the run.
		worker.join(5000);
		assertFalse(worker.isAlive());
		assertTrue(IOUtils.TREE_DOC_FEEDBACK.cancel);
	}

	@Test
	public void grantedCardTreeIsKeptAndPrimaryStorageIgnored() throws Exception {
		start();
		Thread worker = askForAccess();
		press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		Intent request = nextStarted(activity);
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());

		// A tree on primary storage: the worker is released with cancel false, yet no "extSdUri"
		// is stored.
		Uri primary = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A");
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(primary));
		worker.join(5000);
		assertFalse(worker.isAlive());
		assertFalse(IOUtils.TREE_DOC_FEEDBACK.cancel);
		assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString("extSdUri", null));

		Uri card = Uri.parse("content://com.android.externalstorage.documents/tree/1A2B-3C4D%3A");
		// A second result, this time for a card volume's tree, is kept as "extSdUri". The worker
		// has already ended, so this checks only the stored value.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(card));
		assertEquals(card.toString(), PreferenceManager.getDefaultSharedPreferences(activity).getString("extSdUri", null));
	}
}
