package de.obvetec.forms.type;

import java.util.List;

/**
 * Implemented by types that describe their fields. Simple value types return null rather than an
 * empty list.
 */
public interface DefinedFields {

	/**
	 * Gibt Informationen zu allen definierte Feldern zurück.
	 *
	 * @return Informationen zu definierten Feldern (oder <tt>null</tt> für einfache Werte)
	 */
	public List<FieldDefinition> getFieldDefinitions();

}
