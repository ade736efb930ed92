package de.obvetec.forms.calculator;

import de.obvetec.util.Strings;

import java.util.Locale;

/**
 * Tells the parent that the calculator should not depend on any (or some) children
 * The parameter may have the values "ALL", "CHILDREN" (the same as "ALL") or "THIS"
 */
public enum IgnoreDependency {
    ALL,
    THIS,
    CHILDREN;

    /**
     * Empty and "false" mean nothing is ignored (null), and "true" means ALL. Matching ignores
     * case. Other names throw IllegalArgumentException from valueOf.
     */
    public static IgnoreDependency valueByName(String value) {
        if (Strings.isEmpty(value)) {
            return null;
        }
        value = value.toUpperCase(Locale.ROOT);
        if ("FALSE".equals(value)) {
            return null;
        } else if ("TRUE".equals(value)) {
            return ALL;
        }
        return valueOf(value);
    }

}
