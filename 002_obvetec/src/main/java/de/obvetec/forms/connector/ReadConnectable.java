package de.obvetec.forms.connector;

import de.obvetec.forms.DataContext;

/**
 * interface for data objects that are able to create connectors that can read these objects
 */
public interface ReadConnectable
{

	/**
	 * Returns a connector that reads the given data within the given context.
	 */
	ReadConnector getDataReadConnector(Object data, DataContext dataContext);

}
