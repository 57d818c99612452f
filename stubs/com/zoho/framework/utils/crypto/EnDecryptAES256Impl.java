// Stand-in for the host framework's AES-256 encryptor: AES/GCM with a random IV, written as Base64
// text. Its key is kept in the server home's conf folder, made on first use.
package com.zoho.framework.utils.crypto;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EnDecryptAES256Impl {
	private static final int IV_LENGTH = 12;
	private static final int KEY_LENGTH = 32;

	public String encrypt(String plainText) throws GeneralSecurityException, IOException {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		byte[] encrypted = getCipher(Cipher.ENCRYPT_MODE, iv).doFinal(plainText.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array());
	}

	public String decrypt(String cipherText) throws GeneralSecurityException, IOException {
		byte[] data = Base64.getDecoder().decode(cipherText);
		Cipher cipher = getCipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, IV_LENGTH));
		return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
	}

	private Cipher getCipher(int mode, byte[] iv) throws GeneralSecurityException, IOException {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(getKey(), "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}

	private byte[] getKey() throws IOException {
		Path keyFile = Paths.get(System.getProperty("user.dir"), "..", "conf", "aes256.key");
		if (Files.notExists(keyFile)) {
			byte[] key = new byte[KEY_LENGTH];
			new SecureRandom().nextBytes(key);
			Files.write(keyFile, Base64.getEncoder().encode(key));
		}
		return Base64.getDecoder().decode(Files.readAllBytes(keyFile));
	}
}
