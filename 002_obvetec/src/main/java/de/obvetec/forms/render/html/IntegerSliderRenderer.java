/*
 * Renders an integer as a slider. A container div holds a handle div that shows the current value,
 * and an inline script then passes the value, the bounds, the direction and the readonly flag to
 * createValueSlider. The direction comes from fixed parameters and defaults to horizontal. The min
 * and max bounds come from data-dependent parameters and default to 0 and 100. Posted text is
 * turned back into an Integer, and blank text becomes null.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.DataContext;
import de.obvetec.forms.render.RendererException;
import de.obvetec.forms.validator.ValidatorException;
import de.obvetec.util.Strings;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

public class IntegerSliderRenderer extends HtmlComponentRenderer<Integer> implements ReadonlyRenderer {

	/** renderer parameters */
	public static final String PARAM_MIN_VALUE = "min";

	public static final String PARAM_MAX_VALUE = "max";

	public static final String PARAM_DIRECTION = "direction";

	public static final String PARAM_SLIDER_SIZE = "slider-size";

	/** values for parameter 'direction' */
	public static final String DIRECTION_HORIZONTAL = "horizontal";

	public static final String DIRECTION_VERTICAL = "vertical";

	/** css style prefix for slider container */
	public static final String CSS_PREFIX_SLIDER = "fe_value_slider_";

	@Override
	protected void renderFields(String componentRenderId, Integer outputValue, boolean readonly, Locale locale,
			ComponentContext context, XHTMLWriter out) throws XMLStreamException, RendererException {
		// Read from the fixed parameters, so it cannot change with the data; any value other than
		// "vertical" gets the horizontal class but is passed to the script verbatim.
		final String direction = getFixParameters().getParameter(PARAM_DIRECTION, DIRECTION_HORIZONTAL);
		final int minValue = getMinParameter(context.getDataContext());
		final int maxValue = getIntParameter(PARAM_MAX_VALUE, context.getDataContext(), 100);
		if (outputValue == null) {
			// A null value starts at the unswapped min; for example, with min 5 the handle shows
			// 5.
			outputValue = minValue; // initial value
		}

		renderValueSlider(componentRenderId, outputValue, minValue, maxValue, direction, readonly,
				context.getDataContext(), out);
	}

	private int getMinParameter(final DataContext dataContext) {
		return getIntParameter(PARAM_MIN_VALUE, dataContext, 0);
	}

	private void renderValueSlider(final String componentId, int value, int minValue, int maxValue,
			final String direction, final boolean readonly, final DataContext dataContext, final XHTMLWriter out)
			throws XMLStreamException {
		boolean isVertical = DIRECTION_VERTICAL.equals(direction);
		// The class suffix is "v" or "h", giving fe_value_slider_v or fe_value_slider_h.
		out.writeDivStart(componentId, new String[] { CSS_PREFIX_SLIDER + (isVertical ? "v" : "h") });
		out.writeAttribute("align", "center");

		// explicit size as parameter 'slider-size'
		String sliderSize = getStringParameter(PARAM_SLIDER_SIZE, dataContext);
		if (!Strings.isWhite(sliderSize)) {
			sliderSize = sliderSize.trim();
			// assure unit for css value
			if (Character.isDigit(sliderSize.charAt(sliderSize.length() - 1))) {
				sliderSize += "px";
			}
			out.writeStyleAttribute((isVertical ? "height" : "width") + ":" + sliderSize);
		}

		out.writeDivStart(null, new String[] { "fe_value_slider_handle" });
		out.writeCharacters(Integer.toString(value));
		out.writeEndElement();

		out.writeEndElement();

		// Reversed bounds are swapped for the script only; min 100 and max 0 are sent as 0 and
		// 100. The value itself is not clamped into the range.
		if (minValue > maxValue) {
			int tmpValue = minValue;
			minValue = maxValue;
			maxValue = tmpValue;
		}

		// java script call
		out.writeJavaScriptBlock("(function() {" + "createValueSlider($('" + componentId + "'), " + value + ", "
				+ minValue + ", " + maxValue + ", '" + direction + "', " + readonly + ");" + "})();");
	}

	@Override
	public Integer convertInput(String inputValue) throws ValidatorException {
		// Whitespace-only input maps to null; other text goes through Integer.parseInt, so spaces
		// or decimals around the digits are not accepted.
		if (Strings.isWhite(inputValue)) {
			return null;
		}
		return Integer.parseInt(inputValue);
	}

}
