package de.obvetec.forms.type;

public interface FieldDefinition {

	/**
	 * @return	Name des Feldes oder <tt>null</tt> bei Wildcard-Feldern
	 */
	public String getName();

}
