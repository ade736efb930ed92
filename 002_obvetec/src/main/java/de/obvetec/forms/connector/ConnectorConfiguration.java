/*
 * Describes how a connector is created and used: read and write flags, defined fields, a factory
 * for connector instances and the set-error policy.
 */
package de.obvetec.forms.connector;

import de.obvetec.forms.DefinitionException;
import de.obvetec.forms.type.DefinedFields;

import java.util.Locale;

public interface ConnectorConfiguration
{
	boolean readData();

	boolean writeData();

	DefinedFields getDefinedFields() throws DefinitionException;

	ConnectorBase createConnector(Object data) throws DefinitionException;

	OnSetError getOnSetError();

	public static enum OnSetError
	{
		IGNORE,
		SETALL,
		CANCEL;
		public static OnSetError getInstance(String value)
		{
			if (value == null)
				return SETALL;
			return OnSetError.valueOf(value.toUpperCase(Locale.ROOT));
		}
		
	}
	
	public static enum OnSaveError
	{
		KEEP_PAGE,
		NEXT_PAGE;
		public static OnSaveError getInstance(String value)
		{
			if (value == null)
				return NEXT_PAGE;
			// Hyphens become underscores, so "keep-page" gives KEEP_PAGE; unknown text makes
			// valueOf throw.
			return OnSaveError.valueOf(value.toUpperCase(Locale.ROOT).replace('-', '_'));
		}
	}
}
