/*
 * Logical AND of the inputs: the first false input ends evaluation, so later calculators are never
 * asked, and no inputs yield true.
 */
package de.obvetec.forms.calculator;

public class AndCalculator extends AbstractBooleanCalculator {

    @Override
    protected InputInterpreter createInputInterpreter() {
        return new InputInterpreter() {

            public Boolean nextValue(boolean value) {
                if (!value) {
                    return Boolean.FALSE;
                }
                return null;
            }

            public boolean getResult() {
                return true;
            }
        };
    }
}
