/*
 * Points the dialog window at the form page; e.g. a form parameter of "orders" gives
 * "/form?form=orders".
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;

public class FormDialogWindowRenderer extends DialogWindowRenderer
{
  public final static String PARAM_FORM = "form";

  @Override
  protected String getPageURL(final ComponentContext context)
  {
    return "/form?form=" + getStringParameter(PARAM_FORM, context.getDataContext());
  }
}
