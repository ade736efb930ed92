package de.obvetec.forms.validator;

import de.obvetec.forms.DataContext;
import de.obvetec.i18n.I18n;

/**
 * Passes only when the component value is true, either a Boolean true or a string equal to "true"
 * in any case.
 */
public class BooleanValueValidator extends Validator
{
    private static final I18n i18n = I18n.getInstance(BooleanValueValidator.class);
    
    @Override
    protected void validate(DataContext component)
            throws ValidatorException
    {
        boolean result;
        
        Object value = component.getValue();
        if (value instanceof Boolean)
        {
            result = (Boolean)value;
        }
        else if (value instanceof String)
        {
            // "TRUE" passes, while "yes" or "1" count as false and fail.
            result = "true".equalsIgnoreCase((String)value);
        }
        else
        {
            // A null value counts as false, but any other type, such as a number, raises a
            // RuntimeException instead of a validation error.
            if (value != null)
            {
                throw new RuntimeException();
            }
            result = false;
        }
        if (!result)
        {
            throw new ValidatorException(this, component, 
                i18n.message("false_value"));
        }
    }
}
