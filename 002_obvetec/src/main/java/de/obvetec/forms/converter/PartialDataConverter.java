package de.obvetec.forms.converter;

/**
 * Marker interface for complex converters.
 *
 */
public interface PartialDataConverter
{

}
