package de.obvetec.forms.render.html;

import de.obvetec.forms.AbstractContainer;
import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.DataContext;
import de.obvetec.forms.FormComponent;
import de.obvetec.forms.FormContext;
import de.obvetec.forms.render.RenderType;
import de.obvetec.forms.render.RendererException;
import de.obvetec.forms.render.html.presenter.HtmlPresenter;
import de.obvetec.util.xml.XHTMLElementWriter;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * Abstract class for all kinds of groups and repeat-groups.
 */
public abstract 
class AbstractContainerRenderer<O extends AbstractContainer,
                                S extends AbstractContainerRenderer.ContainerState>
      extends HtmlComponentRenderer<O>
{
    /**
     * Empty base for per-container state. Subclasses add their own fields.
     */
    public static class ContainerState
    {
    }
    
    public static final String PARAM_FOLDABLE = "foldable";

    public AbstractContainerRenderer()
    {
        super();
    }

    /**
     * {@inheritDoc}
     * The implementation for this renderer creates or updates the container
     * state and wraps the output of {@link #renderContainer} in a renderer div.
     * @see #renderContainer
     */
    @Override
    protected void renderContent(
        FormComponent component, boolean renderLabel, Locale locale, XHTMLWriter out)
    throws XMLStreamException, RendererException
    {
        ComponentContext context = component.getContext();
        // State is kept in the component context under this renderer, so it lasts across renders
        // of the same component. The first render creates it, later renders update it.
        S state = (S)context.getRenderState(this);
        if(state == null)
        {
            state = createInitialContainerState(context.getDataContext());
            // A null initial state is not stored, so creation is tried again on each render.
            // updateContainerState only ever gets a non-null state.
            if(state != null)
                context.setRenderState(this, state);
        }
        else
        {
            updateContainerState(state, context.getDataContext());
        }
        
        String componentId = component.getContext().getComponentId();
        // Div id is componentId + ":0:renderer", e.g. "g1:0:renderer".
        XHTMLElementWriter rendererDiv = out.createDivStart(
            componentId+":0:renderer",
                new String[] { "fe_c_fields",
                               getRendererClass(), getCustomStyleClass() });
        
        renderContainer((FormComponent)component, state, renderLabel, locale, out);
        // Closed only after renderContainer, so all container output nests inside this div.
        rendererDiv.closeElement();
    }
    
    /**
     * Called by {@link #renderContent} to render the inner HTML of a group or repeat-group.
     *
     * @param state current state of the container
     */
    @SuppressWarnings({"UnusedDeclaration"})
    protected abstract void renderContainer(
        FormComponent component, S state, boolean renderLabel, Locale locale, XHTMLWriter out)
    throws XMLStreamException, RendererException;
    
    protected S createInitialContainerState(DataContext dataContext)
    {
        return null;
    }
    
    /** callback to update the renderstate from the data context */
    protected void updateContainerState(S state, DataContext dataContext)
    {
    }
    
    protected boolean isFoldable()
    {
        // Containers are foldable unless the fixed parameter says otherwise.
        return getFixParameters().getBooleanParameter(PARAM_FOLDABLE, true);
    }

    /** Renders the label of the container; a click on it toggles the
     *  container if it is foldable.
     */
    protected void writeFoldableLabel(ComponentContext context,
        String[] hint, XHTMLWriter out) throws XMLStreamException
    {
        HtmlPresenter labelPresenter = context.getLabelPresenter(RenderType.HTML);
        String[] labelText = context.getLabel();
        // Nothing is written when there is neither label text nor a label presenter.
        if((labelText == null) && (labelPresenter == null))
            return;
        
        String containerId = context.getComponentId();
        out.writeStartElement("label");
        if(isFoldable())
        {
            // The click calls the page script toggleGroup with the container id and returns false.
            out.writeAttribute("onclick",
                "toggleGroup('" + containerId + "'); return false;");
        }
        writeInfoLabelAttribute(containerId, hint, context.getComponentDefinition(), out);
        // A label presenter takes precedence over the plain label text.
        if(labelPresenter != null)
        {
            FormContext parentForm = context.getParentForm();
            labelPresenter.writeHtml(parentForm, context.getComponentDefinition(),
                                     parentForm.getLocale(), out);
        }
        else
            out.writeTextLines(labelText);
        out.writeEndElement();
    }
}
