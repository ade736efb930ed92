/*
 * Renders a layout as an accordion, made of a container div and one pane per child layout, where
 * each pane has a labelled head and a content div. The container creates the shared active-group
 * state when it starts. Each pane reads that state through its parent layout context to mark the
 * active head, so the container's start must run before any pane's start. Each start opens divs
 * that its matching end closes, so the calls must be paired.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.LayoutContext;
import de.obvetec.forms.LayoutDefinition;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;

public class AccordionLayoutRenderer extends HtmlLayoutRenderer {

	/**
	 * These script and stylesheet paths are handed out through getAdditionalJS and
	 * getAdditionalCSS.
	 */
	private static final Collection ADDITIONAL_JS = Arrays.asList(new String[] {"fe/js/accordion.js"});
	private static final Collection ADDITIONAL_CSS = Arrays.asList(new String[] {"fe/css/accordion.css"});

	public static final String PARAM_ACTIVE = "active";
	
	public static final String CSS_CLASS_ACCORDION_CONTAINER = "imx_accordion_container";
	public static final String CSS_CLASS_ACCORDION_PANE = "imx_accordion_pane";
	public static final String CSS_CLASS_PANE_HEAD = "imx_accordion_pane_head";
	public static final String CSS_CLASS_PANE_CONTENT = "imx_accordion_pane_content";
	public static final String CSS_CLASS_ACTIVE_PANE = "imx_active_pane";
	
	@Override
	public void renderLayoutStart(LayoutContext layoutContext, String layoutId, boolean allChildrenHidden, Locale locale, XHTMLWriter out) throws XMLStreamException {
		out.writeDivStart(layoutId, CSS_CLASS_ACCORDION_CONTAINER, layoutContext.getCustomStyleClass());
		// The return value is discarded; the call only makes sure the state exists before the
		// child panes cast and query it.
		getOrCreateRenderState(layoutContext);
	}

	protected Object createRenderState(LayoutContext layoutContext) {
		// Reuses the tab layout's state type, which answers whether a group's local name is the
		// active one.
		return new TabLayoutRenderer.ActiveGroupRenderState(layoutContext, this);
	}
	
	@Override
	public void renderLayoutEnd(LayoutDefinition layout, String layoutId, Locale locale, XHTMLWriter out) throws XMLStreamException {
		out.writeEndElement(); // CLOSE CONTAINER DIV
		
		// The script is written after the container div is closed, so it follows the element whose
		// id it passes.
		out.writeJavaScriptBlock("new AccordionContainer('"+layoutId+"');");
	}
	
	public HtmlLayoutRenderer createNewChildLayoutRenderer() {
		return new AccordionPaneRenderer();
	}
	
	
	private static class AccordionPaneRenderer extends HtmlLayoutRenderer {

		@Override
		public void renderLayoutStart(LayoutContext layoutContext, String layoutId, boolean allChildrenHidden, Locale locale, XHTMLWriter out) throws XMLStreamException {
			out.writeDivStart(null, CSS_CLASS_ACCORDION_PANE, layoutContext.getCustomStyleClass());
			// The cast needs the parent to be a container whose render state is an
			// ActiveGroupRenderState; any other state type throws ClassCastException.
			TabLayoutRenderer.ActiveGroupRenderState parentState = (TabLayoutRenderer.ActiveGroupRenderState) layoutContext.getParentLayoutContext().getLayoutRenderState();
			boolean isActiveGroup = parentState.isActiveGroup(layoutContext.getLocalName());
			
			// The head gets the id layoutId + ":label" so it stays distinct from the content div,
			// which takes layoutId itself.
			out.writeDivStart(layoutId + ":label", CSS_CLASS_PANE_HEAD, "fe_label", isActiveGroup ? CSS_CLASS_ACTIVE_PANE : null, allChildrenHidden ? "fe_all_children_hidden" : null);
			out.writeSimpleElement("span", layoutContext.getLabel(locale));
			out.writeEndElement(); // CLOSE PANE_HEAD
			// The content div stays open for the child components and is closed in
			// renderLayoutEnd.
			out.writeDivStart(layoutId, CSS_CLASS_PANE_CONTENT);
		}

		@Override
		public void renderLayoutEnd(LayoutDefinition layout, String layoutId, Locale locale, XHTMLWriter out) throws XMLStreamException {
			out.writeEndElement(); // CLOSE PANE_CONTENT
			out.writeEndElement(); // CLOSE PANE DIV
		}
		
	}
	
		
	
	
	
	@Override
	public Collection getAdditionalJS() {
		return ADDITIONAL_JS;
	}
	
	@Override
	public Collection getAdditionalCSS() {
		return ADDITIONAL_CSS;
	}
	
}
