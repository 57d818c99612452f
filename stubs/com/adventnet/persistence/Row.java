// Stand-in for the host framework's row: the values of one table's columns in one result row. A
// SQL NULL reads as null.
package com.adventnet.persistence;

import java.util.Map;

public class Row {
	private final Map<String, Object> values;

	public Row(Map<String, Object> values) {
		this.values = values;
	}

	public String getString(String columnName) {
		Object value = values.get(columnName);
		return value == null ? null : value.toString();
	}

	public Long getLong(String columnName) {
		Object value = values.get(columnName);
		return value == null ? null : ((Number) value).longValue();
	}
}
