/*
 * Returns the locale of the given data context unchanged; it uses no child calculators.
 */
package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;

import java.util.Locale;

public class FormLocaleCalculator extends Calculator<Locale> {

    @Override
    public Locale getValue(DataContext dataContext) {
        return dataContext.getLocale();
    }
}
