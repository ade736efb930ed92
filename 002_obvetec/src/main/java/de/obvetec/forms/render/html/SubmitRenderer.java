/*
 * Supplies a submit button's value, localized default label and onclick script to the inherited
 * button-or-link rendering; the script submits the form toward a target page, with validation
 * unless the "validate" parameter is false.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.FormContext;
import de.obvetec.util.Strings;

import java.util.Locale;

/**
 * Renders a submit button.
 */
public class SubmitRenderer extends ButtonOrLinkRenderer {

    public static final String PARAM_VALIDATION = "validate";

    @Override
    protected String getButtonValue() {
        return "send";
    }

    @Override
    protected String getDefaultButtonLabel(final Locale locale) {
        return HtmlFormRenderer.i18n.message("send").toString(locale);
    }

    @Override
    protected String getOnClickValue(final ComponentContext context,
            final String outputValue) {
        final FormContext form = context.getParentForm();
        // A null output value falls back to the form definition's default submit target, and a
        // null from there becomes an empty string.
        String nextPage = outputValue;

        if (outputValue == null) {
            nextPage = form.getDefinition().getDefaultSubmitTarget();
        }

        nextPage = Strings.emptyIfNull(nextPage);
        final String componentName = context.getInstanceName().toString();
        final boolean withValidation = getBooleanParameter(
                PARAM_VALIDATION, context.getDataContext(), true);

        // The appended "return false;" makes the browser skip the element's own click action once
        // the submit script has run.
        return HtmlFormRenderer.getSubmitJS(nextPage, form, componentName,
                withValidation) + "return false;";
    }
}
