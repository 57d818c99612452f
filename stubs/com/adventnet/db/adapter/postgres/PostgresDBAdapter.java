// Stand-in for the host framework's PostgreSQL adapter: bundled when the server home ships its own
// PostgreSQL in pgsql/.
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.DBAdapter;

import java.nio.file.Files;
import java.nio.file.Paths;

public class PostgresDBAdapter extends DBAdapter {
	@Override
	public boolean isBundledDB() {
		return Files.isDirectory(Paths.get(System.getProperty("user.dir"), "..", "pgsql"));
	}
}
