/*
 * Renders a component's options as a table of checkboxes and keeps the selected option values in a
 * list. Each option gets a hidden field named component id, ':x' and the option value that holds
 * "true" or "false", plus a visible checkbox whose onclick handler targets that hidden field;
 * setSubmittedField strips the 'x' and adds or removes the value accordingly. Options go one per
 * row, or into one row when align is horizontal, optionally wrapped after a set number of columns.
 * In readonly mode, unless the dropdown renderer's disabled-readonly mode applies, only the
 * selected option labels are written.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.render.Position;
import de.obvetec.forms.render.RendererException;
import de.obvetec.forms.type.Option;
import de.obvetec.forms.type.QualifiedSelectable;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.xml.stream.XMLStreamException;

/**
 * Checkbox list renderer.
 * <p>
 * Renders a list of checkboxes.</p>
 * 
 * @see HtmlComponentRenderer
 * @see ListboxRenderer
 */
// TODO use presentation bean for qualified options
public class CheckboxesRenderer extends HtmlComponentRenderer<List<String>> implements ReadonlyRenderer
{
  public static final String PARAM_ALIGN = "align";
  public static final String ALIGN_HORIZONTAL = "horizontal";
  public static final String ALIGN_VERTICAL = "vertical";
  public static final String PARAM_LABEL_POSITION = "label-position";
  public static final String PARAM_OPTION_WIDTH = "option-width";
  public static final String PARAM_OPTION_COLUMNS = "option-columns";

  @SuppressWarnings("unchecked")
  @Override
  protected void renderFields(String componentRenderId, List<String> outputValue,
                              boolean readonly, Locale locale,
                              ComponentContext context, XHTMLWriter out) throws XMLStreamException, RendererException
  {
    Iterable<Option> options = context.getOptions();
    // No options means nothing at all is rendered, not even the table.
    if (options == null)
    {
      return;
    }
    
    // Plain label output is used for readonly unless isDisabledReadonlyMode asks for disabled
    // checkboxes instead.
    if (readonly && !DropdownRenderer.isDisabledReadonlyMode(this))
    {
      ListboxRenderer.writeOptionLabels(outputValue, context, options, locale, out);

      return;
    }

    // Any align value other than "horizontal" (case-insensitive), including none, gives the
    // vertical layout.
    boolean horizontal = ALIGN_HORIZONTAL.equalsIgnoreCase(getFixParameters().getParameter(PARAM_ALIGN));

    Position labelPosition = Position.valueOf(getFixParameters().getParameter(PARAM_LABEL_POSITION), Position.RIGHT);

    // Zero, the default, means no width attribute and the dynamic-width table class; zero columns
    // means a horizontal row never wraps.
    int optionWidth = getIntParameter(PARAM_OPTION_WIDTH, context.getDataContext(), 0);
    int optionColumns = getIntParameter(PARAM_OPTION_COLUMNS, context.getDataContext(), 0);

    out.writeStartElement("table", null, new String[]{"fe_choices_table", optionWidth > 0 ? null : "fe_dynamic_choice_width"});

    out.writeAttribute("cellpadding", "0");
    out.writeAttribute("cellspacing", "0");

    // Horizontal layout opens one row up front and only closes it to wrap; vertical layout opens
    // and closes a row per option inside the loop.
    if (horizontal)
    {
      out.writeStartElement("tr");
    }
    
    int i = 0;
    for(Option option : options)
    {
      if (!horizontal)
      {
        out.writeStartElement("tr");
      }
      else if (optionColumns > 0 && i % optionColumns == 0 && i > 0)
      {
        // With optionColumns 3 the row is closed and a new one started before options 3, 6, 9 and
        // so on; the i > 0 check keeps option 0 from closing the row opened before the loop.
        out.writeEndElement();
        out.writeStartElement("tr");
      }
    
      out.writeStartElement("td", null,
                            new String[]{"fe_check_option",
                                         labelPosition == Position.TOP ? "fe_break_after_label" : null});

      // Centering applies when the label sits on its own line above or below, or when there is no
      // label.
      if(labelPosition.breakLine() || labelPosition == Position.NONE)
        out.writeAttribute("align", "center");

      if(optionWidth > 0)
        out.writeAttribute("width", String.valueOf(optionWidth));

      // contains is called on outputValue directly, so the list must not be null here.
      boolean checked = isOptionSelected(option, outputValue);

      if (labelPosition.isBefore())
      {
        // A label placed before the checkbox needs its id in advance, so it rebuilds it with
        // buildCheckboxId for index i; renderCheckbox returns the same id for labels placed
        // behind.
        RadioRenderer.writeLabel(buildCheckboxId(componentRenderId, i), option, locale, checked, true, labelPosition.breakLine(), out);
      }

      String checkboxId = renderCheckbox(i, option, componentRenderId, checked, readonly, out, context);

      if (labelPosition.isBehind())
      {
        RadioRenderer.writeLabel(checkboxId, option, locale, checked, false, labelPosition.breakLine(), out);
      }

      out.writeEndElement(); // td

      if (!horizontal)
      {
        out.writeEndElement(); // tr
      }

      i++;
    }

    if (horizontal)
    {
      out.writeEndElement(); // tr
    }

    out.writeEndElement(); // table
  }

