package de.obvetec.forms.calculator;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.DataContext;
import de.obvetec.forms.validator.SubmittedValidator;

/**
 * Calculator returning the connector data submitted by the parent form.
 * Throws a RuntimeException if used outside a form context.
 */
public class SubmittedConnectorResultCalculator
    extends Calculator<Object>
{
    @Override
    public Object getValue(DataContext dataContext)
    {
        // Only component contexts reach the parent form. Other contexts throw, with a message
        // localized to the context's locale, instead of returning null.
        if (!(dataContext instanceof ComponentContext.ComponentDataContext)) {
            throw new RuntimeException(SubmittedValidator.MSG_NO_FORM_CONTEXT.toString(dataContext.getLocale()));
        }
        return ((ComponentContext.ComponentDataContext) dataContext).getParentForm().getSubmittedConnectorData();
    }
}
