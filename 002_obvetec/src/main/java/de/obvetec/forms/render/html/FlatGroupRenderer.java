package de.obvetec.forms.render.html;

import de.obvetec.forms.GroupComponent;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * Renders a group as flat content without any frame or content container elements (no visual representation
 * of the group itself when rendered as HTML).
 */
public class FlatGroupRenderer extends
    AbstractGroupRenderer<AbstractContainerRenderer.ContainerState>
{
  /**
   * All four hooks are empty, so groupId and the content id end up on no element, and only the
   * children are emitted.
   */
  @Override
  protected void renderFrameStart(final GroupComponent component, final String groupId,
      final AbstractContainerRenderer.ContainerState state, final Locale locale, final XHTMLWriter out)
      throws XMLStreamException
  {}

  @Override
  protected void renderFrameEnd(final XHTMLWriter out) throws XMLStreamException
  {}

  @Override
  protected void renderContentStart(final String groupContentId,
      final AbstractContainerRenderer.ContainerState state, final XHTMLWriter out) throws XMLStreamException
  {}

  @Override
  protected void renderContentEnd(final XHTMLWriter out) throws XMLStreamException
  {}
}
