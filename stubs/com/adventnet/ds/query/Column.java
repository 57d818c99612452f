// Stand-in for the host framework's query column: a column of a named table.
package com.adventnet.ds.query;

public class Column {
	private final String tableAlias;
	private final String columnName;

	public Column(String tableAlias, String columnName) {
		this.tableAlias = tableAlias;
		this.columnName = columnName;
	}

	public String getTableAlias() {
		return tableAlias;
	}

	public String getColumnName() {
		return columnName;
	}
}
