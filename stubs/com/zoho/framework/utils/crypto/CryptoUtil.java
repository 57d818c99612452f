// Stand-in for the host framework's crypto utilities: encryption through the instance set, an
// EnDecryptAES256Impl by default.
package com.zoho.framework.utils.crypto;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class CryptoUtil {
	private static EnDecryptAES256Impl enDecryptInstance = new EnDecryptAES256Impl();

	public static void setEnDecryptInstance(EnDecryptAES256Impl instance) {
		enDecryptInstance = instance;
	}

	public static String encrypt(String plainText) throws GeneralSecurityException, IOException {
		return enDecryptInstance.encrypt(plainText);
	}

	public static String decrypt(String cipherText) throws GeneralSecurityException, IOException {
		return enDecryptInstance.decrypt(cipherText);
	}
}
