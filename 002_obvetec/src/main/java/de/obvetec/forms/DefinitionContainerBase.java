package de.obvetec.forms;

import de.obvetec.util.naming.HierarchicName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds a container's component definitions twice: a list that keeps insertion order for iteration
 * and index access, and a map from local name to definition for lookup.
 */
public class DefinitionContainerBase {

    /** key: local component name, value: component definition */
    private final Map<String,ComponentDefinition> name2definition = new HashMap<String,ComponentDefinition>();
    /** list of component definitions */
    private final List<ComponentDefinition> componentDefinitions = new ArrayList<ComponentDefinition>();


    // getter
    int definitionSize() {
        return componentDefinitions.size();
    }

    ComponentDefinition getComponentDefinition(int index) {
        return componentDefinitions.get(index);
    }

    ComponentDefinition getComponentDefinition(String localName) {
        return name2definition.get(localName);
    }

    /**
     * Retrieve a component defintion by a global name
     * @param componentName the (hierarchic) name
     * @return the component with the specified name or null if name in invalid
     */
    ComponentDefinition getDefinitionByName(HierarchicName componentName) {
        if(componentName == null)
            return null;
        // A name of depth 0 has no base part to look up, so it resolves to nothing.
        if(componentName.depth() == 0)
            return null;

        String baseName = componentName.getBaseName();
        ComponentDefinition base = name2definition.get(baseName);
        // Depth 1 returns the local entry as is, which is null for an unknown name.
        if(componentName.depth() == 1)
            return base;
        // Deeper names descend only through groups; the group resolves the tail, and a non-group
        // base gives null.
        if(base instanceof GroupDefinition)
            return ((GroupDefinition) base).getComponentDefinition(componentName.getTailFromBase());
        return null;
    }

    /**
     * Insert the passed ComponentDefinition with the local name
     * @param localComponentName the name in the scope of this container (local name)
     * @param definition the definition to insert
     */
    public void insertComponentDefinition(String localComponentName, ComponentDefinition definition) {
        // Local names must be unique within a container; a duplicate throws IllegalStateException
        // and the list is not appended.
        if(name2definition.get(localComponentName) != null)
            throw new IllegalStateException("a definition with name " + localComponentName +  " already exists");
        name2definition.put(localComponentName, definition);
        componentDefinitions.add(definition);
    }

    /**
     * The iterator over the component definitions
     * @return the iterator over the component definitions
     */
    public Iterator<ComponentDefinition> componentIterator() {
        return componentDefinitions.iterator();
    }

    /**
     * Extends the css style classes rekursively  to all sub components
     */
    void extendStyleClasses() {
        // The size is read once; adding style classes does not change the list.
        final int n = componentDefinitions.size();
        for(int i=0; i<n; i++) {
            ComponentDefinition cDef = componentDefinitions.get(i);

            // Nested groups are handled first, so their own rows are marked before this level.
            if (cDef instanceof GroupDefinition) {
                ((GroupDefinition) cDef).extendStyleClasses();
            }

            int nextRowStart = i + 1;
            while (nextRowStart < n) {
                String styleClass = componentDefinitions.get(nextRowStart).getCustomStyleClass();
                // This is a substring test. Each directly following sibling carrying this class
                // joins the row started at i.
                if (styleClass != null && styleClass.contains("fe_additional_column")) {
                    nextRowStart++;
                } else {
                    break;
                }
            }
            final int numberOfColumns = nextRowStart - i;
            if (numberOfColumns > 1) {
                for (int c=i; c<nextRowStart; c++) {
                    ComponentDefinition columnDefinition = componentDefinitions.get(c);
                    columnDefinition.addCustomStyleClass("fe_" + numberOfColumns + "_columns");
                }
                // This skips the row's other members, so the loop's increment lands on the first
                // non-column entry. Example: A, B and C (both additional), then D: A, B and C get
                // "fe_3_columns" and the next pass starts at D.
                i += (numberOfColumns - 1);
            }
        }
    }
}
