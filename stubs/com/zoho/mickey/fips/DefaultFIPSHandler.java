// Stand-in for the host's base FIPS handler. init finds the server home, loads the DB conf and
// opens the persistence connection; the four base steps only log that they ran.
package com.zoho.mickey.fips;

import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;

import java.nio.file.Paths;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultFIPSHandler {
	private static final Logger LOGGER = Logger.getLogger(DefaultFIPSHandler.class.getName());

	protected String serverHome;
	protected Properties dbProps;

	public void init(boolean isColdStart) throws Exception {
		serverHome = Paths.get(System.getProperty("user.dir"), "..").toAbsolutePath().normalize().toString();
		dbProps = PersistenceInitializer.loadDBConf();
		RelationalAPI.getInstance().getConnection();
		LOGGER.log(Level.INFO, "Base init ran for {0}", serverHome);
	}

	public void preHandle() {
		LOGGER.log(Level.INFO, "Base preHandle ran");
	}

	public void configureJRE() {
		LOGGER.log(Level.INFO, "Base configureJRE ran");
	}

	public void configureDB() {
		LOGGER.log(Level.INFO, "Base configureDB ran");
	}

	public void postHandle() {
		LOGGER.log(Level.INFO, "Base postHandle ran");
	}

	/** Gives the user a new random password of 24 characters and returns it. */
	protected String changePasswordForUser(String user, String oldPassword, PostgresDBAdapter dbAdapter) throws SQLException {
		byte[] randomBytes = new byte[18];
		new SecureRandom().nextBytes(randomBytes);
		String newPassword = Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes);
		setPassword(user, newPassword);
		return newPassword;
	}

	protected void modifyPostgresUserAlgorithm(String user, String password) throws SQLException {
		try (Statement statement = RelationalAPI.getInstance().getConnection().createStatement()) {
			statement.execute("SET password_encryption = 'scram-sha-256'");
		}
		setPassword(user, password);
	}

	private void setPassword(String user, String password) throws SQLException {
		Connection connection = RelationalAPI.getInstance().getConnection();
		// ALTER ROLE takes no bind parameters, so the server quotes the values into the statement.
		try (PreparedStatement format = connection.prepareStatement("SELECT format('ALTER ROLE %I PASSWORD %L', ?, ?)")) {
			format.setString(1, user);
			format.setString(2, password);
			try (ResultSet result = format.executeQuery(); Statement alter = connection.createStatement()) {
				result.next();
				alter.execute(result.getString(1));
			}
		}
	}
}
