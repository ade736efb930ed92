package de.obvetec.forms;

import org.apache.log4j.Logger;

/**
 * Creates the form component for a component definition: the class configured for the
 * definition's type (see {@link ComponentProperties}), constructed with the local name.
 */
public class ComponentFactory
{
	private final static Logger logger = Logger.getLogger(ComponentFactory.class);

	private final static ComponentFactory instance = new ComponentFactory();

	public static ComponentFactory getInstance()
	{
		return instance;
	}

	@SuppressWarnings("rawtypes")
	public FormComponent createNewComponent(ComponentDefinition definition)
	{
		Class<FormComponent> componentClass =
				EngineProperties.getInstance().getComponentProperties(definition.getType()).getComponentClass();
		try
		{
			return componentClass.getConstructor(String.class).newInstance(definition.getLocalName());
		}
		catch (Exception e)
		{
			String msg = "could not create component " + definition.getName() + " of class " + componentClass.getName();
			logger.error(msg, e);
			throw new ComponentException(msg);
		}
	}
}
