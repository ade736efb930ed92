/*
 * Long component: any Number is converted with longValue, truncating fractions (2.7 becomes 2);
 * other types throw IllegalArgumentException.
 */
package de.obvetec.forms;

public class LongComponent extends FormComponent<Long> {

    public LongComponent(String name) {
        super(name);
    }

    @Override
    protected Long convertToValue(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return super.convertToValue(value);
    }
}
