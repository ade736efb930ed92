/*
 * Renders a group as a frame around a content block that holds the group's child components.
 * renderContainer fixes the order: frame start, content start, the children, content end, frame
 * end. Subclasses supply these four hooks and the container state type. The field-level hooks
 * return null and write nothing, so the group's markup comes only from the frame and content
 * hooks.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.AbstractContainer;
import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.FormComponent;
import de.obvetec.forms.GroupComponent;
import de.obvetec.forms.GroupDefinition;
import de.obvetec.forms.render.RendererException;
import de.obvetec.forms.type.Group;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * Abstract class for all kind of special forms of groups.
 */
public abstract 
class AbstractGroupRenderer<S extends AbstractContainerRenderer.ContainerState>
      extends AbstractContainerRenderer<Group, S>
{
    // *************************************************************************
    // public constructor methods
    // *************************************************************************

    /**
     * Creates a new group renderer.
     */
    public AbstractGroupRenderer()
    {
    }

    @Override
    protected void renderContainer(FormComponent component, S state, boolean renderLabel,
        Locale locale, XHTMLWriter out) throws XMLStreamException, RendererException
    {
        ComponentContext context = component.getContext();
        String groupId = context.getComponentId();
        
        renderFrameStart((GroupComponent)component, groupId, state, locale, out);

        // The content block id is the group id with a ":content" suffix, so group "g1" gets
        // "g1:content".
        String groupContentId = groupId + ":content";
        renderContentStart(groupContentId, state, out);
            renderComponents((GroupComponent)component, out);
        renderContentEnd(out);
        renderFrameEnd(out);
    }
    
    /**
     * Must open the elements that renderFrameEnd later closes, so the two have to stay balanced.
     */
    protected abstract void renderFrameStart(GroupComponent component,
        String groupId, S state, Locale locale, XHTMLWriter out)
        throws XMLStreamException;
    
    protected abstract void renderFrameEnd(XHTMLWriter out)
        throws XMLStreamException;
    
    /**
     * Likewise must open what renderContentEnd closes, around the child components.
     */
    protected abstract void renderContentStart(String contentId, S state, XHTMLWriter out)
        throws XMLStreamException;
    
    protected abstract void renderContentEnd(XHTMLWriter out)
        throws XMLStreamException;
    
    /**
     * Called by {@link #renderContainer}. It renders the components of the
     * group definition.
     */
    private void renderComponents(GroupComponent component, XHTMLWriter out)
    throws RendererException
    {
        ComponentContext context = component.getContext();
        GroupDefinition groupDef = (GroupDefinition)context.getComponentDefinition();
        // Passes the definitions of the group's children together with the group's value. That
        // value is cast to AbstractContainer, so it must be one.
        HtmlFormRenderer.renderComponentsByDefinition(groupDef.componentIterator(),
            (AbstractContainer)component.getValue(), out);
    }
    
    /**
     * Returns null because the group itself has no field id.
     */
    @Override
    protected String getFirstFieldId(String componentRenderId)
    {
        return null;
    }
    
    @Override
    protected void renderFields(String componentRenderId, Group outputValue,
        boolean readonly, Locale locale, ComponentContext context, XHTMLWriter out)
    throws XMLStreamException, RendererException
    {
    }
}
