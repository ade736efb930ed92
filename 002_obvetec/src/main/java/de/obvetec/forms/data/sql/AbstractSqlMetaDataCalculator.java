/*
 * Template for calculators whose value comes from JDBC database metadata. getValue opens a
 * connection through the base class, passes its metadata to the subclass hook, and releases the
 * connection in a finally block. SQL errors are rethrown as unchecked exceptions.
 */
package de.obvetec.forms.data.sql;

import de.obvetec.forms.DataContext;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public abstract class AbstractSqlMetaDataCalculator<R> extends AbstractSqlCalculator<R>
{

    @Override
    public R getValue(DataContext currentComponent)
    {
	try
	{
	    Connection connection = getConnection(currentComponent);
	    try
	    {
		DatabaseMetaData databaseMetaData = connection.getMetaData();
		return getValuesFromMetaData(databaseMetaData, currentComponent);
	    }
	    finally
	    {
		// Runs even when the hook throws, so the pooled connection goes back and the thread-local
		// record is cleared.
		closeConnection(connection);
	    }
	}
	catch (SQLException se)
	{
	    throw new RuntimeException("error while selecting table columns", se);
	}
    }

    protected abstract R getValuesFromMetaData(DatabaseMetaData databaseMetaData, DataContext dataContext) throws SQLException;
}
