/*
 * Renders a delete icon that sends an empty value for its own component, optionally hidden while
 * the component is empty. hideIfEmpty is instance state set during renderFields and then read by
 * getUpdateType and normalizeInput, so those two reflect the parameter from the most recent render
 * and return their false-case results before the first one.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.render.RendererException;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

public class DeleteRenderer extends HtmlComponentRenderer<String>
{
  /** "hide-if-empty" */
  public static final String PARAM_HIDE_IF_EMPTY = "hide-if-empty";

  private boolean hideIfEmpty;

  protected void renderFields(String componentRenderId, String outputValue, boolean readonly, Locale locale, ComponentContext context, XHTMLWriter out) throws XMLStreamException, RendererException
  {
    hideIfEmpty = getBooleanParameter(PARAM_HIDE_IF_EMPTY, context.getDataContext(), false);

    if (hideIfEmpty && context.getComponent().isEmpty())
    {
      return;
    }
    
    // no hidden field, because ajax-call to form with component name of its own and unparsed extra information
    out.writeScriptDiv(componentRenderId, "sendValue(this,'');", new String[]{"fe_delete_img"});
  }

  @Override
  protected String getFirstFieldId(String componentId)
  {
    return null; // no keyboard actions
  }

  @Override
  protected UpdateType getUpdateType()
  {
    return hideIfEmpty ? UpdateType.REPLACE : UpdateType.NONE;
  }

  @Override
  protected boolean normalizeInput()
  {
    return hideIfEmpty;
  }
}
