/*
 * Holds named form parameters and falls back to a PropertiesGroup of defaults when a name has no
 * explicit entry. The typed setter parses values by type name and stores them as Integer, Boolean,
 * plain String or I18nText. Other setters store Message, int or Boolean values directly. String
 * getters go through findParameter, then convertIfStringValue, so localized and message values
 * come back as text for the requested locale. The int and boolean getters use the same lookup and
 * return the caller's default when nothing is found.
 */
package de.obvetec.forms;

import de.obvetec.forms.i18n.I18nText;
import de.obvetec.i18n.Message;
import de.obvetec.util.Numbers;
import de.obvetec.util.PropertiesGroup;
import de.obvetec.util.Strings;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

public class ParameterConfiguration {
    private static final Logger logger = Logger.getLogger(ParameterConfiguration.class);

    /**
     * Hashtable rejects null keys and null values with a NullPointerException, so every put here
     * needs a non-null name and value.
     */
    private Map<String, Object> parameters = new Hashtable<String, Object>();

    private PropertiesGroup defaultParameter;

    /**
     * set default parameter properties. They are returned if a parameter
     * is not specifically set and does not appear in the parameters map.
     */
    public void setDefaultParameter(PropertiesGroup properties) {
        this.defaultParameter = properties;
    }

    /**
     * set parameter with specified value type and language.
     */
    public void setParameter(String name, String lang, String type, String value)
        throws DefinitionException {
        // The type is compared case-sensitively, so "Int" or a null type falls through to the text
        // branch; a non-numeric int value is wrapped in DefinitionException.
        if ("int".equals(type)) {
            try {
                parameters.put(name, Integer.parseInt(value));
            }
            catch (NumberFormatException nfe) {throw new DefinitionException("invalid integer value", nfe);}
        }
        else if ("boolean".equals(type)) {
            parameters.put(name, Boolean.valueOf(value));
        }
        else {
            // For example, if "title" holds the plain string "Hi" and "de"/"Hallo" arrives, a new
            // I18nText gets "Hi" as its null-language text and "Hallo" for "de". A null language
            // with no existing I18nText simply replaces the stored string.
            Object  oldValue = parameters.get(name);
            I18nText i18n    = null;
            if (oldValue instanceof I18nText) i18n = (I18nText) oldValue;
            else if (lang != null) {
                i18n = new I18nText();
                if (oldValue instanceof String) i18n.setText(null, (String) oldValue);
                parameters.put(name, i18n);
            }
            if (i18n != null) i18n.setText(lang, value);
            else parameters.put(name, value);
        }
    }

    public void setParameter(String name, Message message) {
        parameters.put(name, message);
    }

    public void setParameter(String name, String value) throws DefinitionException {
        // With a null type only the text branch runs, so no DefinitionException can actually reach
        // the catch.
        try {setParameter(name, null, null, value);}
        catch (DefinitionException e) {logger.error(e.getMessage(), e);}
    }

    protected final void setStringParameter(String name, String value) {
        try {setParameter(name, null, null, value);}
        catch (DefinitionException e) {logger.error(e.getMessage(), e);}
    }

    public void setParameter(String name, int value) {
        parameters.put(name, value);
    }

    public void setParameter(String name, Boolean value) {
        parameters.put(name, value);
    }

    public final String getParameter(String name, String defaultValue) {
        String value = getParameter(name);
        return (value == null) ? defaultValue : value;
    }

    public final String getParameter(String name) {
        return getParameter(name, (Locale) null);
    }

    public Map<String, Object> getParameters(String groupName) {
        Map<String, Object> result = new HashMap<String, Object>();

        // The appended dot keeps group "mail" from matching "mailer.x"; "mail.host" is returned
        // under the key "host". Only explicit parameters are scanned, never the defaults.
        groupName += '.';
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            if (entry.getKey().startsWith(groupName)) {
                result.put(entry.getKey().substring(groupName.length()), entry.getValue());
            }
        }
        return result;
    }

    public final String getParameter(String name, Locale locale) {
        Object value = findParameter(name);

        value = convertIfStringValue(value, locale);
        return Strings.toString(value);
    }

    static Object convertIfStringValue(Object value, Locale locale) {
        if (value instanceof I18nText) return ((I18nText) value).getTextAsString(locale, '\n');
        else if (value instanceof Message) return ((Message) value).toString(locale);
        else return value;
    }

    boolean hasParameter(String name) {
        return findParameter(name) != null;
    }

    Object findParameter(String name) {
        Object value = parameters.get(name);
        // The defaults are consulted only when the map has no entry for the name.
        if (value == null && defaultParameter != null) value = defaultParameter.get(name);
        return value;
    }

    public final int getIntParameter(String name, int defaultValue) {
        Object param = findParameter(name);
        // A NumberFormatException is logged together with the raw value, and the default is
        // returned instead of propagating the error.
        try {return Numbers.toInt(param, defaultValue);}
        catch (NumberFormatException nfe) {
            logger.error("could not parse integer parameter "+name+" = "+param, nfe);
            return defaultValue;
        }
    }

    public final boolean getBooleanParameter(String name, boolean defaultValue) {
        Object param = findParameter(name);
        // Only a missing value yields the default; a stored string counts as true only if it is
        // exactly "true", so "TRUE" or an Integer gives false.
        if (param == null) return defaultValue;
        else if (param instanceof  Boolean) return ((Boolean) param).booleanValue();
        else return "true".equals(param);
    }
}
