package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;

import java.util.List;

/**
 * If defined the value must have a formula attribute containing a {@link de.obvetec.arithmetic.Arithmetic}
 * expression. It may contain the place holders <code>"{}"</code> to insert children values.
 * The children are automatically prepended as expected by the definitions of an {@link java.text.MessageFormat}
 * string. So the first child will be assigned to place holder "{0}", ...
 */
public class FormulaCalculator extends EvaluateCalculator {
    public static final String ATTRIBUTE_FORMULA = "formula";

    @Override
    public Number getValue(DataContext currentComponent) {
        List<Calculator> calculators = getAllCalculators();
        // Child values keep adding order, so the first child fills "{0}", the second "{1}", and so
        // on.
        Object[] values = new Object[calculators.size()];
        for (int i = 0; i < calculators.size(); i++) {
            Calculator calculator = calculators.get(i);
            values[i] = calculator.getValue(currentComponent);
        }
        // The formatted formula is evaluated and rounded with the inherited precision.
        String expression = getAttribute(ATTRIBUTE_FORMULA);
        expression = MessageFormatCalculator.formatMessage(expression, values, this, currentComponent);

        return calculateExpression(expression);
    }


}
