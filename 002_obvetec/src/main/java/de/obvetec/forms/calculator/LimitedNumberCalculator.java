package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;
import de.obvetec.util.Numbers;

/**
 * A calculator which limits the input value to the defined max and/or min.
 * If minimum and maximum are both not set or missing - then the input value is used.
 * The resulting value is a {@link Number}.
 */
public class LimitedNumberCalculator extends MinMaxParamCalculator<Number> {
    /**
     * Explicitly defines the minimum number, which value is allowed
     * for input or output, for example a prize 0.0 may not be less than 0.
     */
    public final static String PARAMETER_MIN = "min";
    /**
     * Explicitly defines the maximum number, which value is allowed
     * for input or output, for example a prize 20.0 may not be more than 20.
     */
    public final static String PARAMETER_MAX = "max";

    @Override
    public Number getValue(DataContext dataContext) {
        Number min = getMinValue(dataContext);
        Number max = getMaxValue(dataContext);
        // The input comes from the unnamed child and is parsed when it is not a Number.
        Number value = getCalculatorValueAsNumber(null, dataContext);
        if (value != null) {
            // Min is checked before max. With min 0 and max 20, -3 gives 0, 25 gives 20 and 7
            // stays 7. A null input stays null.
            if (min != null && Numbers.compare(value, min) < 0) {
                return min;
            }
            if (max != null && Numbers.compare(value, max) > 0) {
                return max;
            }
        }

        return value;
    }

}
