package de.obvetec.forms;

/**
 * Interface of containers holding form components.
 */
public interface ComponentContainer
{
    /**
     * returns the current form context.
     */
    FormContext getFormContext();

    /**
     * returns the current component context.
     */
    ComponentContext getContext();



    /**
     * returns the definition container for the current conainter definition.
     */
    DefinitionContainer getDefinitionContainer();

}
