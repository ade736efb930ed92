package de.obvetec.forms.connector;

import de.obvetec.util.naming.HierarchicName;

/**
 * AbstractAttributeConnector implements this by scanning attribute-name prefixes, so its repeat
 * count is never -1.
 */
public interface ReadConnector extends ConnectorBase
{

	/**
	 * returns value for component name<br />
	 * <code>null</code> means element is not available <br />
	 * empty string means element is has no value
	 */
	Object getValue(HierarchicName cName);

	/**
	 * Returns the number of values (or repeated values) available for a repeated element or <code>-1</code> if the element is available but not
	 * repeatable. <code>0</code> means the repeated element is not available
	 */
	int getRepeatCount(HierarchicName rName);
}
