/*
 * Base for read connectors backed by a flat store of named attributes. Each hierarchic name
 * becomes an attribute name, and reads and writes go to the abstract accessors. Repeat counts are
 * derived by scanning every attribute name. Starting a submission and setting a repeat count do
 * nothing here.
 */
package de.obvetec.forms.connector;

import de.obvetec.util.Strings;
import de.obvetec.util.naming.HierarchicName;

import java.util.Enumeration;

public abstract class AbstractAttributeConnector implements ReadConnector
{
	private final char DELIM = '/';

	/**
	 * Drops the first character of the name's string form to get the attribute name.
	 */
	protected final String getAttributeName(HierarchicName cName)
	{
		return cName.toString().substring(1);
	}

	/**
	 * Takes the highest leading number after the prefix and adds one. For attributes rows/0/a and
	 * rows/2/b it returns 3, and with no numbered attribute it returns 0. Segments that are not
	 * numbers are skipped.
	 */
	public int getRepeatCount(HierarchicName rName)
	{
		String rAttrPrefix = getAttributeName(rName) + '/';
		Enumeration names = getAllAttributeNames();
		int max = -1;
		while (names.hasMoreElements())
		{
			Object name = names.nextElement();
			if (name instanceof String)
			{
				String attrName = (String) name;
				if (attrName.startsWith(rAttrPrefix))
				{
					attrName = attrName.substring(rAttrPrefix.length());
					try
					{
						int number = Integer.parseInt(Strings.splitAtFirst(attrName, DELIM)[0]);
						if (number > max)
							max = number;
					}
					catch (NumberFormatException nfe)
					{
						// ignore
					}
				}
			}
		}
		return max + 1;
	}


	public void startSubmission()
	{
	}

	public final Object getValue(HierarchicName cName)
	{
		return getAttributeValue(getAttributeName(cName));
	}

	public void setRepeatCount(HierarchicName rName, int rowCount)
	{
	}

	public final void setValue(HierarchicName cName, Object value)
	{
		setAttributeValue(getAttributeName(cName), value);
	}

	protected abstract Enumeration getAllAttributeNames();


	protected abstract Object getAttributeValue(String attributeName);

	protected abstract void setAttributeValue(String attributeName, Object value);
}
