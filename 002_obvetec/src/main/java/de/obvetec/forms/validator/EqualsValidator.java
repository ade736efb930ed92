/*
 * Checks that a component's value equals a reference value and throws a ValidatorException when it
 * does not. The reference is the first precondition result when that is non-null, otherwise the
 * configured value. A configured string is converted to the component's type once, on the first
 * validation, using the default serializer for the component type. Numbers are compared through
 * Numbers.equals and everything else through equals, and the verbose flag decides whether the
 * message names the expected value.
 */
package de.obvetec.forms.validator;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.serializer.Serializer;
import de.obvetec.forms.serializer.SerializerFactory;
import de.obvetec.i18n.I18n;
import de.obvetec.util.Numbers;

import java.util.List;

import org.apache.log4j.Logger;

public class EqualsValidator extends UnnamedCalculatorValidator {
    private static final Logger logger = Logger.getLogger(EqualsValidator.class);
    final static I18n i18n = I18n.getInstance(EqualsValidator.class);
    /**
     * Set by the first validate call that sees a string value; once it is non-null, the
     * deserialization block does not run again.
     */
    private Class  componentClass = null;
    private Object value;
    private boolean verbose = false;

    public EqualsValidator() {
    }

    /**
     * @see #setValue(Object)
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * an value to compare
     */
    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * @see #setVerbose(boolean)
     */
    public void setVerbose(String verbose) {
        this.verbose = "true".equalsIgnoreCase(verbose);
    }


    /**
     * Should the error message print the cause of failure?
     * @param verbose true for verbose print, false otherwise
     */
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    protected void validate(DataContext dataContext, List<Object> preconditions)
        throws ValidatorException {
        // The lock keeps the one-time rewrite of value and componentClass to a single thread when
        // the instance is shared.
        synchronized (this) {
            if (value instanceof String && componentClass == null) {
                // deserialize value string
                componentClass = dataContext.getComponentClass();
                if (!String.class.equals(componentClass)) {
                    Serializer serializer =
                        SerializerFactory.getInstance().getDefaultSerializer(dataContext.getComponentType());
                    try {
                        // If deserialization throws, the error is only logged and value stays the
                        // original string, so later comparisons use the string.
                        value = serializer.deserialize((String) value);
                    } catch (Exception e) {
                        // TODO where do we send this type of exceptions?
                        logger.error("could not deserialize validator value " + value);
                    }
                }
            }
        }
        Object compareValue = null;
        compareValue = preconditions.size() > 0 ? preconditions.get(0) : null;
        if (compareValue == null) {
            compareValue = value;
        }
        Object componentValue = null;
        if (dataContext != null) {
            componentValue = dataContext.getValue();
        }
        // With neither a precondition result nor a configured value there is nothing to compare,
        // and validation passes.
        if (compareValue != null) {
            boolean isEqual;
            // Object.equals treats Integer 5 and Long 5 as unequal, so when both sides are numbers
            // they go to Numbers.equals instead.
            if (compareValue instanceof Number && componentValue instanceof Number) {
                isEqual = Numbers.equals((Number)compareValue, (Number)componentValue);
            } else {
                isEqual = compareValue.equals(componentValue);
            }
            if (!isEqual) {
                if (verbose){
                    throw new ValidatorException(this, dataContext, i18n.message("notEqualVerbose", compareValue));
                }else{
                    throw new ValidatorException(this, dataContext, i18n.message("notEqual"));
                }
            }
        }
    }
}
