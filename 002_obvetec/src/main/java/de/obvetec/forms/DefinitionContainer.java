package de.obvetec.forms;

import java.util.Iterator;

/**
 * Defines an interface which holds databeans of the component definitions 
 * of a form or group component and a key (could be a path) to access the component definition 
 */
public interface DefinitionContainer {
    /**
     * Insert the passed ComponentDefinition with the local name 
     * @param localComponentName the name in the scope of this container (local name) 
     * @param definition the definition to insert
     */
    public void insertComponentDefinition(String localComponentName, ComponentDefinition definition);
    
    /**
     * The iterator over the component definitions
     * @return the iterator over the component definitions
     */
    public Iterator<ComponentDefinition> componentIterator();
    
    /**
     * The definition of the root form
     * @return the definition of the root form
     */
    public FormDefinition getFormDefinition();
    
    /**
     * Returns the component name which is defined with the property 'focus'.
     * @return the name of the components which has the focus
     */
    public String getFocusComponentName();

}
