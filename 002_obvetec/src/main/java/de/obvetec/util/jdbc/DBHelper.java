package de.obvetec.util.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs parameterised SQL queries on a connection and returns their results as simple lists.
 */
public class DBHelper {

	/**
	 * A column value of a result row together with the column's label.
	 */
	public static class ColumnValue {

		private final String label;

		private final Object value;

		ColumnValue(String label, Object value) {
			this.label = label;
			this.value = value;
		}

		public String getLabel() {
			return label;
		}

		/**
		 * @return the value, null for SQL NULL
		 */
		public Object getValue() {
			return value;
		}
	}

	/**
	 * Runs a statement and returns each column value of each result row in order.
	 *
	 * @param connection the connection, not closed
	 * @param sql the statement with '?' placeholders
	 * @param params values for the placeholders; values beyond the placeholder count are ignored
	 * @return the column values, null if the statement returns no result set
	 * @throws SQLException if the statement fails
	 */
	public static List<ColumnValue> executeQuery(Connection connection, String sql, Object[] params) throws SQLException {
		PreparedStatement statement = prepare(connection, sql, params);
		try {
			if (!statement.execute())
				return null;
			ResultSet rs = statement.getResultSet();
			ResultSetMetaData meta = rs.getMetaData();
			List<ColumnValue> values = new ArrayList<ColumnValue>();
			while (rs.next()) {
				for (int i = 1; i <= meta.getColumnCount(); i++)
					values.add(new ColumnValue(meta.getColumnLabel(i), rs.getObject(i)));
			}
			rs.close();
			return values;
		} finally {
			statement.close();
		}
	}

	/**
	 * Runs a query and returns the values of its first column.
	 *
	 * @param connection the connection, not closed
	 * @param sql the query with '?' placeholders
	 * @param params values for the placeholders; values beyond the placeholder count are ignored
	 * @return the first column's value of each row
	 * @throws SQLException if the query fails
	 */
	public static List<Object> selectSimpleValueList(Connection connection, String sql, Object[] params) throws SQLException {
		PreparedStatement statement = prepare(connection, sql, params);
		try {
			ResultSet rs = statement.executeQuery();
			List<Object> values = new ArrayList<Object>();
			while (rs.next())
				values.add(rs.getObject(1));
			rs.close();
			return values;
		} finally {
			statement.close();
		}
	}

	private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		try {
			int count = params == null ? 0 : Math.min(params.length, statement.getParameterMetaData().getParameterCount());
			for (int i = 0; i < count; i++)
				statement.setObject(i + 1, params[i]);
		} catch (SQLException e) {
			statement.close();
			throw e;
		}
		return statement;
	}
}
