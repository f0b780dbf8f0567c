package com.draravel.safe.security;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The older encryption: AES with a key derived from a fixed seed, one seed for the paid version
 * and one for the rest, so that text encrypted once decrypts in every later run.
 */
public class LegacyAESUtils {

	private static final String SEED = "draravel.safe.legacy";

	private static final String PAID_SEED = "draravel.safe.legacy.paid";

	public static String encrypt(String clear, boolean paid) throws Exception {
		// ECB with PKCS5 padding and no IV; the cipher text is returned as hex.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, getKey(paid));
		return AESUtils.toHex(cipher.doFinal(clear.getBytes("UTF-8")));
	}

	public static String decrypt(String encrypted, boolean paid) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, getKey(paid));
		// decrypt must get the same paid flag that encrypt got; with the other key decryption
		// fails or yields other text.
		return new String(cipher.doFinal(AESUtils.toByte(encrypted)), "UTF-8");
	}

	private static SecretKeySpec getKey(boolean paid) throws Exception {
		// The key is the first 16 bytes of the seed's SHA-256 digest, an AES-128 key; a given seed
		// always gives the same key.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest((paid ? PAID_SEED : SEED).getBytes("UTF-8"));
		return new SecretKeySpec(digest, 0, 16, "AES");
	}
}
