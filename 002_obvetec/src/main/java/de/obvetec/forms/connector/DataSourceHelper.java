/*
 * Resolves JDBC data sources through JNDI for connectors. The name comes from the datasource
 * parameter, or else from the engine's default data source name. Dynamic parameters may also
 * supply a DataSource object directly. Each lookup uses a new InitialContext.
 */
package de.obvetec.forms.connector;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.DefinitionRuntimeException;
import de.obvetec.forms.DynamicParameters;
import de.obvetec.forms.EngineProperties;
import de.obvetec.forms.ParameterConfiguration;
import de.obvetec.util.Strings;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class DataSourceHelper
{
	private static final Logger				logger			= Logger.getLogger(DataSourceHelper.class);
	
	public static final String	PARAM_DATASOURCE	= "datasource";

	/**
	 * creates an data source from the {@link ParameterConfiguration} with name datasource.
	 */
	public static DataSource getDataSourceFromParameters(ParameterConfiguration parameterConfiguration) throws DefinitionRuntimeException
	{
		String datasource = parameterConfiguration.getParameter(PARAM_DATASOURCE);
		if (datasource == null)
			datasource = EngineProperties.getInstance().getDefaultDataSourceName();
		return getDataSource(datasource);
	}

	/**
	 * creates an data source from the {@link DynamicParameters} with name datasource using the given {@link DataContext}.
	 */
	public static DataSource getDataSourceFromParameters(DynamicParameters parameters, DataContext dataContext) throws DefinitionRuntimeException
	{

		// The parameter is evaluated against the data context. An actual DataSource is returned as
		// is, and anything else is turned into a name.
		Object datasourceParam = parameters.getParameter(PARAM_DATASOURCE, dataContext, null);
		if (datasourceParam instanceof DataSource)
			return (DataSource) datasourceParam;

		String dsName;
		if (datasourceParam == null)
			dsName = EngineProperties.getInstance().getDefaultDataSourceName();
		else
			dsName = Strings.toString(datasourceParam);

		return getDataSource(dsName);
	}

	private static DataSource getDataSource(String datasourceName) throws DefinitionRuntimeException
	{
		// Having neither an explicit name nor a default name is a definition error.
		if (datasourceName == null)
			throw new DefinitionRuntimeException("no data source defined");

		// A name without a colon is taken as relative to the component environment, so
		// "jdbc/forms" becomes "java:comp/env/jdbc/forms"; "java:/jdbc/forms" stays unchanged.
		if (!datasourceName.contains(":"))
			datasourceName = "java:comp/env/" + datasourceName;
		try
		{
			Context ctx = new InitialContext();
			return (DataSource) ctx.lookup(datasourceName);
		}
		catch (NamingException e)
		{
			// Lookup failures are logged and rethrown as runtime definition errors.
			logger.error(e.getMessage(), e);
			throw new DefinitionRuntimeException("could not lookup datasource " + datasourceName);
		}
	}
}
