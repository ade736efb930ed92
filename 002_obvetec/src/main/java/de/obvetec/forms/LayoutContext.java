/*
 * Runtime instance of a LayoutDefinition inside one ComponentContainer. A CONTAINER layout
 * collects nested layout contexts, any other type collects component contexts, and only the list
 * matching the type is created. Ids are built from the owning container's component id plus a
 * ":layout:" marker, and an arbitrary renderer state object can be stored and read back.
 */
package de.obvetec.forms;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * an instance of LayoutDefinition for a ComponentContainer
 */

public class LayoutContext {

    private final LayoutDefinition layoutDefinition;
    private final ComponentContainer parentContainer;
    private final List<ComponentContext> childComponents; // only used for LayoutGroups
    private final List<LayoutContext> childLayoutElements; // only used for LayoutContainers
    private LayoutContext parentLayoutElement;
    private Object layoutRenderState;

    public LayoutContext(LayoutDefinition layoutDefinition, ComponentContainer parentContainer) {
        // Exactly one of the two child lists is allocated; the other stays null, so
        // getChildComponents returns null for containers and getChildLayoutElements returns null
        // for groups.
        if (layoutDefinition.isType(LayoutDefinition.LayoutType.CONTAINER)) {
            childComponents = null;
            childLayoutElements = new ArrayList<>(4);
        } else {
            childComponents = new ArrayList<>(4);
            childLayoutElements = null;
        }
        this.layoutDefinition = layoutDefinition;
        this.parentContainer = parentContainer;
    }

    void addComponent(ComponentContext componentContext) {
        childComponents.add(componentContext);
        // Sets the back-reference so the component context knows its enclosing layout.
        componentContext.setParentLayoutContext(this);
    }

    void addLayoutGroup(LayoutContext layoutContext) {
        // Unlike addComponent, this does not set the child's parent; setParentLayoutContext has to
        // be called separately.
        childLayoutElements.add(layoutContext);
    }

    void setParentLayoutContext(LayoutContext parentContext) {
        this.parentLayoutElement = parentContext;
    }

    public String getLocalName() {
        return layoutDefinition.getLocalName();
    }

    public String getLocalId() {
        return layoutDefinition.getId();
    }

    public String getFullId() {
        // Example: container component id "f:addr" and layout id "main.tab1" give
        // "f:addr:layout:main.tab1".
        return buildLayoutIdPrefix(parentContainer) + getLocalId();
    }

    public String[] getLabel(Locale locale) {
        return layoutDefinition.getLabel(locale);
    }

    public String getCustomStyleClass() {
        return layoutDefinition.getCustomStyleClass();
    }

    public LayoutDefinition getLayoutDefinition() {
        return layoutDefinition;
    }

    public ComponentContainer getParentContainer() {
        return parentContainer;
    }

    public List<ComponentContext> getChildComponents() {
        return childComponents;
    }

    public List<LayoutContext> getChildLayoutElements() {
        return childLayoutElements;
    }

    public LayoutContext getParentLayoutContext() {
        return parentLayoutElement;
    }

    public static String buildLayoutIdPrefix(ComponentContainer container) {
        ComponentContext containerContext = container.getContext();
        String layoutIdPrefix;
        // A container without its own component context falls back to the form context's component
        // id base.
        if (containerContext == null) {
            layoutIdPrefix = container.getFormContext().getComponentIdBase();
        } else {
            layoutIdPrefix = containerContext.getComponentId();
        }
        layoutIdPrefix += ":layout:";
        return layoutIdPrefix;
    }

    public void setLayoutRenderState(Object stateObj) {
        this.layoutRenderState = stateObj;
    }

    public Object getLayoutRenderState() {
        return layoutRenderState;
    }
}
