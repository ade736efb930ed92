/*
 * Renders an RGB color as three labelled text inputs, red, green and blue in that order, and
 * checks each submitted channel value. renderFields splits the color into its three channel values
 * and passes each to writeColorField, which derives the input id from the component render id and
 * the channel name. On submit, normalizeFieldValue turns each non-empty field into an Integer from
 * 0 to 255 or throws a ValidatorException with a localized message. An empty field yields null.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.render.RendererException;
import de.obvetec.forms.validator.ValidatorException;
import de.obvetec.i18n.I18n;
import de.obvetec.util.Numbers;
import de.obvetec.util.RGBColor;
import de.obvetec.util.Strings;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

/**
 * renders a line with 3 input-fields for each rgb value.
 *
 */
public class RGBColorRenderer extends HtmlComponentRenderer<RGBColor> implements ReadonlyRenderer {

    private static final Logger logger = Logger.getLogger(RGBColorRenderer.class);

    private static final I18n i18n = I18n.getInstance(RGBColorRenderer.class);

    private static final String FIELD_RED = "red";
    private static final String FIELD_GREEN = "green";
    private static final String FIELD_BLUE = "blue";


    @Override
    protected void renderFields(String componentRenderId, RGBColor outputValue, boolean readonly, Locale locale, ComponentContext context, XHTMLWriter out) throws XMLStreamException, RendererException {

        logger.debug("rendering: " + outputValue);

        // A null color gives null for all three channels, so each input is written with an empty
        // value rather than failing.
        Integer redValueDec = outputValue != null ? outputValue.getRed() : null;
        Integer greenValueDec = outputValue != null ? outputValue.getGreen() : null;
        Integer blueValueDec = outputValue != null ? outputValue.getBlue() : null;

        writeColorField(componentRenderId, FIELD_RED, redValueDec, "R", "Red - 0-255", readonly, out);
        writeColorField(componentRenderId, FIELD_GREEN, greenValueDec, "G", "Green - 0-255", readonly, out);
        writeColorField(componentRenderId, FIELD_BLUE, blueValueDec, "B", "Blue - 0-255", readonly, out);

    }

    private void writeColorField(String componentRenderId, String fieldName, Integer valueDec, String label, String title, boolean readonly, XHTMLWriter out) throws XMLStreamException {
        // For example, render id "form1:color" and field "red" give "form1:color:red". The same
        // string serves as the label target and as the input's id and name.
        String inputFieldId = componentRenderId + ":" + fieldName;
        out.writeLabel(inputFieldId, label);
        // Both 3 arguments fit the three digits of the largest allowed value, 255.
        out.writeTextInputElement(inputFieldId, inputFieldId, Strings.toString(valueDec, ""), "fe_field_rgb", 3, 3);
        // The disabled, onchange and title attributes attach to the input just opened, so they
        // must follow writeTextInputElement before any other element is started.
        out.writeDisabledAttribute(readonly);
        writeOnChange(out, null);
        out.writeAttribute("title", title);

    }


    @Override
    public RGBColor createEmptyValue() {
        // Each call returns a new RGBColor instance, so callers never share one empty value.
        return new RGBColor();
    }

    @Override
    protected Object normalizeFieldValue(String localFieldName, String fieldValue) throws ValidatorException {
        // Empty input is not an error here and falls through to return null.
        if (!Strings.isEmpty(fieldValue)) {
            try {
                // The -1 passed as fallback lies outside 0..255, so if parseInt returns it, the
                // range check below rejects it.
                int value = Numbers.parseInt(fieldValue, -1);

                // Both bounds are inclusive: "0" and "255" pass, while "256" or "-5" are rejected.
                if (value < 0 || value > 255) {
                    throw new ValidatorException(i18n.message("invalid_color_number"));
                }
                return value;

            } catch (NumberFormatException e) {
                throw new ValidatorException(i18n.message("invalid_color_number"));
            }

        }
        return null;
    }

}
