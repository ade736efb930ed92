/*
 * Identity mapping between form names and connector names; both directions return the given name.
 */
package de.obvetec.forms.connector;

import de.obvetec.util.naming.HierarchicName;

public class NameMapping
{
	public HierarchicName toFormName(HierarchicName name)
	{
		return name;
	}

	public HierarchicName toConnectorName(HierarchicName name)
	{
		return name;
	}
}
