/*
 * Renders an integer rating as a row of clickable star divs from 1 to max-value (default 5),
 * optionally preceded by a zero element. Stars up to the current value get the active class and
 * the rest get the passive one. Hover, click and mouse-out call highlightStars, setRating and
 * resetStars, which the renderer expects from the rating.js script it declares in getAdditionalJS.
 * Each star's title is the label of the option whose value is that number, if one exists.
 * Submitted text is converted back with 0 as the parse fallback.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.render.RendererException;
import de.obvetec.forms.type.Option;
import de.obvetec.util.Numbers;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * renders stars used to rate a value.
 *
 */
public class RatingRenderer extends HtmlComponentRenderer<Integer> {

    public static final String PARAM_MAX_VALUE = "max-value";

    public static final String CLASS_RATING_STAR_ACTIVE = "fe_rating_star_active";
    public static final String CLASS_RATING_STAR_PASSIVE = "fe_rating_star_passive";
    public static final String CLASS_RATING_STAR_HOVER_PASSIVE = "fe_rating_star_hover_passive";
    public static final String CLASS_RATING_STAR_HOVER_ACTIVE = "fe_rating_star_hover_active";

    public static final String CLASS_RATING_ZERO_ACTIVE = "fe_rating_zero_active";
    public static final String CLASS_RATING_ZERO_PASSIVE = "fe_rating_zero_passive";
    public static final String CLASS_RATING_ZERO_HOVER_ACTIVE = "fe_rating_zero_hover_active";
    public static final String CLASS_RATING_ZERO_HOVER_PASSIVE = "fe_rating_zero_hover_passive";

    /**
     * The list is a single static instance returned to every caller of getAdditionalJS.
     */
    private static final Collection ADDITIONAL_JS = Arrays.asList("fe/js/rating.js");

    public static final String PARAM_PROVIDE_ZERO_VALUE = "provide-zero-value";


    @Override
    protected void renderFields(String componentRenderId, Integer outputValue, boolean readonly, Locale locale,
                                ComponentContext context, XHTMLWriter out)
            throws XMLStreamException, RendererException {

        // A null value becomes -1, so no star and not the zero element is marked active.
        int currentValue = (outputValue == null) ? -1 : outputValue;
        int maxValue = getIntParameter(PARAM_MAX_VALUE, context.getDataContext(), 5);


        out.writeDivStart(null);
        // Leaving the outer div calls resetStars, set on the container so that moving between
        // stars does not reset them.
        out.writeOnMouseOutAttribute("resetStars(this)");

        // The zero element appears only when provide-zero-value is true, and it is active only
        // when the current value is exactly 0.
        if (getBooleanParameter(PARAM_PROVIDE_ZERO_VALUE, context.getDataContext(), false)) {

            out.writeDivStart(null, (currentValue == 0)
                    ? CLASS_RATING_ZERO_ACTIVE
                    : CLASS_RATING_ZERO_PASSIVE);
            out.writeTitleAttribute(getTitleText(context, 0));
            out.writeOnMouseOverAttribute("highlightStars(this)");
            out.writeOnClickAttribute("setRating(this,0)");
            out.writeEndElement();
        }


        // For example, with value 3 and max 5, stars 1 to 3 are active and stars 4 and 5 are
        // passive.
        for (int i = 1; i <= maxValue; i++) {

            out.writeDivStart(null, (i <= currentValue)
                    ? CLASS_RATING_STAR_ACTIVE
                    : CLASS_RATING_STAR_PASSIVE);
            out.writeTitleAttribute(getTitleText(context, i));
            out.writeOnMouseOverAttribute("highlightStars(this)");
            // The star's number is embedded in the script call, so star 4 gets
            // "setRating(this,4)".
            out.writeOnClickAttribute("setRating(this," + i + ")");
            out.writeEndElement();
        }
        // Closes the outer container div opened before the zero element and the stars.
        out.writeEndElement();
    }


    /**
     * Looks up the option whose value is the decimal string of the number and uses its label in
     * the parent form's locale. Without a match the bare number, such as "3", is the title.
     */
    private String getTitleText(ComponentContext context, int value) {
        String valueStr = Integer.toString(value);
        Option option = context.findOption(valueStr);
        if (option != null)
            return option.getLabel(context.getParentForm().getLocale());

        return valueStr;
    }


    @Override
    public Collection getAdditionalJS() {
        return ADDITIONAL_JS;
    }


    @Override
    public Integer convertInput(String inputValue) {
        // Passes 0 as the fallback to Numbers.parseInt.
        return Numbers.parseInt(inputValue, 0);
    }

    @Override
    protected String getFirstFieldId(String componentId) {
        // Returns null rather than the id of any one star.
        return null;
    }

}
