// Stand-in for the host framework's query criterion: a column compared with a value. Comparator 0
// is equality and 4 is greater than or equal, the only ones the handler uses.
package com.adventnet.ds.query;

public class Criteria {
	private final Column column;
	private final Object value;
	private final int comparator;

	public Criteria(Column column, Object value, int comparator) {
		this.column = column;
		this.value = value;
		this.comparator = comparator;
	}

	public Column getColumn() {
		return column;
	}

	public Object getValue() {
		return value;
	}

	public int getComparator() {
		return comparator;
	}
}
