package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;

import java.util.Locale;

/**
 * Renders a reset button or link that resets the form on the client.
 */
public class ResetRenderer extends ButtonOrLinkRenderer {
    @Override
    protected String getButtonValue() {
        return "reset";
    }

    @Override
    protected String getDefaultButtonLabel(Locale locale) {
        return HtmlFormRenderer.i18n.message("reset").toString(locale);
    }

    @Override
    protected String getOnClickValue(ComponentContext context, String outputValue) {
        // The appended "return false;" stops the element's default click action after the reset
        // script has run.
        return HtmlFormRenderer.getResetJS(context.getParentForm()) + " return false;";
    }

}
