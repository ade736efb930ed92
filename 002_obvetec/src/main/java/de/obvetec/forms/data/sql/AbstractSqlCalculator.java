/*
 * Base class for calculators that do JDBC work. A connection comes either from a connection pool
 * given as a parameter or from a data source resolved from the parameters. getConnection records
 * in a thread-local which pool, if any, supplied the connection. closeConnection reads that record
 * back and either releases the connection to the pool or closes it. The two calls must therefore
 * be paired on the same thread, with no other getConnection call in between.
 */
package de.obvetec.forms.data.sql;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.DefinitionRuntimeException;
import de.obvetec.forms.calculator.InputCalculator;
import de.obvetec.forms.connector.DataSourceHelper;
import de.obvetec.util.jdbc.ConnectionPool;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public abstract class AbstractSqlCalculator<R> extends InputCalculator<R>
{

    public static final String PARAM_DATASOURCE = "datasource";
    public static final String PARAM_CONNECTION_POOL = "connection-pool";

    /**
     * Holds the data source after its first lookup, but only when the datasource parameter is not
     * dynamic.
     */
    private DataSource cachedDS = null;

    /**
     * Records, per thread, the pool used by the latest getConnection call; null means the
     * connection came from a plain data source.
     */
    private static final ThreadLocal<ConnectionPool> CURRENT_POOL = new ThreadLocal<ConnectionPool>();

    protected Connection getConnection(DataContext dataContext)
	    throws SQLException, DefinitionRuntimeException
    {
	ConnectionPool connectionPool = getConnectionPool(dataContext);
	if (connectionPool != null)
	{
	    CURRENT_POOL.set(connectionPool);
	    return connectionPool.getConnection();
	}

	// Clearing the record here stops a pool left over from an earlier call on this thread from
	// being handed a data-source connection.
	CURRENT_POOL.set(null);
	return getDataSource(dataContext).getConnection();
    }

    protected void closeConnection(Connection connection) throws SQLException
    {
	ConnectionPool connectionPool = CURRENT_POOL.get();
	if (connectionPool != null)
	{
	    // Removed before the release, so the thread keeps no reference to the pool once the
	    // connection is returned.
	    CURRENT_POOL.remove();
	    connectionPool.releaseConnection(connection);
	}
	else
	{
	    connection.close();
	}
    }

    protected ConnectionPool getConnectionPool(DataContext dataContext)
    {
	return (ConnectionPool) getParameter(PARAM_CONNECTION_POOL, dataContext,
		null);
    }

    protected DataSource getDataSource(DataContext dataContext)
	    throws DefinitionRuntimeException
    {
	if (cachedDS != null)
	{
	    return cachedDS;
	}
	DataSource ds = DataSourceHelper.getDataSourceFromParameters(this,
		dataContext);
	// A dynamic parameter can resolve to a different data source for each context, so only a
	// static one is cached.
	if (!isDynamicParameter(PARAM_DATASOURCE))
	{
	    cachedDS = ds;
	}
	return ds;
    }

}
