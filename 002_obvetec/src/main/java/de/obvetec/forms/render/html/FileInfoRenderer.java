/*
 * Writes a read-only summary of a file as up to three divs: its path, its byte length and its
 * last-modified time.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.render.RendererException;
import de.obvetec.util.xml.XHTMLWriter;

import java.io.File;
import java.util.Date;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;

public class FileInfoRenderer extends HtmlComponentRenderer<File> implements ReadonlyRenderer
{
  @Override
  protected void renderFields(final String componentRenderId, final File outputValue,
      final boolean readonly, final Locale locale, final ComponentContext context, final XHTMLWriter out)
      throws XMLStreamException, RendererException
  {
    // A null file writes nothing at all.
    if (outputValue == null)
    {
      return;
    }

    out.writeDivStart(null, "fe_fileinfo_name");
    out.writeCharacters(outputValue.toString());
    out.writeEndElement();
    // The length is written only for regular files, so directories and missing paths get no length
    // div.
    if (outputValue.isFile())
    {
      out.writeDivStart(null, "fe_fileinfo_length");
      out.writeCharacters(Long.toString(outputValue.length()));
      out.writeEndElement(); // div
    }
    out.writeDivStart(null, "fe_fileinfo_date");
    // A missing file reports 0 from lastModified, which shows as the epoch. Date.toString uses the
    // JVM's default format, not the given locale.
    out.writeCharacters(new Date(outputValue.lastModified()).toString());
    out.writeEndElement(); // div
  }
}
