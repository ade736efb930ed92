package de.obvetec.forms.render;

import de.obvetec.forms.ComponentDefinition;

/**
 * Checked exception for a failure while rendering a form or component; knows the form's name when
 * it was raised for a component definition.
 */
public class RendererException extends Exception
{
	private final String formName;

	public RendererException(String message)
	{
		super(message);
		formName = null;
	}

	public RendererException(String message, Throwable cause)
	{
		super(message, cause);
		formName = null;
	}

	public RendererException(Throwable cause)
	{
		super(cause);
		formName = null;
	}

	public RendererException(ComponentDefinition definition, String message, Throwable cause)
	{
		super(message, cause);
		formName = definition.getFormDefinition().getFormName();
	}

	/**
	 * The name of the form whose component failed, or null if not known.
	 */
	public String getFormName()
	{
		return formName;
	}
}
