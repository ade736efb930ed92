/*
 * Number converter that also rounds values to a maximum number of fraction digits, 2 by default.
 * The overridden fraction setters keep its own maxFractionDigits in step with the parent's
 * settings, and roundInput applies Numbers.round with that count.
 */
package de.obvetec.forms.converter;

import de.obvetec.util.Numbers;

/**
 * converter for decimal values.
 * this class rounds the input to the maximum number of fraction digits.
 * 
 *
 */
public class DecimalConverter extends DoubleToStringConverter implements ModifyValueConverter {

    public static final String PARAM_MIN_FRACTION_DIGITS = "min-fraction-digits";
    public static final String PARAM_MAX_FRACTION_DIGITS = "max-fraction-digits";

    /**
     * Must track every change of the parent's maximum fraction digits, which is why both fraction
     * setters are overridden to update it.
     */
    private int maxFractionDigits = 2;
    
    public DecimalConverter() {
    }
    
    public DecimalConverter(int maxFractionDigits) {
        super(maxFractionDigits);
        this.maxFractionDigits = maxFractionDigits;
    }
    
    @Override
    protected void setMinAndMaxFraction(int minFraction, int maxFraction) {
        super.setMinAndMaxFraction(minFraction, maxFraction);
        this.maxFractionDigits = maxFraction;
    }
    
    @Override
    protected void setMaxFraction(int maxFraction) {
        super.setMaxFraction(maxFraction);
        this.maxFractionDigits = maxFraction;
    }
    
    @Override
    protected Double roundInput(Double value) {
        if (value != null) {
            // A value is rounded to maxFractionDigits places; null passes through unchanged.
            return Numbers.round(value, maxFractionDigits).doubleValue();
        }
        return value;
    }
    
}
