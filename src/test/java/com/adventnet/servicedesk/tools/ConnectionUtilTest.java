/*
 * Checks, against the test PostgreSQL, that ConnectionUtil connects using the DB conf of a fresh
 * server home and that shutDownDB closes that connection. The ServerStatus table is first seeded
 * through a separate direct connection.
 */
package com.adventnet.servicedesk.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.tools.TestServerHome;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConnectionUtilTest {
	@Test
	void connectionReadsTheServerStatusAndShutDownClosesIt(@TempDir Path home) throws Exception {
		TestServerHome.create(home);
		try (Connection connection = TestServerHome.connect(); Statement statement = connection.createStatement()) {
			statement.execute("DROP TABLE IF EXISTS ServerStatus");
			statement.execute("CREATE TABLE ServerStatus (STATUS INTEGER)");
			statement.execute("INSERT INTO ServerStatus VALUES (3)");
		}

		Connection connection = ConnectionUtil.getConnection("postgres");
		try (Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery("SELECT * FROM ServerStatus;")) {
			assertTrue(result.next());
			assertEquals(3, result.getInt("STATUS"));
		}
		// The temp server home has no pgsql folder, so setting stopDBServer runs no pg_ctl and
		// only the close of the connection is tested.
		ConnectionUtil.stopDBServer = true;
		ConnectionUtil.shutDownDB();

		assertTrue(connection.isClosed());
	}
}
