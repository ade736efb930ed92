/*
 * Parses a client-side field name of the form fe:<formId>:<component>[:<rendererId>][:<field>] and
 * resolves the component through the form context during parsing. The renderer id selects one of
 * the component's additional renderers. A non-numeric trailing part names a field within a
 * multi-field component. The form context and main renderer are looked up lazily and cached, and
 * getRendererInstance combines them to return the renderer the name addresses.
 */
package de.obvetec.forms.render;

import de.obvetec.forms.FormComponent;
import de.obvetec.forms.FormContext;
import de.obvetec.forms.UserException;
import de.obvetec.util.Strings;
import de.obvetec.util.naming.HierarchicName;

public class FieldInfo
{

    /**
     * The unparsed name exactly as passed to extractComponentData.
     */
    private final String fullName;
    private long formId;
    private HierarchicName componentName;
    private boolean isMultiFieldComponent;
    /**
     * 0 addresses the main renderer; values of 1 or more select additional renderers.
     */
    private int rendererId = 0;
    private String fieldName;

    private FormContext form = null;
    private FormComponent component = null;

    private ComponentRenderer mainRenderer = null;

    private FieldInfo(String name)
    {
        fullName = name;
    }

    public String getFullName()
    {
	return fullName;
    }

    public long getFormId()
    {
	return formId;
    }

    public HierarchicName getComponentName()
    {
	// Unset when parsing stopped early or found no component; this getter throws instead of
	// returning null.
	if (componentName == null)
	{
	    throw new NullPointerException("no component name specified");
	}
	return componentName;
    }

    public boolean isMultiFieldComponent()
    {
	return isMultiFieldComponent;
    }

    public int getRendererId()
    {
	return rendererId;
    }

    public String getFieldName()
    {
	return fieldName;
    }

    public FormContext getFormContext()
    {
	if (form == null)
	{
	    form = FormContext.getFormContext(formId);
	}
	return form;
    }

    public void setFormContext(FormContext form)
    {
        this.form = form;
    }

    public FormComponent getComponent()
	    throws UserException
    {
        return component;
    }

    public <R extends ComponentRenderer<?, R>> R getRendererInstance(
	    RenderType<R, ?> renderType)
    {
	// Resolves the main renderer first, then the additional one by id, so rendererId 2 yields the
	// second renderer added to the main one.
	R mainRenderer = getMainRenderer(renderType);
	if (rendererId > 0)
	{
	    return mainRenderer.getAdditionalRenderer(getRendererId());
	}
	return mainRenderer;
    }

    public <R extends ComponentRenderer> R getMainRenderer(
	    RenderType<R, ?> renderType)
    {
	if (mainRenderer == null)
	{
	    // The first renderType decides the cached renderer; later calls return it whatever type
	    // they pass.
	    mainRenderer = getComponent().getContext().getApprovedRenderer(
		    renderType);
	}
	return (R) mainRenderer;
    }

    public static FieldInfo extractComponentData(String name)
    {
	if (!name.startsWith("fe:"))
	{
	    return null;
	}

	FieldInfo info = new FieldInfo(name);
	info.extractData(name);
	return info;
    }

    private void extractData(String name)
    {
	// Same prefix layout as DefinitionInfo: the form id lies between index 3 and the next colon.
	int componentIndex = name.indexOf(":", 3);
	if (componentIndex < 0)
	{
	    return;
	}

	String formName = name.substring(3, componentIndex);
	this.formId = Long.parseLong(formName);

	name = name.substring(componentIndex + 1);

	char delim = ":".charAt(0);
	// Splits the rest at the first colon into the component name and an optional remainder.
	String[] nameParts = Strings.splitAtFirst(name, delim);
	if (nameParts[1] != null)
	{
	    String[] secondPart = Strings.splitAtFirst(nameParts[1], delim);
	    // With one part after the component, a leading digit makes it a renderer id (fe:7:a.b:2);
	    // otherwise it is a field name (fe:7:a.b:street).
	    if (secondPart[1] == null)
	    {
		if (Character.isDigit(secondPart[0].charAt(0)))
		{
		    rendererId = Integer.parseInt(secondPart[0]);
		}
		else
		{
		    isMultiFieldComponent = true;
		    fieldName = secondPart[0];
		}
	    }
	    else
	    {
		// With two parts, the first is the renderer id and the second the field name, e.g.
		// fe:7:a.b:1:street gives renderer 1 and field street.
		rendererId = Integer.parseInt(secondPart[0]);
		isMultiFieldComponent = true;
		fieldName = secondPart[1];
	    }
	}

	if (nameParts[0] != null)
	{
	    HierarchicName clientSideName = new HierarchicName(nameParts[0],
		    ".");
	    // componentName is taken from the found component's context, not from the parsed text, and
	    // stays null if no component is found.
	    component = getFormContext().getComponent(clientSideName, true, false);
	    if (component != null)
	    {
		componentName = component.getContext().getInstanceName();
	    }
	}
    }

    public String getComponentRendererId()
    {
	// Null when parsing resolved no component.
	if (component == null)
	{
	    return null;
	}
	if (rendererId >= 0)
	{
	    return component.getContext().getComponentRenderId(rendererId);
	}
	return component.getContext().getComponentId();
    }
}
