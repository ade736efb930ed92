package de.obvetec.forms;

/**
 * a double value component
 */
public class DoubleComponent extends FormComponent<Double> {
    /**
     * instances a new Double component with the specified local name
     * @param localName the name of the component
     */
    public DoubleComponent(String localName) {
        super(localName);
    }

    @Override
    protected Double convertToValue(Object value) {
        if(value instanceof Number) {
            // Any Number goes through its string form, so Integer 3 becomes 3.0. Other types use
            // the base conversion.
            return new Double(value.toString());
        }
        return super.convertToValue(value);
    }
}
