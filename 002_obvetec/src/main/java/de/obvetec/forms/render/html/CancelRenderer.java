/*
 * Cancel button whose click script navigates to the component's output value, or to the form's
 * default cancel target when that value is null; a still-null target becomes an empty string
 * before the script is built. The appended " return false;" stops the browser's own button action
 * after the cancel script runs.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.FormContext;
import de.obvetec.util.Strings;

import java.util.Locale;

public class CancelRenderer extends ButtonOrLinkRenderer
{
  @Override
  protected String getButtonValue()
  {
    return "cancel";
  }

  @Override
  protected String getDefaultButtonLabel(Locale locale)
  {
    return HtmlFormRenderer.i18n.message("cancel").toString(locale);
  }

  @Override
  protected String getOnClickValue(ComponentContext context, String outputValue)
  {
    String componentName = context.getInstanceName().toString();
    FormContext form = context.getParentForm();

    String nextPage =  outputValue;
    if (outputValue == null)
    {
      nextPage = form.getDefinition().getDefaultCancelTarget();
    }
    nextPage = Strings.emptyIfNull(nextPage);

    return HtmlFormRenderer.getCancelJS(nextPage, context.getParentForm(), componentName) + " return false;";
  }
}
