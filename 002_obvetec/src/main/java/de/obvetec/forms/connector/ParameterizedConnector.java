package de.obvetec.forms.connector;

import de.obvetec.forms.DefinitionException;
import de.obvetec.forms.ParameterConfiguration;

/**
 * Base for connectors configured after construction; ConnectorConfigurationImpl calls
 * initByParameters on each instance it creates.
 */
public abstract class ParameterizedConnector implements ConnectorBase
{
	/**
	 * initializes the connector with the given configuration
	 * @param connectorConfiguration
	 */
	public void initByParameters(ParameterConfiguration connectorConfiguration) throws DefinitionException
	{
		// nothing by default
	}
}
