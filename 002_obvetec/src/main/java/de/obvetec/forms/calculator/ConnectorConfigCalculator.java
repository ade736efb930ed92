/*
 * Resolves a connector configuration at evaluation time. It first looks up a named configuration
 * in the data context. If none is found, it builds a new one from the calculator's own parameters.
 * When neither a named configuration nor a connector class is available, the result is null.
 */
package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.DefinitionException;
import de.obvetec.forms.connector.ConnectorConfiguration;
import de.obvetec.forms.connector.ConnectorConfigurationImpl;
import de.obvetec.util.Strings;

import java.util.Collection;

import org.apache.log4j.Logger;

public class ConnectorConfigCalculator extends InputCalculator<ConnectorConfiguration> {
	
	private static final Logger logger = Logger.getLogger(ConnectorConfigCalculator.class);
	
	public static final String PARAM_CONFIG = "config";
	public static final String PARAM_CONNECTOR_CLASS = "connector-class";
	public static final String PARAM_CONNECTOR_FACTORY_METHOD = "factory-method";
	public static final String PARAM_CONNECTOR_DATA_METHOD = "method";
	public static final String PARAM_CONNECTOR_DATA_CLASS = "data-class";

	/**
	 * Returns the specified connector configuration.
	 * If there is no configuration with the specified name then a
	 * connector configuration is created from the connector class parameter
	 * and returned, or <code>null</code> if no connector class is given.
	 * 
	 * @param currentComponent the current component
	 */
	@Override
	public ConnectorConfiguration getValue(DataContext currentComponent) {

		// The cast means the config parameter must evaluate to a String or to null.
		String configName = (String)this.getParameterValue(PARAM_CONFIG, currentComponent, null);
		
		ConnectorConfiguration connectorConfig = currentComponent.getConnectorConfig(configName);
		if(connectorConfig != null) {
			return connectorConfig;
		} else {
			
			// Fallback path: a configuration is built only when a connector-class parameter is
			// present. Its value goes through Strings.toString, so non-string parameter values are
			// accepted here.
			String connectorClass = Strings.toString(this.getParameterValue(PARAM_CONNECTOR_CLASS, currentComponent, null));
			if(connectorClass != null) {
				try {
					ConnectorConfigurationImpl config = new ConnectorConfigurationImpl(connectorClass);
					config.setFactoryMethod(Strings.toString(this.getParameterValue(PARAM_CONNECTOR_FACTORY_METHOD, currentComponent, null)));
					config.setMethodName(Strings.toString(this.getParameterValue(PARAM_CONNECTOR_DATA_METHOD, currentComponent, null)));
					config.setDataClass(Strings.toString(this.getParameterValue(PARAM_CONNECTOR_DATA_CLASS, currentComponent, null)));
					
					// Every non-null parameter name returned is copied into the configuration as a
					// string, in addition to the typed setters above.
					Collection<String> parameterNames = this.getAllParameterNames();
					for (String parameterName : parameterNames) {
						if(parameterName != null) {
							Object value = this.getParameterValue(parameterName, currentComponent, null);
							config.setParameter(parameterName, Strings.toString(value));
						}
					}
					return config;
				} catch (DefinitionException e) {
					// The checked DefinitionException is logged and rethrown unchecked, because
					// getValue declares no checked exceptions.
					logger.error(e.getMessage(), e);
					throw new RuntimeException(e.getMessage(), e);
				}
			}
			return null;
		}
	}
}
