// Stand-in for the host framework's data object: the rows of a select, grouped per table.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataObject {
	private final Map<String, List<Row>> rowsByTable;

	public DataObject(Map<String, List<Row>> rowsByTable) {
		this.rowsByTable = rowsByTable;
	}

	public Row getRow(String tableName) {
		Iterator<Row> rows = getRows(tableName);
		return rows.hasNext() ? rows.next() : null;
	}

	/** The first row of the table whose criterion column equals the criterion value. */
	public Row getRow(String tableName, Criteria criteria) {
		String value = String.valueOf(criteria.getValue());
		for (Row row : rowsByTable.getOrDefault(tableName, Collections.emptyList())) {
			if (value.equals(row.getString(criteria.getColumn().getColumnName()))) {
				return row;
			}
		}
		return null;
	}

	public Iterator<Row> getRows(String tableName) {
		return rowsByTable.getOrDefault(tableName, Collections.emptyList()).iterator();
	}
}