  protected static String renderCheckbox(int i, Option option, String componentId, boolean checked,
                                         boolean readonly, XHTMLWriter out, ComponentContext context) throws XMLStreamException
  {
    String optionValue = option.getValue();
    String valueFieldId = getOptionValueFieldId(componentId, i);

    // For option "red" at index 2 of component "c", the hidden field gets id "c:2", name "c:xred"
    // and value "true" or "false".
    out.writeHiddenElement(valueFieldId,
                           componentId + ":" + buildCheckboxFieldName(optionValue),
                           Boolean.toString(checked));

    writeOnChange(out, null);

    String checkboxId = buildCheckboxId(componentId, i);

    // The visible checkbox submits the constant "checked", which setSubmittedField ignores, so
    // only the hidden field changes the selection.
    out.writeInputElement("checkbox",
                          checkboxId,
                          checkboxId,
                          "checked");

    if (checked)
    {
      out.writeAttribute("checked", "checked");
      // Options rendered as checked are registered as used on the context; setSubmittedField
      // unregisters them when a value is removed.
      context.addUsedOption(option);
    }
    
    // Options that QualifiedSelectable reports as not selectable are disabled even when the
    // component is editable.
    out.writeDisabledAttribute(readonly || !QualifiedSelectable.Helper.isSelectable(option));

    writeChangeValueOnClick(valueFieldId, "this.checked", out);

    return checkboxId;
  }

  protected static boolean isOptionSelected(Option option, List<String> outputValue)
  {
    String optionValue = option.getValue();
    return outputValue.contains(optionValue);
  }

  protected static String getOptionValueFieldId(String componentId, int i)
  {
    return componentId + ":" + i;
  }

  protected static String buildCheckboxFieldName(String optionValue)
  {
    return "x" + optionValue;
  }

  private static String buildCheckboxId(String componentId, int i)
  {
    return componentId + ":" + "c_" + i;
  }

  @Override
  public List<String> setSubmittedField(List<String> componentOutputValue, ComponentContext context, String fieldName, String fieldValue, HttpServletRequest request)
  {
    // fieldName in format of concatenated keys or fieldId
    // fieldValue is 'true', 'false', 'checked' or ''
    
    // next line: strip leading 'x'
    fieldName = fieldName.substring(1);

    // The 'x' from buildCheckboxFieldName was stripped above, so "xred" becomes "red"; "true" adds
    // it through HtmlListComponentRenderer.addValue, "checked" from the visible box is ignored,
    // and "false", "" or any other value removes it.
    if("true".equals(fieldValue))
    {
      HtmlListComponentRenderer.addValue(componentOutputValue, context, fieldName);
    }
    else if(!"checked".equals(fieldValue))
    {
      componentOutputValue.remove(fieldName);

      // XXX test
      context.removeUsedOption(fieldName);
    }

    return componentOutputValue;
  }

  @Override
  public List<String> createEmptyValue()
  {
    // Starts with an empty mutable list, which setSubmittedField adds to and removes from in
    // place.
    return new ArrayList<String>();
  }

  @Override
  protected String getFirstFieldId(String componentId)
  {
    return null; // no keyboard actions
  }
}
