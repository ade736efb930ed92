/*
 * Renders a form group as a fieldset whose legend holds the label, icons and messages, followed by
 * a content div. Each group keeps a collapse flag in its own `GroupState`, taken from the
 * `collapse` parameter when the state is created. After that, only the "hide" and "show" actions
 * change it. The flag hides content only while the group is foldable.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.ComponentDefinition;
import de.obvetec.forms.DataContext;
import de.obvetec.forms.FormDefinition;
import de.obvetec.forms.GroupComponent;
import de.obvetec.forms.render.FieldInfo;
import de.obvetec.forms.type.Group;
import de.obvetec.util.xml.XHTMLWriter;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;

/**
 * Renders a group inside form.
 */
public class GroupRenderer extends AbstractGroupRenderer<GroupRenderer.GroupState>
{
	/**
	 * Parameter for container elements.
	 * Determines whether the group contents can be hidden or be shown.
	 * 
	 * @see AbstractContainerRenderer
	 */
	public static final String PARAM_FOLDABLE = "foldable";

	/**
	 * Parameter for container elements.
	 * Determines whether the group contents are initially contracted.
	 * 
	 * @see AbstractContainerRenderer
	 */
	public static final String PARAM_COLLAPSE = "collapse";


	/**
	 * Per-group render state; after creation, `handleAction` is the only code that changes
	 * `isCollapsed`.
	 */
	public static class GroupState extends AbstractContainerRenderer.ContainerState
	{
		private boolean isCollapsed;

		private GroupState(boolean collapsed)
		{
			isCollapsed = collapsed;
		}
	}


	@Override
	protected GroupState createInitialContainerState(DataContext dataContext)
	{
		// A missing `collapse` parameter leaves the group expanded.
		return new GroupState(getBooleanParameter(PARAM_COLLAPSE, dataContext, false));
	}


	/**
	 * Left empty, so later data changes never reset a collapse state the user toggled.
	 */
	@Override
	protected void updateContainerState(GroupState state, DataContext dataContext)
	{
	}


	@Override
	protected void renderFrameStart(GroupComponent component,
			String groupId, GroupState state, Locale locale,
			XHTMLWriter out) throws XMLStreamException
	{
		ComponentContext context = component.getContext();
		ComponentDefinition cDefinition = context.getComponentDefinition();
		
		// The same foldable flag adds the collapsed class to the fieldset, whose id is `groupId`
		// plus ":set", and the collapsible class to the legend.
		boolean foldable = isFoldable();
			
		// set
		
		out.writeStartElement("fieldset", groupId+":"+"set", 
				new String[]{
					"fe_body_group_set",
					(state.isCollapsed && foldable) ? "fe_collapsed" : null,
					getCustomStyleClass()
							
				});
		
		out.writeStartElement("legend", null, new String[]{foldable ? "fe_collapsible" : null});
		
			String[] hint = context.getInfo();
			
			// Icon advice puts the message label inside the legend, text advice puts it after the
			// legend, and any other advice type writes no label.
			if (FormDefinition.AdviceType.ICON == cDefinition.getAdviceType())
			{	
				writeMessageLabel(groupId, locale, component.getContext().getComponentDefinition(), out);
			}
			
			writeInfoIcon(groupId, hint, context.getComponentDefinition(), out);
		
			writeFoldableLabel(context, hint, out);
	
		out.writeEndElement();
		
		if (FormDefinition.AdviceType.TEXT == cDefinition.getAdviceType())
		{	
			writeMessageLabel(groupId, locale, component.getContext().getComponentDefinition(), out);
		}
			
		//write info element
		writeInfoElement(hint, groupId, out);
	}


	@Override
	protected void renderFrameEnd(XHTMLWriter out)
			throws XMLStreamException
	{
		// Closes the fieldset opened in `renderFrameStart`.
		out.writeEndElement();
	}


	@Override
	protected void renderContentStart(String groupContentId, GroupState state,
			XHTMLWriter out) throws XMLStreamException
	{
		out.writeDivStart(groupContentId, "fe_g_content");
		// The content is hidden only when the state is collapsed and the group is foldable.
		if (state.isCollapsed && isFoldable())
		{
			// Collapsed content stays in the page but is hidden with an inline style.
			out.writeAttribute("style", "display:none;");
		}
	}


	@Override
	protected void renderContentEnd(XHTMLWriter out) throws XMLStreamException
	{
		out.writeEndElement();
	}


	@Override
	protected Group handleAction(String action, FieldInfo fieldInfo,
			HttpServletRequest request, HttpServletResponse response)
					throws IOException, XMLStreamException
	{
		// Assumes the field belongs to a group whose render state this renderer created; otherwise
		// the casts fail.
		GroupComponent groupComponent = (GroupComponent) fieldInfo.getComponent();
		GroupState groupState = (GroupState) groupComponent.getContext().getRenderState(this);

		// "hide" and "show" only flip the flag and return null. Any other action goes to the
		// superclass.
		if ("hide".equals(action))
		{
			groupState.isCollapsed = true;
		}
		else if ("show".equals(action))
		{
			groupState.isCollapsed = false;
		}
		else
		{
			return super.handleAction(action, fieldInfo, request, response);
		}
		return null;
	}
}
