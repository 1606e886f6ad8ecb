/*
 * Encrypts and decrypts text under a password, with both directions sharing the private key
 * derivation. Each encrypt call draws a fresh salt and IV, so the same text and password give a
 * different result every time. Decrypt splits the decoded bytes by the fixed lengths: salt first,
 * IV next, then the sealed bytes. It derives the same key again from the salt it reads.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based encryption of the license file. The key is derived from the password with
 * PBKDF2 and a random salt; the text is sealed with AES-GCM, so a wrong password always fails with
 * a BadPaddingException. The result is Base64 of salt, IV and cipher text.
 */
public class PbeCipher {

	/**
	 * These fixed lengths are how decrypt finds where the salt, IV and sealed bytes start, so
	 * texts written with other lengths cannot be read back.
	 */
	private static final int SALT_LENGTH = 16;
	private static final int IV_LENGTH = 12;
	/**
	 * Key derivation depends on this count, so encrypt and decrypt must use the same value.
	 */
	private static final int ITERATIONS = 65536;

	public String encrypt(String password, String plainText) throws InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchPaddingException, InvalidAlgorithmParameterException,
			UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException {
		final SecureRandom random = new SecureRandom();
		final byte[] salt = new byte[SALT_LENGTH];
		final byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(salt);
		random.nextBytes(iv);
		final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// A 128-bit tag is appended, so sealed is 16 bytes longer than the text. For example, 10
		// UTF-8 bytes give 26 sealed bytes and 16 + 12 + 26 = 54 bytes in total.
		cipher.init(Cipher.ENCRYPT_MODE, key(password, salt), new GCMParameterSpec(128, iv));
		final byte[] sealed = cipher.doFinal(plainText.getBytes("UTF-8"));
		return Base64.getEncoder().encodeToString(
				ByteBuffer.allocate(salt.length + iv.length + sealed.length).put(salt).put(iv).put(sealed).array());
	}

	/** Throws IllegalArgumentException when the text is not Base64. */
	public String decrypt(String password, String cipherText) throws InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchPaddingException, InvalidAlgorithmParameterException,
			UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException {
		final byte[] all = Base64.getDecoder().decode(cipherText.trim());
		// This only guarantees that the salt and IV are present before they are sliced out.
		if (all.length < SALT_LENGTH + IV_LENGTH) {
			throw new IllegalBlockSizeException("license text too short");
		}
		final byte[] salt = java.util.Arrays.copyOfRange(all, 0, SALT_LENGTH);
		final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// The IV is read in place from offsets 16 to 27 of the decoded bytes.
		cipher.init(Cipher.DECRYPT_MODE, key(password, salt), new GCMParameterSpec(128, all, SALT_LENGTH, IV_LENGTH));
		final byte[] plain = cipher.doFinal(all, SALT_LENGTH + IV_LENGTH, all.length - SALT_LENGTH - IV_LENGTH);
		return new String(plain, "UTF-8");
	}

	private static SecretKeySpec key(String password, byte[] salt)
			throws NoSuchAlgorithmException, InvalidKeySpecException {
		final PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256);
		// A 256-bit derived key makes this AES-256.
		final byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		spec.clearPassword();
		return new SecretKeySpec(key, "AES");
	}
}
