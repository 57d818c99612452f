package com.adventnet.servicedesk.tools;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/** A direct connection to the product DB, for the tools that run while the server is stopped. */
public class ConnectionUtil {
	private static final Logger LOGGER = Logger.getLogger(ConnectionUtil.class.getName());

	/** When set, shutDownDB also stops the PostgreSQL server that the server home ships. */
	public static boolean stopDBServer;

	private static Connection connection;

	public static Connection getConnection(String dbName) throws SQLException {
		LOGGER.log(Level.INFO, "Connecting to the {0} DB", dbName);
		connection = DriverManager.getConnection(PersistenceInitializer.getConfigurationValue("url"),
				PersistenceInitializer.getConfigurationValue("username"), PersistenceInitializer.getConfigurationValue("password"));
		return connection;
	}

	public static void shutDownDB() throws Exception {
		if (connection != null) {
			connection.close();
		}
		File pgsqlDir = new File(SDDataManager.getInstance().getRootDir() + "pgsql");
		if (stopDBServer && pgsqlDir.isDirectory()) {
			Process pgCtl = new ProcessBuilder(pgsqlDir + File.separator + "bin" + File.separator + "pg_ctl", "stop", "-D",
					pgsqlDir + File.separator + "data", "-m", "fast").inheritIO().start();
			LOGGER.log(Level.INFO, "Stopping the bundled PostgreSQL ended with {0}", pgCtl.waitFor());
		}
	}
}
