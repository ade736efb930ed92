/*
 * Combines boolean inputs into true only when exactly one of them is true.
 */
package de.obvetec.forms.calculator;

/**
 * logical XOR on arbitrary many inputs (true if exactly one input is true).
 */
public class XorCalculator
        extends AbstractBooleanCalculator
{
    @Override
    protected InputInterpreter createInputInterpreter()
    {
        return new InputInterpreter() {
            // The flag lives in each new anonymous instance, so every interpreter starts from
            // false.
            boolean foundOneTrue = false;
            
            public Boolean nextValue(boolean value)
            {
                if (value) {
                    if (foundOneTrue) {
                        // A second true returns false directly; every other value returns null and
                        // only updates the flag.
                        return false;
                    }
                    foundOneTrue = true;
                }
                return null;
            }
            
            public boolean getResult()
            {
                return foundOneTrue;
            }
        };
    }
}
