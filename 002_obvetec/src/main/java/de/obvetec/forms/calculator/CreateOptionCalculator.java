/*
 * Builds option entries from a data parameter, either a list of options for a collection or a
 * single option otherwise. The field names come from a comma-separated fields parameter or from
 * the connector configuration. The calculator passes itself to the generators as a
 * ReadConnectable, so they call back into getDataReadConnector to obtain the connector for each
 * data object.
 */
package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.DefinitionException;
import de.obvetec.forms.ParameterConfiguration;
import de.obvetec.forms.connector.ConnectorConfiguration;
import de.obvetec.forms.connector.ReadConnectable;
import de.obvetec.forms.connector.ReadConnector;
import de.obvetec.forms.data.ConnectorOptionGenerator;
import de.obvetec.forms.data.OptionListGenerator;
import de.obvetec.util.Strings;

import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class CreateOptionCalculator extends InputCalculator<Object> implements ReadConnectable {

	private static final Logger logger = Logger.getLogger(CreateOptionCalculator.class);
	
	/**
	 * When set, this connector configuration takes precedence over the parameter-based connector
	 * in getDataReadConnector.
	 */
	private ConnectorConfiguration connectorConfig;
	
	public static final String PARAM_DATA = "data";
	public static final String PARAM_LABEL_FIELD = "label-field";
	public static final String PARAM_FIELDS = "fields";	
	public static final String PARAM_CONNECTOR_CONFIG = "connector-config";
	

	public void setConnectorConfig(ConnectorConfiguration connectorConfig) {
		this.connectorConfig = connectorConfig;
	}
	
	@Override
	public Object getValue(DataContext dataContext) {
		
		Object data = this.getParameterValue(PARAM_DATA, dataContext, null);
		// The label-field parameter must evaluate to a String or to null because of this cast.
		String labelField = (String)this.getParameterValue(PARAM_LABEL_FIELD, dataContext, null);
		String fields = Strings.toString(this.getParameterValue(PARAM_FIELDS, dataContext, null));
		
		List<String> fieldNames;
		
		// Example: fields "id, name" is split on commas and each part trimmed, giving ["id",
		// "name"].
		if(fields != null) {
			fieldNames = Strings.split(fields, ',', Strings.TRIM_PARSER);
		} else {
			fieldNames = OptionListGenerator.getFieldsFromConnectorConfig(dataContext, this);
		}
		
		// The generators always receive null for the parameter configuration here.
		ParameterConfiguration parameters = null;


		// A Collection yields a list of options. Any other value, including null, is handed to
		// createOption as a single item.
		if(data instanceof Collection<?>) {
			return ConnectorOptionGenerator.createOptionList((Collection<?>)data, labelField, fieldNames, this, parameters, dataContext);
		} else {
			return ConnectorOptionGenerator.createOption(data, labelField, fieldNames, this, parameters, dataContext);
		}
	}
		
	
	/**
	 * Returns the read connector, created from the connector configuration
	 * if one is set, otherwise from the parameters.
	 * 
	 * @param data the data component
	 * @param dataContext the date context
	 */
	@Override
	public ReadConnector getDataReadConnector(Object data, DataContext dataContext) {
		if(this.connectorConfig != null){
			try {
				// The created connector is cast to ReadConnector, so the configured connector must
				// implement it.
				return (ReadConnector)this.connectorConfig.createConnector(data);
			} catch (DefinitionException e) {
				logger.error(e.getMessage(), e);
				throw new RuntimeException(e.getMessage(), e);
			}
		} else {
			// Without a configuration, the connector is derived from this calculator's parameters.
			return OptionListGenerator.<ReadConnector>getDataReadConnectorFromParameter(data, dataContext, this);
		}
	}


}
