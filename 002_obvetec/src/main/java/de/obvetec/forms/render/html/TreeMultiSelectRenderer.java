/*
 * Renders a tree of options as a multi-selection: hidden fields carry toggle and set commands from
 * the client, and the option nodes are rendered from a fresh TreeState stored on the component
 * context. On submit, setSubmittedField applies a toggle or set command to the list of selected
 * keys and keeps the stored TreeState in step for toggles, so a render must have stored that state
 * before a toggle arrives. Fragment rendering goes to doRenderHtmlFragment.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.render.RendererException;
import de.obvetec.forms.type.Option;
import de.obvetec.forms.type.TreeNodeFactory;
import de.obvetec.forms.validator.ValidatorException;
import de.obvetec.util.Strings;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.xml.stream.XMLStreamException;

/**
 * Render a multiselect tree.
 * 
 */
public class TreeMultiSelectRenderer extends AbstractTreeRenderer<List<String>> {
  
  @Override
  protected void renderFields(
          final String componentRenderId,
          final List<String> outputValue,
          final boolean readonly,
          final Locale locale,
          final ComponentContext context, final XHTMLWriter out)
                                  throws XMLStreamException, RendererException {
    
    // Lookup factory for the Options of this tree and
    // return immediate if not available.
    //
    final TreeNodeFactory nodeFactory = context.getOptionTree();
    // Without an option tree no fields or nodes are written at all.
    if( nodeFactory == null ) {
      return;
    }
    
    // toggle selected key
    //
    final String toggleId = new StringBuilder().append(componentRenderId).append(":").append("toggle").toString();
    // The hidden field id is the render id plus ":toggle", e.g. tree1:toggle, and it starts with
    // no value.
    out.writeHiddenElement(toggleId, null);
    writeOnChange(out, null);

    // set one key (only used if ctrl is required)
    //
    if( isCtrlRequired() ) {
      final String setId = new StringBuilder().append(componentRenderId).append(":").append("set").toString();
      out.writeHiddenElement(setId, null);
      writeOnChange(out, null);
    }
    
    // get root nodes of the nodeFactory
    //
    final List<Option> options = nodeFactory.getRootNodes();
    final TreeState state = new TreeState();
    // The state is registered under this renderer so setSubmittedField can read it back with
    // getRenderState(this).
    context.setRenderState(this, state);

    state.setSelectedElements( outputValue, nodeFactory, true );
    
    // read the open-depth
    //
    final int openDepth = getIntParameter("open-depth", context.getDataContext(), 0);
    renderNodes(options, nodeFactory, state, context, openDepth, locale, out);
  }

  @Override
  protected void renderHtmlFragment(List<String> value, ComponentContext cContext, String rendererId, String fragmentName, Locale locale, XHTMLWriter out) throws XMLStreamException {
    doRenderHtmlFragment(value, cContext, rendererId, fragmentName, locale, out);
  }
  
  @Override
  public List<String> setSubmittedField(
          final List<String> componentOutputValue,
          final ComponentContext context,
          final String fieldName,
          final String fieldValue,
          final HttpServletRequest request) throws ValidatorException {

    List<String> outputList = componentOutputValue;

    // create component output list
    //
    if( outputList == null ) {
      outputList = new ArrayList<>(4);
    }
    
    final TreeNodeFactory nodeFactory = context.getCurrentOptionTree();
    final TreeState state = (TreeState) context.getRenderState(this);

    // An empty or null value leaves the selection unchanged, apart from creating an empty list
    // when none was given.
    if( !Strings.isEmpty(fieldValue)       ) {
      if( "toggle".equals(fieldName) ) {
        // A toggle flips membership: with [a, b], toggling b gives [a] and toggling c gives [a, b,
        // c]; the list passed in is changed in place.
        if( outputList.contains(fieldValue) ) {
          outputList.remove(fieldValue);
          state.removeSelectedElement(fieldValue, nodeFactory);
        } else {
          outputList.add(fieldValue);
          state.addSelectedElement(fieldValue, nodeFactory);
        }
      } else if( "set".equals(fieldName) ) {
        // A set command replaces the whole selection with the single key, e.g. [a, b] becomes [c].
        outputList.clear();
        outputList.add(fieldValue);
      }
    }

    return outputList;
  }

  @Override
  protected boolean getDefaultKeepPopupOpen() {
    return true;
  }
}
