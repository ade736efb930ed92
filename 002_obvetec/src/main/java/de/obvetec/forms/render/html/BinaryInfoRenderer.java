/*
 * Renders read-only details of a binary value as three divs in this order: its name, its size, and
 * its content type. Each div carries its own CSS class, and the size is formatted with the
 * locale's number format followed by " B".
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.render.RendererException;
import de.obvetec.forms.type.Binary;
import de.obvetec.util.xml.XHTMLWriter;

import java.text.DecimalFormat;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;

public class BinaryInfoRenderer extends HtmlComponentRenderer<Binary> implements ReadonlyRenderer {

	@Override
	protected void renderFields(String componentRenderId, Binary outputValue, boolean readonly, Locale locale, ComponentContext context, XHTMLWriter out) throws XMLStreamException, RendererException {

		// A null or empty binary writes nothing at all, not even empty divs.
		if (outputValue == null || outputValue.isEmpty()) {
			return;
		}

		out.writeDivStart(null, CSSClasses.BINARYINFO_NAME);
		out.writeCharacters(outputValue.getName());
		out.writeEndElement();

		out.writeDivStart(null, CSSClasses.BINARYINFO_LENGTH);
		// The grouping follows the locale; for example, 1234567 in a German locale becomes
		// "1.234.567 B".
		out.writeCharacters(DecimalFormat.getInstance(locale).format(outputValue.getSize()) + " B");
		out.writeEndElement();

		out.writeDivStart(null, CSSClasses.BINARYINFO_MIME);
		out.writeCharacters(outputValue.getContentType());
		out.writeEndElement();
	}
}
