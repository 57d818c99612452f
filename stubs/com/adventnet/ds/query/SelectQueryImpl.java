// Stand-in for the host framework's select query: a base table with its select columns, joins and
// one criterion.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl {
	private final Table table;
	private final List<Column> selectColumns = new ArrayList<>();
	private final List<Join> joins = new ArrayList<>();
	private Criteria criteria;

	public SelectQueryImpl(Table table) {
		this.table = table;
	}

	public void addSelectColumn(Column column) {
		selectColumns.add(column);
	}

	public void addJoin(Join join) {
		joins.add(join);
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public Table getTable() {
		return table;
	}

	public List<Column> getSelectColumns() {
		return selectColumns;
	}

	public List<Join> getJoins() {
		return joins;
	}

	public Criteria getCriteria() {
		return criteria;
	}
}
