/*
 * Yields the language code of the Locale computed by the unnamed child calculator, or null when
 * that child yields null.
 */
package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;

import java.util.Locale;

public class LocaleLanguageCalculator extends InputCalculator<String> {
    @Override
    public String getValue(DataContext dataContext) {
        // A child value that is not a Locale makes this cast throw.
        Locale locale = (Locale) getCalculatorValue(null, dataContext);
        if (locale == null) {
            return null;
        }

        return locale.getLanguage();
    }
}
