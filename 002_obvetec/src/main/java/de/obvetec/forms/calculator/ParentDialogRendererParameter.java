/*
 * Reads a named parameter from the dialog window renderer of the field that opened the current
 * dialog. The field is taken from the runtime parameter fe:dialog.parentFieldInfo and its HTML
 * renderer is looked up. The attribute parameter then names the value to request from that
 * renderer.
 */
package de.obvetec.forms.calculator;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.DataContext;
import de.obvetec.forms.render.ComponentRenderer;
import de.obvetec.forms.render.FieldInfo;
import de.obvetec.forms.render.RenderType;
import de.obvetec.forms.render.html.DialogWindowRenderer;

import org.apache.log4j.Logger;

public class ParentDialogRendererParameter extends Calculator<Object>
{
	private static final Logger logger = Logger.getLogger(ParentDialogRendererParameter.class);

	public static final String ATTR_PARAM_NAME = "parameter";

	@Override
	public Object getValue(DataContext dataContext)
	{
		final DialogWindowRenderer selectRenderer = getParentDialogRenderer(dataContext);
		if (selectRenderer == null)
		{
			// Without a dialog renderer the result is null; the warning shows the form name when
			// the context can supply it, and null otherwise.
			String formName = null;
			if (dataContext instanceof ComponentContext.ComponentDataContext)
			{
				formName = ((ComponentContext.ComponentDataContext) dataContext).getParentForm().getDefinition().getFormName();
			}
			
			logger.warn("form has no parent dialog renderer (title: " + formName + ")");
			return null;
		}
		else
		{
			return selectRenderer.getParameter(getAttribute(ATTR_PARAM_NAME), dataContext, null);
		}
	}

	private static DialogWindowRenderer getParentDialogRenderer(DataContext dContext)
	{
		final FieldInfo parentField = (FieldInfo)dContext.getRuntimeParameter("fe:dialog.parentFieldInfo"); 
		if (parentField != null)
		{
			final ComponentRenderer selectRenderer = parentField.getRendererInstance(RenderType.HTML);
			// A renderer of any other type is treated the same as a missing parent field.
			if (selectRenderer instanceof DialogWindowRenderer)
			{
				return (DialogWindowRenderer)selectRenderer; 
			}
		}
		
		return null;
	}

}
