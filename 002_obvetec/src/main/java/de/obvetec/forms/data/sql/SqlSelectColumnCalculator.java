/*
 * Produces a list of single-column values by running SQL. The SQL is either a statement given
 * directly in the sql parameter or a SELECT built from the table, column and order parameters. The
 * values from getCalculatorValues are passed along as statement parameters. A missing table or a
 * SQL error is logged and yields null instead of an exception.
 */
package de.obvetec.forms.data.sql;

import de.obvetec.forms.DataContext;
import de.obvetec.util.Strings;
import de.obvetec.util.jdbc.DBHelper;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class SqlSelectColumnCalculator extends AbstractSqlCalculator<Iterable>
{
    private final static Logger logger = Logger
	    .getLogger(SqlSelectColumnCalculator.class);

    public final static String PARAM_TABLE = "table";
    public final static String PARAM_COLUMN = "column";
    public final static String PARAM_ORDER_COLUMN = "order-column";
    public final static String PARAM_SQL = "sql";

    @Override
    public Iterable getValue(DataContext currentComponent)
    {
	String sql = Strings.toString(getParameterValue(PARAM_SQL, currentComponent,
		null));
	// An explicit sql parameter takes precedence; the table, column and order parameters are read
	// only when it is absent.
	if (sql == null)
	{
	    String table = Strings.toString(getParameterValue(PARAM_TABLE,
		    currentComponent, null));
	    if (table == null)
	    {
		logger.error("no table definied");
		return null;
	    }

	    // The column defaults to id, and the order column defaults to the chosen column, so
	    // table=person alone builds SELECT id FROM person ORDER BY id.
	    String column = Strings.toString(getParameterValue(PARAM_COLUMN,
		    currentComponent, "id"));
	    String order = Strings.toString(getParameterValue(PARAM_ORDER_COLUMN,
		    currentComponent, column));

	    sql = "SELECT " + column + " FROM " + table + " ORDER BY " + order;
	}

	try
	{
	    Connection connection = getConnection(currentComponent);
	    try
	    {
		// The array from getCalculatorValues is handed to DBHelper together with the SQL as its
		// parameters.
		Object[] params = getCalculatorValues(null, currentComponent);
		return DBHelper.selectSimpleValueList(connection, sql,
			params);
	    }
	    finally
	    {
		// Released in finally, so the connection is returned to its pool or closed even when the
		// query fails.
		closeConnection(connection);
	    }
	}
	catch (SQLException se)
	{
	    logger.error("error selecting column values with " + sql, se);
	    return null;
	}
    }

}
