/*
 * Inherits the unchanged pass-through of Number values.
 */
package de.obvetec.forms.converter;

public class LongToNumberConverter extends IntegerToNumberConverter
{
}
