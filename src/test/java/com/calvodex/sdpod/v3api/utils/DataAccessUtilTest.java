/*
 * Runs DataAccessUtil.get against real tables in the test PostgreSQL to check the SQL it builds.
 * The cases are two chained inner joins with an equality criterion, a NULL column value, and a
 * greater-than-or-equal criterion on a long. createTables runs once for the class and drops and
 * recreates the tables, so every run starts from the same rows. CentralDataInfo is left empty and
 * is filled by its own test.
 */
package com.calvodex.sdpod.v3api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.tools.TestServerHome;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataAccessUtilTest {
	/**
	 * The value is 86,400,000 ms and is computed as a long, so 100 days (8,640,000,000 ms) does
	 * not overflow int.
	 */
	private static final long ONE_DAY_IN_MILLIS = 24L * 60 * 60 * 1000;

	@BeforeAll
	static void createTables(@TempDir Path home) throws Exception {
		TestServerHome.create(home);
		try (Connection connection = TestServerHome.connect(); Statement statement = connection.createStatement()) {
			// Dropping first lets the CREATE TABLE statements below succeed on a rerun, whatever
			// rows the previous run left.
			statement.execute("DROP TABLE IF EXISTS ServiceActionConfig, ServiceAction, Services, CustomTrustStore, CentralDataInfo");
			statement.execute("CREATE TABLE Services (SERVICEID BIGINT PRIMARY KEY, SERVICENAME VARCHAR(100))");
			statement.execute("CREATE TABLE ServiceAction (SERVICEACTIONID BIGINT PRIMARY KEY, SERVICEID BIGINT)");
			statement.execute("CREATE TABLE ServiceActionConfig (SERVICEACTIONCONFIGID BIGINT PRIMARY KEY, SERVICEACTIONID BIGINT, PARAM_KEY VARCHAR(100), PARAM_VALUE VARCHAR(1000))");
			statement.execute("INSERT INTO Services VALUES (1, 'UEM Products'), (2, 'Other Service')");
			statement.execute("INSERT INTO ServiceAction VALUES (10, 1), (20, 2)");
			// Service 1 (UEM Products) owns action 10 with config rows 100 and 101. Service 2 owns
			// action 20 with rows 200 and 201, which the criterion must exclude.
			statement.execute("INSERT INTO ServiceActionConfig VALUES (100, 10, 'accesstoken', 'uem-token'), (101, 10, 'url', 'https://uem.test:8383'),"
					+ " (200, 20, 'url', 'https://other.test'), (201, 20, 'accesstoken', 'other-token')");
			statement.execute("CREATE TABLE CustomTrustStore (TRUSTSTOREID BIGINT, FILENAME VARCHAR(100), PASSWORD VARCHAR(100), HELPDESKID BIGINT)");
			// Rows 1 and 2 share the file name, and row 2 has a NULL HELPDESKID. Row 3 has another
			// file name, so the filter should drop it.
			statement.execute("INSERT INTO CustomTrustStore VALUES (1, 'DCAPIChannel.keystore', 'secret', 3), (2, 'DCAPIChannel.keystore', 'secret', NULL), (3, 'other.keystore', 'secret', 4)");
			statement.execute("CREATE TABLE CentralDataInfo (CENTRALDATAID BIGINT, IMPORTEDTIME BIGINT)");
		}
	}

	@Test
	void uemSelectJoinsTheServiceTablesAndKeepsOnlyTheUEMRows() throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(new Table("ServiceActionConfig"));
		query.addSelectColumn(new Column("ServiceActionConfig", "PARAM_KEY"));
		query.addSelectColumn(new Column("ServiceActionConfig", "PARAM_VALUE"));
		query.addSelectColumn(new Column("Services", "SERVICENAME"));
		query.addSelectColumn(new Column("ServiceActionConfig", "SERVICEACTIONCONFIGID"));
		// Chains ServiceActionConfig to ServiceAction to Services. With the SERVICENAME criterion,
		// the result has two rows, one per UEM config row.
		query.addJoin(new Join("ServiceActionConfig", "ServiceAction", new String[]{"SERVICEACTIONID"}, new String[]{"SERVICEACTIONID"}, 1));
		query.addJoin(new Join("ServiceAction", "Services", new String[]{"SERVICEID"}, new String[]{"SERVICEID"}, 1));
		query.setCriteria(new Criteria(new Column("Services", "SERVICENAME"), "UEM Products", 0));

		DataObject dataObject = DataAccessUtil.getInstance().get(query);

		// getRow with a criterion scans the returned rows by string equality, here picking the row
		// whose PARAM_KEY is url.
		assertEquals("https://uem.test:8383", dataObject.getRow("ServiceActionConfig",
				new Criteria(new Column("ServiceActionConfig", "PARAM_KEY"), "url", 0)).getString("PARAM_VALUE"));
		assertEquals(Set.of(100L, 101L), new HashSet<>(readLongs(dataObject.getRows("ServiceActionConfig"), "SERVICEACTIONCONFIGID")));
		// Both result rows carry a Services part, so two equal Services rows come back and getRow
		// takes the first.
		assertEquals("UEM Products", dataObject.getRow("Services").getString("SERVICENAME"));
	}

	@Test
	void trustStoreRowsReadAMissingHelpdeskIdAsNull() throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("CustomTrustStore"));
		query.addSelectColumn(new Column("CustomTrustStore", "TRUSTSTOREID"));
		query.addSelectColumn(new Column("CustomTrustStore", "HELPDESKID"));
		query.setCriteria(new Criteria(new Column("CustomTrustStore", "FILENAME"), "DCAPIChannel.keystore", 0));

		DataObject dataObject = DataAccessUtil.getInstance().get(query);

		Map<Long, Long> helpdeskIds = new HashMap<>();
		// The map keeps whatever getLong returns for each id, so the NULL HELPDESKID of row 2 is
		// checked below as null.
		dataObject.getRows("CustomTrustStore").forEachRemaining(row -> helpdeskIds.put(row.getLong("TRUSTSTOREID"), row.getLong("HELPDESKID")));
		// The FILENAME criterion filters out row 3, leaving ids 1 and 2.
		assertEquals(Set.of(1L, 2L), helpdeskIds.keySet());
		assertEquals(3L, helpdeskIds.get(1L));
		assertNull(helpdeskIds.get(2L));
	}

	@Test
	void remoteServerSelectFindsOnlyImportsWithinNinetyDays() throws Exception {
		long now = System.currentTimeMillis();
		try (Connection connection = TestServerHome.connect(); Statement statement = connection.createStatement()) {
			// Import 1 is 100 days old and import 2 is one day old, so only import 2 is on or
			// after the 90-day cut-off.
			statement.execute("INSERT INTO CentralDataInfo VALUES (1, " + (now - 100 * ONE_DAY_IN_MILLIS) + "), (2, " + (now - ONE_DAY_IN_MILLIS) + ")");
			assertEquals(List.of(2L), readLongs(selectImportsSince(now - 90 * ONE_DAY_IN_MILLIS).getRows("CentralDataInfo"), "CENTRALDATAID"));

			statement.execute("DELETE FROM CentralDataInfo WHERE CENTRALDATAID = 2");
			// With no matching rows the table has no entry at all, and getRow gives null instead
			// of throwing.
			assertNull(selectImportsSince(now - 90 * ONE_DAY_IN_MILLIS).getRow("CentralDataInfo"));
		}
	}

	private static DataObject selectImportsSince(long cutOff) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(new Table("CentralDataInfo"));
		query.addSelectColumn(new Column("CentralDataInfo", "IMPORTEDTIME"));
		query.addSelectColumn(new Column("CentralDataInfo", "CENTRALDATAID"));
		// Comparator 4 makes the WHERE clause IMPORTEDTIME >= ?, with the cut-off bound as a long.
		query.setCriteria(new Criteria(new Column("CentralDataInfo", "IMPORTEDTIME"), cutOff, 4));
		return DataAccessUtil.getInstance().get(query);
	}

	private static List<Long> readLongs(Iterator<Row> rows, String columnName) {
		List<Long> values = new ArrayList<>();
		rows.forEachRemaining(row -> values.add(row.getLong(columnName)));
		return values;
	}
}
