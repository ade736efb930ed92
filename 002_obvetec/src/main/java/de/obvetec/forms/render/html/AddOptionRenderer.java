/*
 * Renders, for a list-valued component, every defined option not yet in the value as a clickable
 * entry, and adds a submitted option value to the list. The page writes a hidden "<renderId>:add"
 * field plus one div per remaining option. Selectable entries call addOption with the option
 * value, and setSubmittedField appends a non-empty "add" value to the component's list. Readonly
 * components render nothing.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.render.RendererException;
import de.obvetec.forms.type.ExtendedOption;
import de.obvetec.forms.type.Option;
import de.obvetec.forms.type.QualifiedSelectable;
import de.obvetec.forms.validator.ValidatorException;
import de.obvetec.i18n.I18n;
import de.obvetec.util.Strings;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.xml.stream.XMLStreamException;

public class AddOptionRenderer extends HtmlComponentRenderer<List<String>> {

    private static final I18n i18n = I18n.getInstance(AddOptionRenderer.class);

    public static final String PARAM_STYLE_CLASS = "style-class";
    public static final String PARAM_VALUE_ONCLICK = "onclick";
    public static final String PARAM_VALUE_ONMOUSEOVER = "onmouseover";
    private final static String FIELD_HIDDEN_ADD = "add";

    /**
     * {@inheritDoc}
     * @throws RendererException 
     * 
     * @see de.obvetec.forms.render.ComponentRenderer#renderFields(java.lang.String, java.lang.Object, boolean, java.util.Locale, de.obvetec.forms.ComponentContext, de.obvetec.util.xml.XHTMLWriter)
     */
    @Override
    protected void renderFields(String componentRenderId, List<String> outputValue, boolean readonly, Locale locale, ComponentContext context, XHTMLWriter out)
            throws XMLStreamException, RendererException {

        // Readonly output is empty: no hidden field and no options.
        if (readonly) {
            return;
        }

        // get options from definition
        Iterable<Option> options = context.getOptions();

        // write id fields for update mechanismn
        String addFieldId = componentRenderId + ":" + FIELD_HIDDEN_ADD;
        // Hidden field that receives the option value to add; on submit its name part "add" is
        // matched in setSubmittedField.
        out.writeHiddenElement(addFieldId, null);
        writeOnChange(out, null);

        String optionsId = componentRenderId + ":options";

        // The "style-class" parameter defaults to true. When false, option style classes are left
        // out of the class attribute.
        boolean writeSytleClass = getBooleanParameter(PARAM_STYLE_CLASS, context.getDataContext(), true);
        out.writeDivStart(optionsId, "fe_add_options");
        for (Option option : options) {

            String value = option.getValue();
            // Options already in the value are skipped. A null value shows all options.
            if (outputValue == null || !outputValue.contains(value)) {
                out.writeDivStart(null);

                if (option instanceof ExtendedOption) {
                    ExtendedOption eOption = (ExtendedOption) option;
                    List<String> fieldNames = eOption.getAdditionalFieldNames();
                    // For extended options, only the first additional field is used for the
                    // tooltip, shown as "label: value".
                    if (fieldNames != null && fieldNames.size() > 0) {
                        String fieldName = fieldNames.get(0);
                        Object fieldValue = eOption.getFieldValue(fieldName, locale);
                        out.writeAttribute("title", eOption.getFieldLabel(fieldName, locale) + ": " + ExtendedOutputRenderer.toValueString(fieldValue, locale));
                    }

                }

                // Non-selectable options get no click handler and the "fe_option_disabled" class,
                // but are still listed.
                boolean isSelectable = QualifiedSelectable.Helper.isSelectable(option);

                if (isSelectable) {
                    // The value is escaped because it is embedded in a single-quoted JavaScript
                    // string literal.
                    out.writeOnClickAttribute("addOption(this, '" + escapeJsString(value) + "');");
                    // Extended options keep their field tooltip instead of the localized "add"
                    // title.
                    if (!(option instanceof ExtendedOption)) {
                        out.writeAttribute("title", i18n.message("add_option").toString(locale));
                    }
                }

                out.writeClassAttribute("fe_option_label", writeSytleClass ? option.getStyleClass() : null, isSelectable ? null : "fe_option_disabled");
                out.writeCharacters(option.getLabel(locale));

                out.writeEndElement();
            }
        }
        out.writeEndElement();

    }

    /** Escapes a value for use inside a single-quoted JavaScript string. */
    static String escapeJsString(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again. For example, a'b\c becomes a\'b\\c.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> setSubmittedField(List<String> componentOutputValue, ComponentContext context, String fieldName, String fieldValue,
            HttpServletRequest request) throws ValidatorException {
        // Only a non-empty "add" field changes the value. Other fields, or an empty "add", return
        // the value unchanged, which may be null.
        if (FIELD_HIDDEN_ADD.equals(fieldName) && !Strings.isEmpty(fieldValue)) {

            if (componentOutputValue == null) {
                componentOutputValue = new ArrayList<String>();
            }

            HtmlListComponentRenderer.addValue(componentOutputValue, context, fieldValue);

        }
        return componentOutputValue;
    }

    /**
     * {@inheritDoc}
     * 
     * @see de.obvetec.forms.render.html.HtmlComponentRenderer#getFirstFieldId(java.lang.String)
     */
    @Override
    protected String getFirstFieldId(String componentId) {
        // Returns null because this renderer has no single input field.
        return null;
    }
}
