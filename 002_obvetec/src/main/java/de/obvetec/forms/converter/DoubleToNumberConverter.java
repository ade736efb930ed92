package de.obvetec.forms.converter;

/**
 * implementation of a converter for decimal values. this class is exactly as {@link IntegerToNumberConverter}.
 * 
 *
 */
public class DoubleToNumberConverter extends IntegerToNumberConverter {

}
