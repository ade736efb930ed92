/*
 * Renders a tab container as a div whose child layouts become tab panes, each with a label div,
 * and closes it with a script that builds a TabContainer on the client. The container's render
 * state is created when its start is rendered and records which child is the active tab. Each
 * pane's start reads that state from its parent layout context to mark its label as active. Child
 * renderers come from createNewChildLayoutRenderer, so the container's state must exist before the
 * first pane starts. The tab script and stylesheet are declared as extra resources.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.LayoutContext;
import de.obvetec.forms.LayoutDefinition;
import de.obvetec.forms.ParameterConfiguration;
import de.obvetec.forms.render.LayoutRenderer;
import de.obvetec.forms.render.RenderType;
import de.obvetec.util.Strings;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;

public class TabLayoutRenderer extends HtmlLayoutRenderer {
  private static final String PARAM_ACTIVE = "active";
  public static final String CSS_CLASS_TAB_CONTAINER = "imx_tab_container";
  public static final String CSS_CLASS_TAB_PANE = "imx_tab_pane";
  public static final String CSS_CLASS_TAB = "imx_tab";
  public static final String CSS_CLASS_ACTIVE_TAB_PANE = "imx_active_tab";
  private static final Collection ADDITIONAL_JS = Arrays.asList("util/tab.js");
  private static final Collection ADDITIONAL_CSS = Arrays.asList("util/tab.css");

  public void renderLayoutStart(LayoutContext layoutContext, String layoutId, boolean allChildrenHidden,
      Locale locale, XHTMLWriter out) throws XMLStreamException {
    out.writeDivStart(layoutId, new String[] { CSS_CLASS_TAB_CONTAINER, layoutContext.getCustomStyleClass() });
    // Creates the ActiveGroupRenderState here, before any child pane renders and reads it from its
    // parent context.
    getOrCreateRenderState(layoutContext);
  }

  protected Object createRenderState(LayoutContext layoutContext) {
    return new ActiveGroupRenderState(layoutContext, this);
  }

  public void renderLayoutEnd(LayoutDefinition layout, String layoutId, Locale locale, XHTMLWriter out)
      throws XMLStreamException {
    // Closes the container div first, so the element with this id already exists when the
    // following script runs.
    out.writeEndElement();
    out.writeJavaScriptBlock("new TabContainer('" + layoutId + "');");
  }

  public HtmlLayoutRenderer createNewChildLayoutRenderer() {
    return new TabPaneRenderer();
  }

  @Override
  public Collection getAdditionalJS() {
    return ADDITIONAL_JS;
  }

  public Collection getAdditionalCSS() {
    return ADDITIONAL_CSS;
  }

  private static class TabPaneRenderer extends HtmlLayoutRenderer {
    public void renderLayoutStart(LayoutContext layoutContext, String layoutId, boolean allChildrenHidden,
        Locale locale, XHTMLWriter out) throws XMLStreamException {
      // The pane div opened here stays open across the pane's content and is closed by
      // renderLayoutEnd; only the label div is closed in this method.
      out.writeDivStart(layoutId, new String[] { CSS_CLASS_TAB_PANE, layoutContext.getCustomStyleClass() });
      // The cast holds only when the parent layout's render state came from the enclosing
      // TabLayoutRenderer's createRenderState.
      ActiveGroupRenderState parentState = (ActiveGroupRenderState) layoutContext.getParentLayoutContext()
          .getLayoutRenderState();
      boolean isActiveGroup = parentState.isActiveGroup(layoutContext.getLocalName());
      out.writeDivStart(layoutId+":label", new String[] { CSS_CLASS_TAB, "fe_label",
          isActiveGroup ? CSS_CLASS_ACTIVE_TAB_PANE : null, allChildrenHidden ? "fe_all_children_hidden" : null });
      out.writeSimpleElement("span", layoutContext.getLabel(locale));
      out.writeEndElement();
    }

    public void renderLayoutEnd(LayoutDefinition layout, String layoutId, Locale locale, XHTMLWriter out)
        throws XMLStreamException {
      out.writeEndElement();
    }
  }

  public static class ActiveGroupRenderState {
    private List<String> activeGroups = new ArrayList<String>(2);

    public ActiveGroupRenderState(LayoutContext layoutContext, ParameterConfiguration rendererConfiguration) {
      // Only the part before the first comma of the "active" parameter is used, trimmed below, so
      // "details, notes" selects "details".
      String activeGroup = Strings.splitAndGetPart(rendererConfiguration.getParameter(PARAM_ACTIVE), ',', 0);

      if (Strings.isWhite(activeGroup)) {
        List<LayoutContext> layoutElements = layoutContext.getChildLayoutElements();

        // Without an explicit name, the first child whose own HTML renderer has "active" set to
        // true wins; the loop stops there, so at most one group is recorded.
        for (LayoutContext childLayoutContext : layoutElements) {
          LayoutRenderer childRenderer = childLayoutContext.getLayoutDefinition().getLayoutRenderer(RenderType.HTML);

          if (childRenderer.getBooleanParameter(PARAM_ACTIVE, false)) {
            activeGroups.add(childLayoutContext.getLocalName());
            break;
          }
        }

        // If no child is marked, the first child becomes active; a container without children has
        // no active group, so every isActiveGroup call returns false.
        if (activeGroups.isEmpty() && !layoutElements.isEmpty()) {
          activeGroups.add(layoutElements.get(0).getLocalName());
        }
      } else {
        activeGroups.add(activeGroup.trim());
      }
    }

    public boolean isActiveGroup(String localGroupName) {
      return activeGroups.contains(localGroupName);
    }
  }
}
