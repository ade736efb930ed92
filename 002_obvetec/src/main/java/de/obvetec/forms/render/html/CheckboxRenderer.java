/*
 * Renders a single boolean checkbox backed by a hidden field whose id is the component render id
 * and whose value is "true" or "false". Clicking the checkbox copies its checked state into that
 * hidden field and ajax-submits it. An optional label is placed before or after the checkbox
 * according to the fixed label-position parameter, with an optional line break between them.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.render.Position;
import de.obvetec.forms.render.RendererException;
import de.obvetec.forms.type.InfoType;
import de.obvetec.forms.validator.ValidatorException;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.xml.stream.XMLStreamException;

// TODO increase rendering performance, cache styles
public class CheckboxRenderer extends HtmlComponentRenderer<String> implements ReadonlyRenderer
{
  public static final String PARAM_LABEL = "label";
  public static final String PARAM_LABEL_KEY = "label-key";
  public static final String PARAM_LABEL_POSITION = "label-position";

  static final String TRUE_STRING = Boolean.TRUE.toString();

  private static final String FIELD_CHECKBOX = ":checkbox";

  @Override
  protected void renderFields(String componentRenderId, String outputValue, boolean readonly, Locale locale,
                              ComponentContext context, XHTMLWriter out) throws XMLStreamException, RendererException
  {
    String label = getStringParameter(PARAM_LABEL, context.getDataContext());
    // Without a configured position the label goes to the right, or nowhere when the label
    // parameter is null.
    Position labelPosition = Position.valueOf(getFixParameters().getParameter(PARAM_LABEL_POSITION), label == null ? Position.NONE : Position.RIGHT);

    if (labelPosition.isBefore())
    {
      writeLabel(componentRenderId, label, context, out);

      writeLineBreak(labelPosition.breakLine(), out);
    }

    // The hidden field holds the real value; the checkbox below only mirrors it through its
    // onclick handler.
    out.writeHiddenElement(componentRenderId, outputValue);

    out.writeInputElement("checkbox", componentRenderId + FIELD_CHECKBOX, componentRenderId + FIELD_CHECKBOX, TRUE_STRING);
    out.writeClassAttribute(new String[]{"fe_element_checkbox"});
    out.writeDisabledAttribute(readonly);

    // Only the exact string "true" checks the box; null or any other text leaves it unchecked.
    if(TRUE_STRING.equals(outputValue))
    {
      out.writeAttribute("checked", "checked");
    }

    // In the browser this.checked is true or false, which is assigned to the hidden field's value
    // before ajaxSubmit sends that field.
    String changeValue = "$('" + componentRenderId + "').value=this.checked";
    out.writeAttribute("onclick", changeValue + ";ajaxSubmit($('" + componentRenderId + "'))");

    if (labelPosition.isBehind())
    {
      writeLineBreak(labelPosition.breakLine(), out);

      writeLabel(componentRenderId, label, context, out);
    }
  }

  private void writeLabel(String componentId, String label, ComponentContext context, XHTMLWriter out) throws XMLStreamException
  {
    out.writeLabelStart(componentId + FIELD_CHECKBOX);

    // Tooltip attributes go on the label only when the component's info type is LABEL, pointing at
    // the ':info_box' element.
    if (InfoType.LABEL == context.getComponentDefinition().getInfoType())
    {
      writeTooltipAttributes(context.getInfo(), componentId + ":info_box", out);
    }
    
    out.writeTextLines(new String[]{label});
        
    out.writeEndElement();
  }

  /**
   * Writes a br element only when breakLabelLine is true; otherwise nothing is written.
   */
  static void writeLineBreak(boolean breakLabelLine, XHTMLWriter out) throws XMLStreamException
  {
    if (breakLabelLine)
    {
      out.writeCharacters("");
      out.writeEmptyElement("br");
    }
  }
  
  /**
   * Sets submitted value for this field.
   * 
   * @param fieldName unique field name within the context of the component (e.g. day field would be named as "day") 
   * @param fieldValue value of the field
   * @return component value
   * @throws ValidatorException validation failed
   */
  public String setSubmittedField(String componentOutputValue, ComponentContext context, String fieldName, String fieldValue, HttpServletRequest request) throws ValidatorException
  {
    // Returns the current value unchanged for every field name and value.
    return componentOutputValue;
  }

  @Override
  protected String getFirstFieldId(String componentId)
  {
    // The focus target is the visible checkbox, not the hidden field that carries the plain render
    // id.
    return componentId + FIELD_CHECKBOX;
  }
}
