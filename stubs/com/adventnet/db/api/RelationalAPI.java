// Stand-in for the host framework's relational API: the persistence connection, opened from the
// DB conf when first asked, and the adapter of the DB that the conf names.
package com.adventnet.db.api;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.persistence.PersistenceInitializer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class RelationalAPI {
	private static final RelationalAPI INSTANCE = new RelationalAPI();

	private Connection connection;

	public static RelationalAPI getInstance() {
		return INSTANCE;
	}

	public synchronized Connection getConnection() throws SQLException {
		if (connection == null || connection.isClosed()) {
			connection = DriverManager.getConnection(PersistenceInitializer.getConfigurationValue("url"),
					PersistenceInitializer.getConfigurationValue("username"), PersistenceInitializer.getConfigurationValue("password"));
		}
		return connection;
	}

	public DBAdapter getDBAdapter() {
		return "postgres".equalsIgnoreCase(PersistenceInitializer.getConfigurationValue("DBName")) ? new PostgresDBAdapter() : new DBAdapter();
	}
}
