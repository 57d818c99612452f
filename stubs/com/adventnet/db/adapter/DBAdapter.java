// Stand-in for the host framework's DB adapter base type: an adapter of a DB that the server home
// does not ship.
package com.adventnet.db.adapter;

public class DBAdapter {
	public boolean isBundledDB() {
		return false;
	}
}
