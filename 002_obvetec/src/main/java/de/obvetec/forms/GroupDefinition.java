/*
 * Definition of a group component, parsed from XML: the focus-component attribute is read, and
 * nested component, group and repeat elements become child definitions held in a
 * DefinitionContainerBase that the accessors below read. Layout and layout-renderer elements
 * attach to the current layout, form-include is skipped, and every other element is passed on to
 * ComponentDefinition.
 */
package de.obvetec.forms;

import de.obvetec.util.naming.HierarchicName;

import java.util.Iterator;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class GroupDefinition extends ComponentDefinition implements DefinitionContainer {

    private final DefinitionContainerBase definitionContainer = new DefinitionContainerBase();

    private String focusComponentName;

    GroupDefinition(HierarchicName componentName, String componentType, FormDefinition formDefinition) throws DefinitionException {
        super(componentName, componentType, formDefinition);
    }

    @Override
    protected void parseComponentAttributes(XMLStreamReader parser) throws DefinitionException {
        super.parseComponentAttributes(parser);
        // Null when the attribute is absent; setFocusComponentName can replace it later.
        focusComponentName = parser.getAttributeValue(null, "focus-component");
    }

    public ComponentDefinition getComponentDefinition(HierarchicName componentName) {
        // Lookup by hierarchic name is delegated to the container.
        return definitionContainer.getDefinitionByName(componentName);
    }

    @Override
    protected void handleElement(String elementName, XMLStreamReader parser, ParseContext parseContext) throws XMLStreamException, DefinitionException {
        // Children are created with this group's name as their parent name and this group as the
        // container that receives them.
        if ("component".equals(elementName) || "group".equals(elementName) || "repeat".equals(elementName)) {
            DefinitionFactory.createAndParseComponentDefinition(parser, elementName, getName(), this, parseContext);
        } else if (!DefinitionFactory.parseIfLayoutElement(parser, elementName, parseContext)) {
            if ("layout-renderer".equals(elementName)) {
                parseLayoutRenderer(parseContext, parser);

            } else if ("form-include".equals(elementName)) {
                // nothing to do here

            } else {
                super.handleElement(elementName, parser, parseContext);
            }
        }
    }

    /**
     * Attaches a renderer to the layout element currently being parsed; a layout-renderer with no
     * enclosing layout element raises a DefinitionException.
     */
    static void parseLayoutRenderer(ParseContext parseContext, XMLStreamReader parser) throws DefinitionException, XMLStreamException {
        LayoutDefinition layout = parseContext.getCurrentElementIfLayout();
        if (layout == null) {
            throw new DefinitionException("layout-renderer outside a layout element");
        }
        layout.parseLayoutRenderer(parser);
    }

    /**
     * set the name of the component that should get the focus.
     *
     * @param componentName local name of component
     */
    public void setFocusComponentName(String componentName) {
        this.focusComponentName = componentName;
    }

    /**
     * get name of component that should get the focus
     *
     * @return
     */
    public String getFocusComponentName() {
        return focusComponentName;
    }

    /**
     * get first child component of group definition
     * @return null when no component is defined
     */
    public ComponentDefinition getFirstComponentDefinition() {
        // The size check returns null for a group with no children instead of asking the container
        // for index 0.
        return definitionContainer.definitionSize() == 0 ? null : definitionContainer.getComponentDefinition(0);
    }

    /**
     * get iterator over all defined child components
     *
     * @return
     */
    public Iterator<ComponentDefinition> componentIterator() {
        return definitionContainer.componentIterator();
    }

    /**
     * extend styleClasses of the child component definitions
     */
    void extendStyleClasses() {
        definitionContainer.extendStyleClasses();
    }

    /**
     * insert a child component definition
     */
    public void insertComponentDefinition(String localComponentName, ComponentDefinition definition) {
        // The child is stored under its local name in the container that lookups and iteration
        // read.
        definitionContainer.insertComponentDefinition(localComponentName, definition);
    }
}
