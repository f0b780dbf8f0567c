/*
 * Tests MasterPassword in its two modes. With no master password stored, it asks for a new one
 * twice plus a hint; with one stored, it asks for it and offers the hint. Each success must start
 * PasswordSafe and finish the screen. The stored value is checked in the preferences and through
 * AESUtils.
 */
package com.draravel.safe;

import static com.draravel.safe.Ui.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;

import com.draravel.safe.security.AESUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MasterPasswordTest {

	private MasterPassword start() {
		return Robolectric.buildActivity(MasterPassword.class).setup().get();
	}

	/**
	 * Success means PasswordSafe was started and this screen is finishing.
	 */
	private static void assertOpensSafe(MasterPassword activity) {
		Intent next = nextStarted(activity);
		assertEquals(PasswordSafe.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void firstStartSavesTheEncryptedPasswordAndOpensTheSafe() {
		MasterPassword activity = start();
		type(activity, R.id.newPasswordEditText, "s3cret");
		type(activity, R.id.verifyPasswordEditText, "s3cret");
		type(activity, R.id.hintEditText, "my pet");
		click(activity, R.id.okBtn);

		assertOpensSafe(activity);
		String stored = prefs().getString("master password", null);
		// The stored value must not contain the clear text, yet checkMasterPassword must still
		// accept that text.
		assertFalse(stored.contains("s3cret"));
		assertTrue(prefs().getBoolean("masterkey_encrypted", false));
		assertEquals("my pet", prefs().getString("hint", null));
		assertTrue(AESUtils.checkMasterPassword(prefs(), "s3cret"));
	}

	@Test
	public void firstStartWarnsOnEmptyOrMismatchedPasswordsAndCancelCloses() {
		MasterPassword activity = start();
		// With nothing typed, the screen gives password_error before it compares the two fields.
		click(activity, R.id.okBtn);
		assertEquals(activity.getString(R.string.password_error), message(latestAlert()));

		type(activity, R.id.newPasswordEditText, "one");
		type(activity, R.id.verifyPasswordEditText, "two");
		click(activity, R.id.okBtn);
		assertEquals(activity.getString(R.string.password_dismatch), message(latestAlert()));
		// Neither failure stores a password or leaves the screen.
		assertNull(prefs().getString("master password", null));
		assertNull(nextStarted(activity));

		click(activity, R.id.cancelBtn);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void loginOpensTheSafeOnlyWithTheRightPasswordAndHintShowsTheHint() {
		// Saved before start, so the screen opens in login mode with a hint button.
		AESUtils.saveMasterPassword(prefs(), "s3cret", "my pet");
		MasterPassword activity = start();
		assertNotNull(activity.findViewById(R.id.hintBtn));

		click(activity, R.id.hintBtn);
		assertEquals(activity.getString(R.string.password_hint, "my pet"), ShadowToast.getTextOfLatestToast());

		type(activity, R.id.passwordEditText, "wrong");
		click(activity, R.id.okBtn);
		AlertDialog warning = latestAlert();
		assertEquals(activity.getString(R.string.password_error), message(warning));
		assertNull(nextStarted(activity));
		// A wrong password leaves the safe locked.
		assertFalse(AESUtils.unlock(activity));

		type(activity, R.id.passwordEditText, "s3cret");
		click(activity, R.id.okBtn);
		assertOpensSafe(activity);
	}

	@Test
	public void anOlderPlainMasterKeyIsEncryptedAtStartAndStillLogsIn() {
		// A plain value with no masterkey_encrypted flag; start must encrypt it in place and still
		// accept the same password.
		prefs().edit().putString("master password", "s3cret").commit();
		MasterPassword activity = start();

		assertTrue(prefs().getBoolean("masterkey_encrypted", false));
		assertNotEquals("s3cret", prefs().getString("master password", null));

		type(activity, R.id.passwordEditText, "s3cret");
		click(activity, R.id.okBtn);
		assertOpensSafe(activity);
	}
}
