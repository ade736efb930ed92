/*
 * Three display modes. getInfoType maps "icon", "label" and "label-icon" to them
 * case-insensitively, and returns null for any other name, including null.
 */
package de.obvetec.forms.type;

public enum InfoType {

	LABEL, ICON, LABEL_ICON;

	public static InfoType getInfoType( String typeName ) {

		if( "icon".equalsIgnoreCase( typeName ) ) {
			return ICON;
		} else if( "label".equalsIgnoreCase( typeName ) ) {
			return LABEL;
		} else if( "label-icon".equalsIgnoreCase( typeName ) ) {
			return LABEL_ICON;
		} else {
			return null;
		}

	}

}
