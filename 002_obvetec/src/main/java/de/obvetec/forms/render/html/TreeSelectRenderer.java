/*
 * Renders a tree selection. The current value goes into a hidden field named by the render id, and
 * the root nodes are rendered through the base class. That rendering uses a fresh TreeState, which
 * is registered as this renderer's render state and primed with the path to the selected value.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.render.RendererException;
import de.obvetec.forms.type.Option;
import de.obvetec.forms.type.TreeNodeFactory;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.List;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;

public class TreeSelectRenderer extends AbstractTreeRenderer<String>
{
	@Override
	@SuppressWarnings({"unchecked"})
	protected void renderFields(String componentRenderId, String outputValue, boolean readonly, Locale locale, ComponentContext context, XHTMLWriter out) throws XMLStreamException, RendererException
	{
		TreeNodeFactory nodeFactory = context.getOptionTree();
		if (nodeFactory == null)
			return;

		out.writeHiddenElement(componentRenderId, outputValue);

		writeOnChange(out, null);

		List<Option> options = nodeFactory.getRootNodes();
		TreeState state = new TreeState();
		context.setRenderState(this, state);
		state.setPathElements(outputValue, nodeFactory, true);
		// open-depth falls back to 0 when the parameter is absent.
		int openDepth = getIntParameter("open-depth", context.getDataContext(), 0);
		renderNodes(options, nodeFactory, state, context, openDepth, locale, out);
	}

	@Override
	protected void renderHtmlFragment(String componentRenderId, ComponentContext cContext, String rendererId, String fragmentName, Locale locale, XHTMLWriter out) throws XMLStreamException
	{
		// Fragment requests are passed straight to the base class's doRenderHtmlFragment.
		doRenderHtmlFragment(componentRenderId, cContext, rendererId, fragmentName, locale, out);
	}
}
