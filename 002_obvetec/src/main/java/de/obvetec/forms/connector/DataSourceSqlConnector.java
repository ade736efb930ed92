/*
 * SQL connector whose connections come from a JNDI data source chosen by the datasource parameter.
 * The data source is resolved once in initByParameters, which must run before any connection is
 * requested. Each connection is closed when released.
 */
package de.obvetec.forms.connector;

import de.obvetec.forms.DefinitionException;
import de.obvetec.forms.DefinitionRuntimeException;
import de.obvetec.forms.ParameterConfiguration;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public class DataSourceSqlConnector extends SqlConnector
{
	private DataSource ds = null;
	
	/**
	 * parameter name for setting data source
	 */
	public static final String PARAM_DATASOURCE = "datasource";

	public DataSourceSqlConnector(Object idValue)
	{
		super(idValue);
	}

	/* (non-Javadoc)
	 * @see de.obvetec.forms.connector.SqlConnector#initByParameters(de.obvetec.forms.ParameterConfiguration)
	 */
	@Override
	public void initByParameters(ParameterConfiguration connectorConfiguration) throws DefinitionException
	{
		super.initByParameters(connectorConfiguration);
		try
		{
			// Lookup failures surface as a checked DefinitionException, so configuration errors
			// reach the caller of initByParameters.
			ds = DataSourceHelper.getDataSourceFromParameters(connectorConfiguration);
		}
		catch (DefinitionRuntimeException dre)
		{
			throw new DefinitionException(dre.getMessage(), dre);
		}
	}

	protected Connection getConnection() throws SQLException
	{
		return ds.getConnection();
	}

	protected void closeConnection(Connection connection) throws SQLException
	{
		connection.close();
	}

}
