// Stand-in for the host framework's persistence initializer: the values of the server home's DB
// conf, conf/database_params.conf.
package com.adventnet.persistence;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PersistenceInitializer {
	private static final Logger LOGGER = Logger.getLogger(PersistenceInitializer.class.getName());

	static Path getDBConfPath() {
		return Paths.get(System.getProperty("user.dir"), "..", "conf", "database_params.conf");
	}

	public static Properties loadDBConf() {
		Properties dbConf = new Properties();
		try (Reader reader = Files.newBufferedReader(getDBConfPath())) {
			dbConf.load(reader);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return dbConf;
	}

	public static String getConfigurationValue(String key) {
		return loadDBConf().getProperty(key);
	}

	public static void loadModule(String moduleName) {
		LOGGER.log(Level.INFO, "Loaded module {0}", moduleName);
	}
}
