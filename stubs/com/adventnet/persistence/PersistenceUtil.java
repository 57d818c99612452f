// Stand-in for the host framework's persistence utilities: the DB password provider and the
// editing of the DB conf.
package com.adventnet.persistence;

import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.Properties;

public class PersistenceUtil {
	/** Decrypts the passwords stored in the DB conf. */
	public static class DBPasswordProvider {
		public String getPassword(String encryptedPassword) throws GeneralSecurityException, IOException {
			return CryptoUtil.decrypt(encryptedPassword);
		}
	}

	public static DBPasswordProvider getDBPasswordProvider(String dbName) {
		return new DBPasswordProvider();
	}

	public static void addKeyInDBConf(String key, String value) throws IOException {
		Properties dbConf = PersistenceInitializer.loadDBConf();
		dbConf.setProperty(key, value);
		storeDBConf(dbConf);
	}

	public static void removeKeyInDBConf(String key) throws IOException {
		Properties dbConf = PersistenceInitializer.loadDBConf();
		dbConf.remove(key);
		storeDBConf(dbConf);
	}

	private static void storeDBConf(Properties dbConf) throws IOException {
		try (Writer writer = Files.newBufferedWriter(PersistenceInitializer.getDBConfPath())) {
			dbConf.store(writer, null);
		}
	}
}
