/*
 * Builds option lists from a list of data objects taken from the "data" parameter. getOptions and
 * getOption both read the label field and the field names from the dynamic parameters on every
 * call. They pass these, with this object as ReadConnectable, to ConnectorOptionGenerator, which
 * creates the options. Field names come from the "fields" parameter or, when it is absent, from
 * the field definitions of the connector configuration. That same configuration lookup is used to
 * create read connectors.
 */
package de.obvetec.forms.data;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.DefinitionException;
import de.obvetec.forms.DynamicParameters;
import de.obvetec.forms.connector.ConnectorConfiguration;
import de.obvetec.forms.connector.ReadConnectable;
import de.obvetec.forms.connector.ReadConnector;
import de.obvetec.forms.type.DefinedFields;
import de.obvetec.forms.type.FieldDefinition;
import de.obvetec.forms.type.Option;
import de.obvetec.forms.type.OptionListFactory;
import de.obvetec.forms.type.RandomOptionAccess;
import de.obvetec.forms.type.RuntimeParameters;
import de.obvetec.util.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Simple option list generator. Generates options from a list of data objects
 * containing all that information. The only required parameter is data
 * containing the list of data objects. Additional parameters are the connector
 * configuration for access to the data source, the field names and the label field.
 * <p>
 * Possible parameters:
 * <ul>
 * <li>data (required) direct or referenced list
 * <li>label-field
 * <li>fields (comma separated, not required if connector-config supplies fields)
 * <li>connector-config (not required if fields are given)
 * </ul>
 * 
 */
public class OptionListGenerator extends OptionListFactory implements RandomOptionAccess, ReadConnectable {
	private final static Logger logger = Logger.getLogger(OptionListGenerator.class);
	
	/** data object parameter (required) */
	public static final String PARAM_DATA = "data";
	public static final String PARAM_LABEL_FIELD = "label-field";
	/**
	 * Comma separated list of field names; when it is absent, getFieldNames falls back to the
	 * field definitions of the connector configuration.
	 */
	public static final String PARAM_FIELDS = "fields";
	public static final String PARAM_PREFIX_LABEL = "label:";
	/** connector-config of data source to get fields from */
	public static final String PARAM_CONNECTOR_CONFIG = "connector-config";

	@Override
	public Iterable<? extends Option> getOptions(RuntimeParameters parameters, DataContext dataContext) {
		// The parameter may hold an Iterable or a single value; Arrays.asList wraps a single
		// value, null included, into a one-element list, so it is handled as a list of one.
		Object data = getParameters().getParameter(PARAM_DATA, dataContext, null);
		Iterable<?> dataList;
		if (data instanceof Iterable<?>) {
			dataList = (Iterable<?>)data;
		} else {
			dataList = Arrays.asList(data);
		}
		// The label field is optional and may stay null; it is passed on unchanged.
		String labelField = (String) getParameters().getParameter(PARAM_LABEL_FIELD, dataContext, null);
		List<String> fieldNames = getFieldNames(dataContext);
		return ConnectorOptionGenerator.createOptionIterable(
				dataList, labelField, fieldNames, this, getFixParameters(), dataContext);
	}

	@Override
	public Option getOption(String optionValue, DataContext dataContext) {
		// Resolves the same label field and field names as getOptions, so an option looked up by
		// its value gets the same fields as the options in the full list.
		String labelField = (String) getParameters().getParameter(PARAM_LABEL_FIELD, dataContext, null);
		List<String> fieldNames = getFieldNames(dataContext);
		return ConnectorOptionGenerator.createOption(
				optionValue, labelField, fieldNames, this, getFixParameters(), dataContext);
	}

	/**
	 * An explicit "fields" parameter takes priority; the connector configuration is consulted only
	 * when it is missing, and that path may return null.
	 */
	private List<String> getFieldNames(DataContext dataContext) {
		DynamicParameters parameters = getParameters();
		String fields = (String) parameters.getParameter(PARAM_FIELDS, dataContext, null);
		if (fields == null) {
			return getFieldsFromConnectorConfig(dataContext, parameters);
		}
		return Strings.split(fields, ',', Strings.TRIM_PARSER);
	}

	@Override
	public ReadConnector getDataReadConnector(Object data, DataContext dataContext) {
		DynamicParameters dynamicParameters = getParameters();
		return getDataReadConnectorFromParameter(data, dataContext, dynamicParameters);
	}

	/**
	 * Static and given the parameters explicitly, so it works without an instance; the
	 * DefinitionException is logged and rethrown unchecked because getDataReadConnector declares
	 * no checked exception.
	 */
	public static ReadConnector getDataReadConnectorFromParameter(Object data, DataContext dataContext,
			DynamicParameters dynamicParameters) {
		ConnectorConfiguration connectorConfig = getConnectorConfigFromParameter(dataContext, dynamicParameters);
		try {
			return (ReadConnector) connectorConfig.createConnector(data);
		} catch (DefinitionException e) {
			logger.error(e.getMessage(), e);
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Returns the names in the order of the configuration's field definitions. It returns null
	 * when there are no defined fields, no definition list, or a DefinitionException, which is
	 * only logged.
	 */
	public static List<String> getFieldsFromConnectorConfig(DataContext dataContext,
			DynamicParameters dynamicParameters) {
		ConnectorConfiguration connectorConfig = getConnectorConfigFromParameter(dataContext, dynamicParameters);
		try {
			DefinedFields definedFields = connectorConfig.getDefinedFields();
			if (definedFields == null) {
				return null;
			}
			List<FieldDefinition> fieldDefinitions = definedFields.getFieldDefinitions();
			if (fieldDefinitions == null) {
				return null;
			}
			List<String> fieldNames = new ArrayList<String>(fieldDefinitions.size());
			for (FieldDefinition fieldDefinition : fieldDefinitions) {
				fieldNames.add(fieldDefinition.getName());
			}
			return fieldNames;
		} catch (DefinitionException e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * The "connector-config" parameter may hold a ConnectorConfiguration object directly; any
	 * other value is turned into a string and looked up as a configuration name in the data
	 * context.
	 */
	private static ConnectorConfiguration getConnectorConfigFromParameter(DataContext dataContext,
			DynamicParameters dynamicParameters) {
		Object configParameter = dynamicParameters.getParameter(PARAM_CONNECTOR_CONFIG, dataContext, null);
		ConnectorConfiguration connectorConfig;
		if (configParameter instanceof ConnectorConfiguration) {
			connectorConfig = (ConnectorConfiguration)configParameter;
		} else {
			connectorConfig = dataContext.getConnectorConfig(configParameter.toString());
		}
		return connectorConfig;
	}

}
