/*
 * Turns strings into uppercase hex ciphertext, and back, using the cipher named by
 * Constants.ENCRYPT_METHOD. Key and IV hex strings come from native methods in the safe library,
 * and each is cached in a static field after its first use. If the new scheme throws, the public
 * encrypt and decrypt fall back to LegacyAESUtils, and only that path uses the paid flag. The same
 * helpers store and check the master password in SharedPreferences. unlock compares metadata from
 * another installed package with a native value.
 */
package com.draravel.safe.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.draravel.safe.Constants;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESUtils {

	private static final String HEX = "0123456789ABCDEF";
	
	static {
		// Runs when the class loads. If the library cannot be loaded, class initialization fails
		// and no method here can be used.
		System.loadLibrary("safe");
	}
	
	/**
	 * Stays null until getIk runs, then keeps the first native result for the rest of the process.
	 */
	private static String keyHex;
	private static String ivHex;

	private static native String ik();

	private static native String iv();
	
	private static native String il();

	/**
	 * getBytes uses the platform default charset, and the public decrypt below uses the same
	 * charset in new String. Catching Throwable also sends native link errors to the legacy path.
	 */
	public static String encrypt(String clear, boolean paid) throws Exception {
		try {
			byte[] encrypted = encrypt(clear.getBytes());
			return toHex(encrypted);
		} catch (Throwable e) {
			return LegacyAESUtils.encrypt(clear, paid);
		}
	}

	public static String decrypt(String encrypted, boolean paid)
			throws Exception {
		try {
			// Text that is not valid hex makes toByte throw, so legacy ciphertext ends up in the
			// fallback.
			byte[] decrypted = decrypt(toByte(encrypted));
			return new String(decrypted);
		} catch (Throwable e) {
			return LegacyAESUtils.decrypt(encrypted, paid);
		}
	}

	static String getIk() {
		if (keyHex == null) {
			keyHex = ik();
		}
		return keyHex;
	}

	static String getIv() {
		if (ivHex == null) {
			ivHex = iv();
		}
		return ivHex;
	}

	private static byte[] encrypt(byte[] byteClear) throws Exception {
		byte[] key = toByte(getIk());
		byte[] iv = toByte(getIv());

		SecretKeySpec skeySpec = new SecretKeySpec(key, Constants.ENCRYPT_METHOD);
		Cipher cipher = Cipher.getInstance(Constants.ENCRYPT_METHOD);
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv));

		return cipher.doFinal(byteClear);
	}

	private static byte[] decrypt(byte[] encryptedBytes) throws Exception {
		byte[] key = toByte(getIk());
		byte[] iv = toByte(getIv());

		SecretKeySpec skeySpec = new SecretKeySpec(key, Constants.ENCRYPT_METHOD);
		Cipher cipher = Cipher.getInstance(Constants.ENCRYPT_METHOD);
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv));

		return cipher.doFinal(encryptedBytes);
	}

	/**
	 * Reads two hex digits per byte. For example, "0AFF" becomes {10, -1}, because 255 narrows to
	 * -1. With an odd length the last character is ignored, and an empty string gives an empty
	 * array.
	 */
	static byte[] toByte(String hexString) {
		int len = hexString.length() / 2;
		byte[] result = new byte[len];
		for (int i = 0; i < len; i++)
			result[i] = Integer.valueOf(
					hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
		return result;
	}

	static String toHex(byte[] buf) {
		if (buf == null)
			return "";
		StringBuilder result = new StringBuilder(2 * buf.length);
		for (int i = 0; i < buf.length; i++) {
			appendHex(result, buf[i]);
		}
		return result.toString();
	}

	private static void appendHex(StringBuilder sb, byte b) {
		// The mask is needed because >> keeps the sign of a negative byte. For -1, (b >> 4) is -1,
		// and -1 & 0x0f gives 15, which is 'F'.
		sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
	}
	
	/**
	 * Returns false in three cases: the package is not installed, the metadata is missing, or the
	 * value does not match. Any error other than NameNotFoundException is logged.
	 */
	public static boolean unlock(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo("com.rhythm.hexise.safe.unlock", PackageManager.GET_META_DATA);
			String value = info.metaData.getString("com.draravel.safe.unlock_key");
			
			String unlockKey = il();
			return unlockKey.equals(value);
		} catch (PackageManager.NameNotFoundException e) {
			// ignore it
		} catch (Throwable e) {
			Log.e("com.draravel.safe", "Error during unlock: ", e);
		}
		return false;
	}
	
	/**
	 * The value is encrypted before any edit, so a failed encryption writes nothing. The three
	 * commits are separate writes.
	 */
	public static void saveMasterPassword(SharedPreferences prefs, String password, String hint){
		try {
			String encrypted = encrypt(password, false);
			prefs.edit().putString(Constants.PREF_PASS, encrypted).commit();
			// set new flag for master password encryption
			prefs.edit().putBoolean(Constants.PREF_MASTERKEY_ENCRYPTED, true).commit();
			prefs.edit().putString(Constants.PREF_HINT, hint).commit();
		} catch (Exception e) {
			Log.e(Constants.TAG, "Error when update master password: ", e);
		}
	}
	
	/**
	 * decrypt already falls back when the new scheme throws. The extra legacy attempt covers the
	 * case where new decryption succeeds but returns a different string.
	 */
	public static boolean checkMasterPassword(SharedPreferences prefs, String password){
		try {
			String masterKey = prefs.getString(Constants.PREF_PASS, null);
			String masterPassword = decrypt(masterKey, false);
			
			boolean valid = password.equals(masterPassword);
			
			// compatible with older ones: first try to decrypt with new mechanism, if failed try older
			if(!valid){
				masterPassword = LegacyAESUtils.decrypt(masterKey, false);
				valid = password.equals(masterPassword);
			}
			
			return valid;
		} catch (Exception e) {
			Log.e(Constants.TAG, "Error when decrypt master key.", e);
		}
		
		return false;
	}
}
