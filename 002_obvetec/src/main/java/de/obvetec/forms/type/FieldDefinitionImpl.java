/*
 * Fixed field definition that returns the name given at construction; a null name marks a wildcard
 * field.
 */
package de.obvetec.forms.type;

public class FieldDefinitionImpl implements FieldDefinition {

	private String fieldName;


	public FieldDefinitionImpl( String fieldName ) {
		this.fieldName = fieldName;
	}

	public String getName() {
		return fieldName;
	}
}
