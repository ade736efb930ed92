/*
 * Parses a client-side id of the form fe:<formId>:<dotted definition name> into a form id and a
 * hierarchical definition name. It looks up the form context lazily and reads the component
 * definition from it. For example, fe:42:address.street gives form 42 and name address.street.
 */
package de.obvetec.forms.render;

import de.obvetec.forms.ComponentDefinition;
import de.obvetec.forms.FormContext;
import de.obvetec.util.naming.HierarchicName;

public class DefinitionInfo
{
    private long formId;
    private FormContext form = null;
    private HierarchicName definitionName;

    public DefinitionInfo(String definitionId)
    {
	parseInfo(definitionId);
    }

    private void parseInfo(String name) 
    {
	// The search starts after the three-character fe: prefix; if there is no further colon, formId
	// stays 0 and definitionName stays null.
	int componentIndex = name.indexOf(":", 3);
	if (componentIndex < 0)
	{
	    return;
	}
	String formName = name.substring(3, componentIndex);
	// A form id that is not numeric throws NumberFormatException from the constructor.
	this.formId = Long.parseLong(formName);
	name = name.substring(componentIndex+1);
	this.definitionName = new HierarchicName(name, ".");
    }

    public long getFormId()
    {
	return formId;
    }
    
    public FormContext getFormContext()
    {
	if (form == null)
	{
	    // Looked up on first use and kept for later calls.
	    form = FormContext.getFormContext(formId);
	}
	return form;
    }

    public HierarchicName getDefinitionName()
    {
	return definitionName;
    }
    
    public static DefinitionInfo extractComponentData(String name) 
    {
	// Names without the fe: prefix yield null instead of an instance.
	if (!name.startsWith("fe:"))
	{
	    return null;
	}
	return new DefinitionInfo(name);
    }

    public ComponentDefinition getComponentDefinition()
    {
	return getFormContext().getDefinition().getComponentDefinition(definitionName);
    }
}
