package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.DefinitionException;
import de.obvetec.i18n.I18n;
import de.obvetec.i18n.Message;
import de.obvetec.util.Strings;

import java.util.List;
import java.util.Locale;

/**
 * Calculates the internationalised value of a stored language key.
 * The result is a {@link String}.
 * <pre>
 * The definition of the calculator looks like:
 *
 * &lt;calculator class="de.obvetec.forms.calculator.I18nCalculator"
 *                         bundle="localized.package.i18n" param="key:descKey,locale:country"/&gt;
 *  or
 * &lt;calculator class="de.obvetec.forms.calculator.I18nCalculator" param="key:descKey,locale:country"/&gt;
 * </pre>
 * Each argument of the message may have a {@link de.obvetec.i18n.MessageArgumentFormatter} defined which
 * modifies the output of the value depending on the set locale, e.g. if a date should be formatted
 * <pre>
 * &lt;calculator class="de.obvetec.forms.calculator.I18nCalculator" param="key:descKey,locale:country"&gt;
 *  &lt;calculator class="..." param="formatter:date-short/&gt;
 * &lt;/calculator&gt;
 * </pre>
 *
 */
public class I18nCalculator extends InputCalculator<String> {
    public static final String ATTRIBUTE_BUNDLE = "bundle";
    public static final String PARAM_KEY = "key";
    public static final String PARAM_LOCALE = "locale";

    /**
     * Bundle named by the "bundle" attribute. When it is not set, the bundle of the data context
     * is used.
     */
    private I18n attributeBundle = null;

    @Override
    public void checkCalculatorDefinition() throws DefinitionException {
        super.checkCalculatorDefinition();
    }

    @Override
    public void setAttribute(String name, String value) throws DefinitionException {
        super.setAttribute(name, value);
        if (ATTRIBUTE_BUNDLE.equalsIgnoreCase(name)) {
            // The attribute name is matched ignoring case.
            attributeBundle = I18n.getInstance(value);
        }
    }

    @Override
    public String getValue(DataContext currentComponent) {
        I18n bundle = getBundle(currentComponent);
        // The key may come from a child calculator named "key" or from the attribute.
        String key = Strings.toString(getParameterValue(PARAM_KEY, currentComponent, null));
        Locale locale = getLocale(currentComponent);
        // Unnamed children supply the message arguments, in adding order.
        Object[] parameters = getCalculatorValues(null, currentComponent);
        Message msg = bundle.message(key, parameters);

        return msg.toString(locale);
    }

    private I18n getBundle(DataContext currentComponent) {
        I18n usedBundle = attributeBundle;
        if (usedBundle == null) {
            usedBundle = currentComponent.getI18nBundle();
        }
        return usedBundle;
    }

    /**
     * A Locale value is used as is. A string is split on '_' into language, country and variant,
     * e.g. "de_AT" gives language de and country AT. Parts after the third are ignored.
     */
    private Locale getLocale(DataContext currentComponent) {
        Object localeObj = getParameterValue(PARAM_LOCALE, currentComponent, null);
        Locale locale;
        if (localeObj instanceof Locale) {
            locale = (Locale)localeObj;
        } else {
            List<String> stringList = Strings.split(Strings.toString(localeObj), '_');
            switch (stringList.size()) {
                // When the split yields no parts, the locale of the data context is used.
                case 0:
                    locale = currentComponent.getLocale();
                    break;
                case 1:
                    locale = new Locale(stringList.get(0));
                    break;
                case 2:
                    locale = new Locale(stringList.get(0), stringList.get(1));
                    break;
                default:
                    locale = new Locale(stringList.get(0), stringList.get(1), stringList.get(2));
                    break;
            }
        }
        return locale;
    }
}
