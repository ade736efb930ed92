/*
 * Evaluates an arithmetic expression taken as text from the first child calculator and returns the
 * result rounded to a configurable number of digits. The precision defaults to 10 and can come
 * from the precision attribute or the setter; subclasses reuse calculateExpression with other
 * sources for the expression.
 */
package de.obvetec.forms.calculator;

import de.obvetec.arithmetic.Arithmetic;
import de.obvetec.forms.DataContext;
import de.obvetec.forms.DefinitionException;
import de.obvetec.util.Numbers;

import org.apache.log4j.Logger;

/**
 * Calculates the evaluation of the calculated type expression.
 *
 */
public class EvaluateCalculator extends InputCalculator<Number> {
    private static final Logger logger = Logger.getLogger(EvaluateCalculator.class);
    /**
     * Explicitly defines a precision.
     */
    public static final String ATTRIBUTE_PRECISION = "precision";

    private int precision = 10;


    public final int getPrecision() {                                
        return precision;
    }

    public final void setPrecision(int precision) {
        this.precision = precision;
    }

    @Override
    public void setAttribute(String name, String value) throws DefinitionException {
        if (ATTRIBUTE_PRECISION.equals(name)) {
            // The current precision is the fallback value handed to parseInt; the attribute is
            // still forwarded to the superclass afterwards.
            precision = Numbers.parseInt(value, precision);
        }
        super.setAttribute(name, value);
    }

    @Override
    public Number getValue(DataContext currentComponent) {
        // Requires at least one child calculator; only the first one's value is used, turned into
        // text with toString.
        Calculator childCalculator = getAllCalculators().get(0);
        Object childValue = childCalculator.getValue(currentComponent);
        if (childValue != null) {
            String expression = childValue.toString();
            return calculateExpression(expression);
        }

        return null;
    }

     final Number calculateExpression(String expression) {
        if (expression == null) {
            return null;
        }
         // Decimal commas become points, so "1,5*2" is evaluated as 1.5*2.
         expression = expression.replace(',', '.');

        Arithmetic parser = new Arithmetic();
        try {
            double result = parser.evaluate(expression);
            return Numbers.round(result, precision);
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.warn("could not evaluate expression" + expression, e);
            } else {
                logger.warn("could not evaluate expression" + expression + "(" + e.getMessage() + ")");
            }
            return null;
        }
    }
}
