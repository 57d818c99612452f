/*
 * Turns a select query object into one SQL SELECT, runs it on the persistence connection from
 * RelationalAPI and returns the rows grouped by table. get builds the column list, one INNER JOIN
 * per join and an optional WHERE clause with a single criterion. getColumnSQL qualifies each
 * column with its table alias, and getOperator turns the comparator code into SQL. The criterion
 * value is bound as the only parameter. Each result row is then split by the table alias of its
 * select columns, so one joined row becomes one Row per table.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/** Runs selects on the persistence connection. */
public class DataAccessUtil {
	private static final Logger LOGGER = Logger.getLogger(DataAccessUtil.class.getName());
	private static final DataAccessUtil INSTANCE = new DataAccessUtil();

	public static DataAccessUtil getInstance() {
		return INSTANCE;
	}

	/** Runs the select as one SQL SELECT, its criterion value bound, and groups the rows per table. */
	public DataObject get(SelectQueryImpl query) throws SQLException {
		// The order of this list fixes both the order of the SELECT columns and the 1-based index
		// each value is read back from in the result loop.
		List<Column> columns = query.getSelectColumns();
		StringBuilder sql = new StringBuilder("SELECT ")
				.append(columns.stream().map(DataAccessUtil::getColumnSQL).collect(Collectors.joining(", ")))
				.append(" FROM ").append(query.getTable().getTableName());
		for (Join join : query.getJoins()) {
			// Type 1 is an inner join, the only type the handler uses.
			if (join.getJoinType() != 1) {
				throw new IllegalArgumentException("Unsupported join type " + join.getJoinType());
			}
			sql.append(" INNER JOIN ").append(join.getReferencedTableName()).append(" ON ");
			// Columns are paired by index, so both arrays must have the same length. For example,
			// a join from ServiceActionConfig to ServiceAction on SERVICEACTIONID gives
			// ServiceActionConfig.SERVICEACTIONID = ServiceAction.SERVICEACTIONID.
			for (int i = 0; i < join.getBaseTableColumns().length; i++) {
				sql.append(i == 0 ? "" : " AND ").append(join.getBaseTableName()).append('.').append(join.getBaseTableColumns()[i])
						.append(" = ").append(join.getReferencedTableName()).append('.').append(join.getReferencedTableColumns()[i]);
			}
		}
		Criteria criteria = query.getCriteria();
		if (criteria != null) {
			// Only one criterion is supported, and its value is never put into the SQL text: it is
			// the single ? parameter, bound below as parameter 1.
			sql.append(" WHERE ").append(getColumnSQL(criteria.getColumn())).append(getOperator(criteria.getComparator())).append('?');
		}
		LOGGER.log(Level.FINE, sql.toString());
		Map<String, List<Row>> rowsByTable = new HashMap<>();
		// Only the statement and the result set are closed here. The connection belongs to
		// RelationalAPI and stays open for later queries.
		try (PreparedStatement statement = RelationalAPI.getInstance().getConnection().prepareStatement(sql.toString())) {
			if (criteria != null) {
				statement.setObject(1, criteria.getValue());
			}
			try (ResultSet result = statement.executeQuery()) {
				while (result.next()) {
					Map<String, Map<String, Object>> valuesByTable = new LinkedHashMap<>();
					for (int i = 0; i < columns.size(); i++) {
						// Values are grouped by table alias. With the select columns PARAM_KEY,
						// PARAM_VALUE, SERVICENAME and SERVICEACTIONCONFIGID, one result row gives
						// a ServiceActionConfig map of three values and a Services map of one.
						valuesByTable.computeIfAbsent(columns.get(i).getTableAlias(), table -> new HashMap<>())
								.put(columns.get(i).getColumnName(), result.getObject(i + 1));
					}
					// Rows are not deduplicated. When two ServiceActionConfig rows join to the
					// same Services row, that Services row is added twice.
					valuesByTable.forEach((table, values) -> rowsByTable.computeIfAbsent(table, key -> new ArrayList<>()).add(new Row(values)));
				}
			}
		}
		return new DataObject(rowsByTable);
	}

	private static String getColumnSQL(Column column) {
		// Qualifies by alias, while FROM and JOIN use table names and declare no aliases, so each
		// alias must equal its table name for the SQL to resolve.
		return column.getTableAlias() + "." + column.getColumnName();
	}

	private static String getOperator(int comparator) {
		// 0 is equality and 4 greater than or equal, the only comparators the handler uses.
		switch (comparator) {
			case 0:
				return " = ";
			case 4:
				return " >= ";
			default:
				throw new IllegalArgumentException("Unsupported comparator " + comparator);
		}
	}
}
