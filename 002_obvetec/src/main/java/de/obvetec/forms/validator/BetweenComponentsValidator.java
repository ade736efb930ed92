/*
 * Checks that a component value lies between two border values taken from the first and second
 * precondition values. Borders are exclusive unless includeBorders is set. A null border puts no
 * limit on that side, and a null value passes only when there is no start border.
 */
package de.obvetec.forms.validator;

import de.obvetec.forms.DataContext;
import de.obvetec.i18n.I18n;

import java.util.List;

public class BetweenComponentsValidator extends UnnamedCalculatorValidator
{
    private static final I18n i18n = I18n.getInstance(BetweenComponentsValidator.class);
    
    /**
     * Exclusive by default, unlike BetweenValidator, where borders are included by default.
     */
    private boolean includeBorders = false;
    
    public void setIncludeBorders(boolean includeBorders)
    {
        this.includeBorders = includeBorders;
    }
    
    public void setIncludeBorders(String includeBorders)
    {
        // Only the exact lower-case string "true" enables borders; "TRUE" or null disables them.
        this.includeBorders = "true".equals(includeBorders);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    protected void validate(DataContext component, List<Object> preconditions) throws ValidatorException
    {
        Object startComp = preconditions.get(0);
        
        Object endComp = preconditions.get(1);
        
        Object value = null;
        if (component != null)
        {
            value = component.getValue();
        }
        
        // Non-null values must all be Comparable; otherwise a ClassCastException is thrown before
        // any comparison.
        if ((value != null && !(value instanceof Comparable)) ||
            (startComp != null && !(startComp instanceof Comparable)) ||
            (endComp != null && !(endComp instanceof Comparable)))
        {
            throw new ClassCastException("values are not comparable");
        }
        validateComparable((Comparable<?>)value, (Comparable<?>)startComp, (Comparable<?>)endComp, component);
    }
    
    @SuppressWarnings("unchecked")
    private void validateComparable(Comparable value, Comparable startComp, Comparable endComp, DataContext component) throws ValidatorException
    {
        // A missing value is accepted only when no start border exists, even when an end border is
        // set.
        if (value == null)
        {
            if (startComp == null)
            {
                return;
            }
            throw new ValidatorException(this, component, 
                i18n.message("lessThanStart"));    
        }
        if (includeBorders)
        {
            // Uses compareTo directly with no numeric widening, so the value must be comparable
            // with the border's own type.
            if (startComp != null && startComp.compareTo(value) > 0)
            {
                throw new ValidatorException(this, component, 
                    i18n.message("lessThanStart", startComp.toString()));    
            }
            if (endComp != null && endComp.compareTo(value) < 0)
            {
                throw new ValidatorException(this, component, 
                    i18n.message("greaterThanEnd", endComp.toString()));   
            }
        }
        else
        {
            // Exclusive example: start 1, end 5, value 1 gives compareTo 0, so
            // lessOrEqualThanStart is raised; value 3 passes both checks.
            if (startComp != null && startComp.compareTo(value) >= 0)
            {
                throw new ValidatorException(this, component, 
                    i18n.message("lessOrEqualThanStart", startComp.toString()));    
            }
            if (endComp != null && endComp.compareTo(value) <= 0)
            {
                throw new ValidatorException(this, component, 
                    i18n.message("greaterOrEqualThanEnd", endComp.toString()));   
            }
        }
    }
}
