package de.obvetec.forms.type;

import de.obvetec.forms.AbstractContainer;
import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.ComponentDefinition;
import de.obvetec.forms.DefinitionContainer;
import de.obvetec.forms.FormComponent;
import de.obvetec.forms.FormContext;
import de.obvetec.forms.GroupComponent;
import de.obvetec.forms.GroupDefinition;
import de.obvetec.forms.validator.ValidatorException;
import de.obvetec.forms.validator.ValidatorFactory;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Group, Container, um andere Komponenten
 *
 */
public class Group extends AbstractContainer<String, FormComponent>
{

    /**
     * The Project specific LOG
     */
    private static final Logger logger = Logger.getLogger(Group.class);

    /**
     * GroupComponent des Containers
     */
    private final GroupComponent myComponent;

    /**
     * Konstruktor
     *
     * @param myComponent
     */
    public Group(GroupComponent myComponent)
    {
	this.myComponent = myComponent;
    }

    /**
     * @return Übergeordneter FormContext
     */
    public FormContext getFormContext()
    {
	// The owning form is reached through the group component's context.
	return getContext().getParentForm();
    }

    /**
     * @see de.obvetec.forms.ComponentContainer#getContext()
     */
    public ComponentContext getContext()
    {
	return myComponent.getContext();
    }

    /**
     * @see de.obvetec.forms.ComponentContainer#getDefinitionContainer()
     */
    public DefinitionContainer getDefinitionContainer()
    {
	// The group's definition must be a DefinitionContainer. Any other type fails here with
	// ClassCastException.
	return (DefinitionContainer) getContext().getComponentDefinition();
    }

    /**
     * Validiere alle Komponenten
     *
     * @param definition Container-Definition
     * @param stopAtError Abbruch bei Fehler
     * @param allExceptions Collection, zu sammelnder Exceptions
     * @throws ValidatorException Fehler
     */
    public void validateAll(GroupDefinition definition, boolean stopAtError,
	    List<ValidatorException> allExceptions) throws ValidatorException
    {
	Iterator<ComponentDefinition> definitions = definition
		.componentIterator();
	// The definitions give the order, and the components to validate are looked up by name in
	// name2component.
	ValidatorFactory.validateAllComponents(definitions, name2component,
		stopAtError, allExceptions);
    }

    /**
     * Nur für paketinternen Zugriff.
     *
     * @return Alle Komponenten des Containers
     */
    Map<String, FormComponent> getName2component()
    {
	// Returns the container's own map, not a copy, so package callers see and change its contents.
	return name2component;
    }

    /**
     * initialisiert die Komponenten des Containers
     *
     * @see de.obvetec.forms.AbstractContainer#initComponents()
     */
    @Override
    protected final void initComponents()
    {
	Iterator<ComponentDefinition> definitions = getDefinitionContainer()
		.componentIterator();
	while (definitions.hasNext())
	{
	    ComponentDefinition cDef = definitions.next();
	    // Only the side effect is needed, and it visits the components in definition order.
	    getComponent(cDef.getLocalName()); // this creates and adds the
	    // component implicitly
	}
    }

    private FormComponent getFirstComponent()
    {

	// Null when the group defines no components.
	ComponentDefinition firstDefinition = ((GroupDefinition) getContext()
		.getComponentDefinition()).getFirstComponentDefinition();
	if (firstDefinition == null)
	{
	    return null;
	}

	return getComponent(firstDefinition.getLocalName());
    }

    public FormComponent getFocusComponent()
    {

	String focusName = getDefinitionContainer().getFocusComponentName();

	FormComponent focusComponent = null;

	// A configured focus name is used even if getComponent returns null for it. The first
	// component is the fallback only when no name is configured.
	if (focusName != null)
	{
	    focusComponent = getComponent(focusName);
	}
	
	if (focusName == null)
	{
	    // ohne Fokusangabe die erste Komponente in Reihenfolge
	    focusComponent = getFirstComponent();
	}

	return focusComponent;
    }

}
