/*
 * Shows a position as a static road-map image centred on it, with a red marker. Height, width and
 * zoom come from component parameters and default to 240, 320 and 14; a null position writes
 * nothing.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.render.RendererException;
import de.obvetec.geo.GlobalPosition;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

public class GoogleStaticMapsRenderer extends HtmlComponentRenderer<GlobalPosition>
		implements ReadonlyRenderer
{
	private static final int DEFAULT_HEIGHT = 240;

	private static final int DEFAULT_WIDTH = 320;

	private static final String PARAM_HEIGHT = "height";
	
	private static final String PARAM_WIDTH = "width";

	private static final String PARAM_ZOOM = "zoom";


	@Override
	protected void renderFields(String componentRenderId, GlobalPosition outputValue,
			boolean readonly, Locale locale, ComponentContext context, XHTMLWriter out)
			throws XMLStreamException, RendererException
	{
		if (outputValue == null)
		{
			return;
		}

		int imgHeight = getIntParameter(PARAM_HEIGHT, context.getDataContext(), DEFAULT_HEIGHT);
		int imgWidth = getIntParameter(PARAM_WIDTH, context.getDataContext(), DEFAULT_WIDTH);
		// The same string serves as the map centre, the marker location and the image's
		// alternative text.
		String positionStr = outputValue.toString(GlobalPosition.Format.DECIMAL_GOOGLE);
		int zoom = getIntParameter(PARAM_ZOOM, context.getDataContext(), 14);
		// With defaults the query carries "zoom=14&size=320x240"; width comes before height in the
		// size value.
		StringBuilder mapURL = new StringBuilder("http://maps.google.com/maps/api/staticmap?");
		mapURL.append("center=");
		mapURL.append(positionStr);
		mapURL.append("&zoom=");
		mapURL.append(zoom);
		mapURL.append("&size=");
		mapURL.append(imgWidth);
		mapURL.append("x");
		mapURL.append(imgHeight);
		mapURL.append("&maptype=roadmap");
		mapURL.append("&markers=color:red|label:|");
		mapURL.append(positionStr);
		mapURL.append("&sensor=false");
		// Only the height is passed to the image element; the width reaches the page only through
		// the requested map size.
		out.writeImg(mapURL.toString(), positionStr, imgHeight);
	}
}
