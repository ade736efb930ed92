/*
 * Shows a tree-backed value as a read-only path. The value is looked up as a node in the context's
 * option tree. buildPath then walks from that node up through its parents and joins their
 * localized labels with the delimiter parameter, which defaults to "/".
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.render.RendererException;
import de.obvetec.forms.type.Option;
import de.obvetec.forms.type.TreeNodeFactory;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

public class TreePathRenderer extends HtmlComponentRenderer<String> implements ReadonlyRenderer
{
	public static final String PARAM_DELIMITER = "delimiter";
	public static final String PARAM_ELEMENT_NAME = "element-name";
	public static final String PARAM_ESCAPE_XML = "escape-xml";

	@Override
	@SuppressWarnings({"unchecked"})
	protected void renderFields(String componentRenderId, String outputValue, boolean readonly, Locale locale, ComponentContext context, XHTMLWriter out) throws XMLStreamException, RendererException
	{
		TreeNodeFactory nodeFactory = context.getOptionTree();
		// Without an option tree or a value, nothing is written.
		if (nodeFactory == null || outputValue == null)
			return;

		String delim = getStringParameter(PARAM_DELIMITER, context.getDataContext(), "/");
		Option option = nodeFactory.getNode(outputValue);
		String pathValue = buildPath(option, delim,  locale, nodeFactory);
		OutputRenderer.renderValue(pathValue, out, this);
	}

	static String buildPath(Option option, String delim, Locale locale, TreeNodeFactory nodeFactory)
	{
		StringBuilder pathValue = new StringBuilder();
		Option node = option;
		// Labels are prepended while climbing, so the root comes first and every label, the root's
		// included, is preceded by the delimiter: a node b under root a gives "b", "/b", "a/b",
		// then "/a/b".
		while (node != null)
		{
			pathValue.insert(0, node.getLabel(locale));
			pathValue.insert(0, delim);
			node = nodeFactory.getParentNode(node);
		}
		return pathValue.toString();
	}

	@Override
	protected String getFirstFieldId(String componentId)
	{
		return null;
	}
}
