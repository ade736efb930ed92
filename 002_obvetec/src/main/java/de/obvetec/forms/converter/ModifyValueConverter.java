/*
 * Declares no methods, so implementing it only tags a converter type.
 */
package de.obvetec.forms.converter;

public interface ModifyValueConverter
{  
}
