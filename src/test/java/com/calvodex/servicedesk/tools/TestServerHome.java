package com.calvodex.servicedesk.tools;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * A server home for the tests: its DB conf names the test PostgreSQL that .ci/run sets in the
 * environment, and the working directory is its bin folder, where the product's tools run.
 */
public final class TestServerHome {
	public static Path create(Path home) throws IOException {
		Path bin = Files.createDirectories(home.resolve("bin"));
		Properties dbConf = new Properties();
		dbConf.setProperty("DBName", "postgres");
		dbConf.setProperty("url", System.getenv("FIPS_TEST_DB_URL"));
		dbConf.setProperty("username", System.getenv("FIPS_TEST_DB_USER"));
		dbConf.setProperty("password", System.getenv("FIPS_TEST_DB_PASSWORD"));
		try (Writer writer = Files.newBufferedWriter(Files.createDirectories(home.resolve("conf")).resolve("database_params.conf"))) {
			dbConf.store(writer, null);
		}
		System.setProperty("user.dir", bin.toString());
		return home;
	}

	public static Connection connect() throws SQLException {
		return DriverManager.getConnection(System.getenv("FIPS_TEST_DB_URL"), System.getenv("FIPS_TEST_DB_USER"), System.getenv("FIPS_TEST_DB_PASSWORD"));
	}
}
