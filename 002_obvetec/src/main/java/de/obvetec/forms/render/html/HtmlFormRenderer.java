/*
 * Turns a running form into one XHTML form element: the form tag, hidden request fields, every
 * component nested inside its layouts, the submit, reset and cancel controls, and the JavaScript
 * calls those controls run. The public renderForm variants write into a byte buffer and return it
 * as a string or copy it to a Writer; all of them end in the package-level renderForm.
 * renderComponentsByDefinition walks the component definitions in order, opening and closing
 * layouts around each component, and hands each component to its HtmlComponentRenderer. A single
 * component can also be rendered alone; it is first marked as rendered on its container.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.AbstractContainer;
import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.ComponentDefinition;
import de.obvetec.forms.EngineProperties;
import de.obvetec.forms.FormComponent;
import de.obvetec.forms.FormContext;
import de.obvetec.forms.FormDefinition;
import de.obvetec.forms.LayoutContext;
import de.obvetec.forms.LayoutDefinition;
import de.obvetec.forms.render.ComponentRenderer;
import de.obvetec.forms.render.RenderType;
import de.obvetec.forms.render.RendererException;
import de.obvetec.i18n.I18n;
import de.obvetec.util.Strings;
import de.obvetec.util.naming.HierarchicName;
import de.obvetec.util.xml.XHTMLWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

public class HtmlFormRenderer
{
	private static final Logger logger = Logger.getLogger(HtmlFormRenderer.class);
	static final I18n i18n = I18n.getInstance(HtmlFormRenderer.class);
	
	/**
	 * Render type used here to look up every component renderer and layout renderer.
	 */
	public static RenderType RENDER_TYPE = RenderType.HTML;
	/**
	 * Hidden field holding the form element name, which is "f" followed by the form id.
	 */
	public static final String REQPARAM_FORM_NAME = "form_name";
	/**
	 * Written as a hidden field with a null value at the start of every form.
	 */
	public static final String REQPARAM_SUBMIT_BY = "submit_by";
	public static final String REQPARAM_CANCELLED_BY = "cancelled_by";
	/**
	 * Query parameter added to the next-page URI when the form definition asks for the form id in
	 * the target.
	 */
	public static final String REQPARAM_FORM_SUBMISSION = "fe_form_submission";

	/**
	 * Flushes the stream before and after rendering. The XHTML writer is closed in finally, so it
	 * is closed even when rendering fails. Flush and close errors are only logged, while an
	 * XMLStreamException from rendering is logged and rethrown.
	 */
	public void renderForm(FormContext form, OutputStream outStream, String encoding, String nextPage) throws RendererException, XMLStreamException
	{
        try
        {
            outStream.flush();
        }
        catch (IOException e)
        {
            logger.error(e.getMessage(), e);
        }
		
        XHTMLWriter xhtmlWriter = null;
        try
        {
        	xhtmlWriter = new XHTMLWriter(outStream, encoding);
    		renderForm(form, xhtmlWriter, nextPage);
        }
        catch (XMLStreamException e)
        {
        	logger.error(e.getMessage(), e);
        	throw e;
        }
        finally
        {
            if (xhtmlWriter != null)
            {
                try
                {
                	xhtmlWriter.close();
                }
                catch (XMLStreamException e)
                {
                    logger.error(e.getMessage(), e);
                }
            }
        }
        try
        {
            outStream.flush();
        }
        catch (IOException e)
        {
            logger.error(e.getMessage(), e);
        }
	}

	void renderForm(FormContext form, XHTMLWriter xhtmlWriter, String nextPage) throws XMLStreamException, RendererException
	{
		FormDefinition definition = form.getDefinition();
		
		// restore the form settings first
		form.restore();
		
		// An explicit nextPage wins. Otherwise the default submit target is used. "" means a
		// submit area with no fixed target, and null means no submit area at all. Example: no
		// argument, no default target, and a root submit-target calculator gives "", so a submit
		// button is still written.
		if (nextPage == null)
		{
			nextPage = definition.getDefaultSubmitTarget();
			if (nextPage == null && definition.hasRootSubmitTargetCalculator())
			{
				nextPage = "";
			}
		}
		// A subform that has parent field info and a submit-to-parent name or calculator also gets
		// a submit area with an empty target.
		if (nextPage == null && form.getParentFieldInfo() != null
				&& (definition.getSubmitToParentName() != null || definition.getSubmitToParentCalculator(null) != null))
		{
			nextPage = "";
		}
		
		form.initComponentData();
		
		// getSubmitJS finds the form through document.forms['f' + id], so this name and that
		// lookup must stay in step.
		String formName = ("f" + form.getFormId());
		
		xhtmlWriter.writeFormStart(formName, "Submission", "post");
		
		if (definition.getStyleClass() != null)
		{
			xhtmlWriter.writeAttribute("class", definition.getStyleClass());
		}
		
		// With submit-on-enter, the onsubmit handler runs the ajax submission and then "return
		// false;" stops the browser's own post. Without it, the handler only leaves the current
		// field and also blocks the post.
		if (definition.doSubmitOnEnter(nextPage))
		{
			boolean withValidation = true;
			String submissionName = definition.getSubmitOnEnter();
			if (submissionName != null)
			{
				// A submit-on-enter component that is named but missing is an error. Its
				// "validate" parameter (default true) is read only when its renderer is a
				// SubmitRenderer.
				FormComponent submitComponent = form.getComponent(new HierarchicName(submissionName));
				if (submitComponent == null)
				{
					throw new RendererException("component '" + submissionName + "' defined in submit-on-enter does not exists");
				}
				ComponentContext context = submitComponent.getContext();
				ComponentRenderer<?, ?> submitRenderer = context.getComponentDefinition().getRenderer(RENDER_TYPE);
				if (submitRenderer instanceof SubmitRenderer)
				{
					withValidation = submitRenderer.getBooleanParameter("validate", context.getDataContext(), true);
				}
			}
			xhtmlWriter.writeAttribute("onsubmit", getSubmitJS(nextPage, form, submissionName, withValidation) + " return false;");
		}
		else
		{
			xhtmlWriter.writeAttribute("onsubmit", "leaveCurrentField();return false;");
		}
		
		xhtmlWriter.writeHiddenElement(null, REQPARAM_FORM_NAME, formName);
		xhtmlWriter.writeHiddenElement(null, REQPARAM_SUBMIT_BY, null);
		
		Locale locale = form.getLocale();
		String unsubmittedText = definition.getUnsubmittedMessage(locale, "\\n");
		if (unsubmittedText != null)
		{
			// Double quotes become single quotes so the message cannot end the JavaScript string
			// literal early. Line breaks arrive as the two characters backslash-n, which
			// JavaScript reads as a newline.
			xhtmlWriter.writeJavaScriptBlock("fe_registerUnloadMessage(\"" + unsubmittedText.replace('"', '\'') + "\",\"" + form.getFormId() + "\");");
		}
		
		// The div with id "fe:" plus the form id wraps all components and is closed right after
		// them.
		xhtmlWriter.writeDivStart("fe:" + form.getFormId(), new String[] {"fe_form_container"});
		
		renderComponentsByDefinition(definition.componentIterator(), form, xhtmlWriter);
		
		xhtmlWriter.writeEndElement();	// container-div
		
		xhtmlWriter.writeDivStart(null, new String[] {"fe_submission_separator"});
		xhtmlWriter.writeEndElement();
		
		// A hidden submit input is written when no visible native submit button was written,
		// either because the submit area uses a script button or because there is no submit area.
		// This keeps the Enter key submitting the form.
		boolean writeHiddenSubmit = true;
		if (nextPage != null)
		{
			xhtmlWriter.writeDivStart("fe:" + form.getFormId() + ":submission", new String[] {"fe_submission"});
			// submit-button
			String submitLabel = definition.getSubmitLabel(locale);
			if (submitLabel == null)
			{
				submitLabel = i18n.message("send").toString(locale);
			}
			if (definition.getSubmitOnEnter() == null)
			{
				xhtmlWriter.writeInputElement("submit", "fe:" + form.getFormId() + ":submit", "submit", submitLabel);
				writeHiddenSubmit = false;
			}
			else
			{
				// With submit-on-enter configured, the visible control is a script button that
				// always validates.
				writeSubmitButton(form, submitLabel, nextPage, xhtmlWriter);
			}
			xhtmlWriter.writeEndElement();	// Div-Submission-Button
		}
		
		// write a hidden submit tag to activate submit on enter key
		if (writeHiddenSubmit)
		{
			xhtmlWriter.writeEmptyElement("input");
			xhtmlWriter.writeAttribute("type", "submit");
			xhtmlWriter.writeAttribute("class", "hidden_submit");
		}
		
		if (form.showResetButton())
		{
			xhtmlWriter.writeDivStart(null, new String[] {"fe_reset"});
			String resetLabel = definition.getResetLabel(locale);
			if (resetLabel == null)
			{
				resetLabel = i18n.message("reset").toString(locale);
			}
			xhtmlWriter.writeInputElement("reset", "reset", "reset", resetLabel);
			xhtmlWriter.writeAttribute("onclick", getResetJS(form));
			xhtmlWriter.writeEndElement();	// Div-Reset-Button
		}
		
		// The cancel target is resolved like the submit target: "" when only a root cancel-target
		// calculator exists, and null means no cancel button.
		String cancelPage = definition.getDefaultCancelTarget();
		if (cancelPage == null && definition.hasRootCancelTargetCalculator())
		{
			cancelPage = "";
		}
		
		if (cancelPage != null)
		{
			String cancelLabel = definition.getCancelLabel(locale);
			if (cancelLabel == null)
			{
				cancelLabel = i18n.message("cancel").toString(locale);
			}
			
			xhtmlWriter.writeDivStart(null, new String[] {"fe_cancel"});
			xhtmlWriter.writeButtonStart(null, null, "cancel");
			xhtmlWriter.writeAttribute("onclick", getCancelJS(cancelPage, form, null));
			// Called before and after the span, around the label.
			xhtmlWriter.doNotIndent();
			xhtmlWriter.writeSimpleElement("span", cancelLabel);
			xhtmlWriter.doNotIndent();
			xhtmlWriter.writeEndElement();	// button
			xhtmlWriter.writeEndElement();	// fe_cancel div
		}
		
		if (form.hasStateListener())
		{
			int interval = 10;
			
			xhtmlWriter.writeJavaScriptBlock("fe_registerPingForm('" + form.getFormId() + "');");
		}
		
		// set the focus to the first field of the start focus component
		HierarchicName startFocus = definition.getStartFocus();
		// No focus script is written if the start-focus component is not found or getFirstFieldId
		// returns null, for example when the component is read-only.
		if (startFocus != null)
		{
			FormComponent focusComponent = form.getComponent(startFocus, false);
			if (focusComponent != null)
			{
				ComponentContext context = focusComponent.getContext();
				String fieldId = getFirstFieldId(context);
				if (fieldId != null)
				{
					xhtmlWriter.writeJavaScriptBlock(getFocusJS(fieldId));
				}
			}
		}
		
		// Closes the form element opened by writeFormStart; each div written above has already
		// been closed, so elements stay balanced.
		xhtmlWriter.writeEndElement();	// form
	}

	/**
	 * Returns the context path for the given running form.
	 * 
	 * @param form	the form context for which the context path is to be determined
	 * @return	the context path, or null if none was set
	 */
	public static String getContextPath(FormContext form)
	{
		String contextPath = (String) form.getRuntimeParameter("fe:html.context.path");
		return contextPath;
	}

	/**
	 * Starts from the component's render id at index 0 and lets its HTML renderer map that id to
	 * the first input field id. If the renderer lookup fails, the error is logged and the render
	 * id is kept. A component that was read-only at its last state yields null, so nothing gets
	 * focus.
	 */
	public static String getFirstFieldId(ComponentContext context)
	{
		String fieldId = context.getComponentRenderId(0);
		try
		{
			HtmlComponentRenderer renderer = (HtmlComponentRenderer) context.getRenderer(RENDER_TYPE);
			fieldId = renderer.getFirstFieldId(fieldId);
		}
		catch (Exception e)
		{
			logger.error("error getting renderer for focus component", e);
		}
		try
		{
			if (fieldId != null && context.getLastReadonlyState())
			{
				fieldId = null;
			}
		}
		catch (NullPointerException npe)
		{
			logger.warn(npe);
		}
		return fieldId;
	}

	private void writeSubmitButton(FormContext form, String buttonLabel, String nextPage, XHTMLWriter out) throws XMLStreamException
	{
		out.writeButtonStart(null, null, "send");
		// The script stops the button's default action after the ajax submit.
		out.writeOnClickAttribute(getSubmitJS(nextPage, form, null, true) + "return false;");
		out.writeCharacters(buttonLabel);
		out.writeEndElement();
	}
	
	protected static String getFocusJS(String fieldId)
	{
		// Brings the window to the front, then passes the field id to a page-level $ function and
		// focuses what it returns.
		return "self.focus();$('" + fieldId + "').focus();";
	}
	
	/**
	 * Example: form id 7, no component, nextPage "done.html", form id in target, validation off
	 * gives: ajaxSubmitForm(document.forms['f7'], '', 'done.html?fe_form_submission=7', false);
	 * With validation on, the ", false" argument is left out.
	 */
	static String getSubmitJS(String nextPage, FormContext form, String componentName, boolean withValidation)
	{
		StringBuilder js = new StringBuilder();
		js.append("ajaxSubmitForm(");
		String formElement = "document.forms['f" + form.getFormId() + "']";
		js.append(formElement);
		js.append(", '");
		js.append(Strings.emptyIfNull(componentName));
		js.append("', '");
		js.append(getNextPageUri(nextPage, form));
		js.append("'");
		if (!withValidation)
		{
			js.append(", false");
		}
		js.append(");");
		return js.toString();
	}
	static String getResetJS(FormContext form)
	{
		return "ajaxResetForm('" + form.getFormId() + "');";
	}
	static String getCancelJS(String cancelTargetPage, FormContext form, String componentName)
	{
		// A null component name becomes ''. The cancel target is inserted exactly as given.
		return "ajaxCancelForm('" + form.getFormId() + "','" + Strings.emptyIfNull(componentName) + "','" + cancelTargetPage + "');";
	}

	/**
	 * A null nextPage counts as empty. The separator depends on whether a '?' is already present.
	 * Examples with form id 7: "list?x=1" becomes "list?x=1&fe_form_submission=7", and "" becomes
	 * "?fe_form_submission=7".
	 */
	static String getNextPageUri(String nextPage, FormContext form)
	{
		StringBuilder result = new StringBuilder();
		if (nextPage != null)
		{
			result.append(nextPage);
		}
		if (form.getDefinition().isTargetWithFormId())
		{
			if (result.indexOf("?") > -1)
			{
				result.append('&');
			}
			else
			{
				result.append('?');
			}
			result.append(REQPARAM_FORM_SUBMISSION).append('=').append(form.getFormId());
		}
		return result.toString();
	}
	
	/**
	 * Writes with a null encoding and decodes the buffer with the platform default charset.
	 */
	public String renderForm(FormContext form, String nextPage) throws RendererException, XMLStreamException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		renderForm(form, baos, null, nextPage);

		return baos.toString();
	}
	
	public void renderForm(FormContext form, Writer writer, String nextPage) throws RendererException, IOException, XMLStreamException
	{
		String htmlForm = renderForm(form, nextPage);
		writer.write(htmlForm);
	}
	
	public void renderForm(FormContext form, Writer writer, String encoding, String nextPage)
		throws RendererException, IOException, XMLStreamException
	{
		String htmlForm = renderForm(form, encoding, nextPage);
		writer.write(htmlForm);
	}

	/**
	 * A null encoding takes the default-charset path. Otherwise the same encoding is used to write
	 * and to decode the bytes, so the two match.
	 */
	public String renderForm(FormContext form, String encoding, String nextPage)
		throws RendererException, XMLStreamException, UnsupportedEncodingException
	{
		if (encoding == null)
		{
			return renderForm(form, nextPage);
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		renderForm(form, baos, encoding, nextPage);
		
		return baos.toString(encoding);
	}
	
	/**
	 * Definitions already marked as rendered on the container are skipped. For every other
	 * definition, layouts not shared with the previous component are closed, new ones are opened,
	 * and then the component is rendered. The hidden check is passed as a Callable so it runs only
	 * when a layout needs it.
	 */
	static void renderComponentsByDefinition(Iterator<ComponentDefinition> definitions, AbstractContainer<String, FormComponent> container, XHTMLWriter xhtmlWriter) throws RendererException
	{
		Locale locale = container.getFormContext().getLocale();
		LayoutDefinition lastLayout = null;
		String layoutIdPrefix = LayoutContext.buildLayoutIdPrefix(container);
		while (definitions.hasNext())
		{
			ComponentDefinition cDef = definitions.next();
			final String localName = cDef.getLocalName();
			if (!container.isAlreadyRendered(localName))
			{
				LayoutDefinition layoutDefinition = cDef.getParentLayoutDefinition();
				renderLayoutEnd(layoutDefinition, lastLayout, layoutIdPrefix, locale, xhtmlWriter);
				if (layoutDefinition != null)
				{
					// A break div is written only when entering a different layout that asks to
					// start on a new line.
					if (lastLayout != layoutDefinition && layoutDefinition.startsInNewLine())
					{
						try
						{
							CSSClasses.writeBreakDiv(null, xhtmlWriter);
						}
						catch (XMLStreamException e)
						{
							logger.error(e.getMessage(), e);
							throw new RendererException(e.getMessage(), e);
						}
					}
					Callable<Boolean> hiddenCallable = new Callable<Boolean>(){
						public Boolean call() throws Exception
						{
							FormComponent component = container.getComponent(localName);
							LayoutContext layoutContext = component.getContext().getParentLayoutContext();
							for (ComponentContext context : layoutContext.getChildComponents())
							{
								if (!context.isHidden(true))
								{
									return false;
								}
							}
							return true;
						}
					};
					renderLayoutStart(layoutDefinition, lastLayout, container, layoutIdPrefix, hiddenCallable, locale, xhtmlWriter);
				}
				// Also set when the component has no layout (null), so the next component or the
				// final call closes whatever is still open.
				lastLayout = layoutDefinition;
				initialRenderComponent(container, localName, xhtmlWriter);
			}
		}
		// Passing null as the target closes every layout that is still open.
		renderLayoutEnd(null, lastLayout, layoutIdPrefix, locale, xhtmlWriter);
	}
	
	private static void renderLayoutStart(LayoutDefinition layoutDefinition, LayoutDefinition lastLayout, AbstractContainer<String, FormComponent> container,
			String layoutIdPrefix, Callable<Boolean> isHidden, Locale locale, XHTMLWriter xhtmlWriter) throws RendererException
	{
		try
		{
			List<LayoutDefinition> startLayout = layoutDefinition.getAsList(lastLayout);
			for (LayoutDefinition layout : startLayout)
			{
				String layoutId = layoutIdPrefix + layout.getId();
				HtmlLayoutRenderer layoutRenderer = (HtmlLayoutRenderer) layout.getLayoutRenderer(RENDER_TYPE);
				if (layoutRenderer == null)
				{
					throw new RendererException("No layout renderer defined for \"" + layout.getLocalName() + "\"!");
				}
				boolean allChildrenHidden = false;
				try
				{
					// Only the component's own, innermost layout can be marked as having all
					// children hidden. An error from the check is logged and counts as not hidden.
					allChildrenHidden = (layoutDefinition == layout && isHidden.call().booleanValue());
				}
				catch (Exception e)
				{
					logger.error(e.getMessage(), e);
				}
				LayoutContext layoutContext = container.getLayoutContext(layout.getId());
				layoutRenderer.renderLayoutStart(layoutContext, layoutId, allChildrenHidden, locale, xhtmlWriter);
			}
		}
		catch (XMLStreamException e)
		{
			logger.error(e.getMessage(), e);
			throw new RendererException(e.getMessage(), e);
		}
	}
	private static void renderLayoutEnd(LayoutDefinition layoutDefinition, LayoutDefinition lastLayout, String layoutIdPrefix, Locale locale, XHTMLWriter xhtmlWriter) throws RendererException
	{
		if (lastLayout == null)
		{
			// nothing was open before
			return;
		}
		try
		{
			List<LayoutDefinition> endLayout = lastLayout.getAsList(layoutDefinition);
			// Reversed so layouts close in the opposite order to the one renderLayoutStart opened
			// them in, which keeps the XHTML nesting balanced.
			Collections.reverse(endLayout);
			for (LayoutDefinition layout : endLayout)
			{
				String layoutId = layoutIdPrefix + layout.getId();
				HtmlLayoutRenderer layoutRenderer = (HtmlLayoutRenderer) layout.getLayoutRenderer(RENDER_TYPE);
				layoutRenderer.renderLayoutEnd(layout, layoutId, locale, xhtmlWriter);
			}
		}
		catch (XMLStreamException e)
		{
			logger.error(e.getMessage(), e);
			throw new RendererException(e.getMessage(), e);
		}
	}
	
	public void renderComponent(AbstractContainer<String, FormComponent> container, String localName, Writer writer) throws RendererException, IOException, XMLStreamException
	{
		String htmlString = renderComponent(container, localName);
		writer.write(htmlString);
	}
	
	public String renderComponent(AbstractContainer<String, FormComponent> container, String localName) throws RendererException, XMLStreamException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Uses the engine's page encoding. If that encoding is unsupported, decoding falls back to
		// the platform default after a warning.
		String pageEncoding = EngineProperties.getInstance().getPageEncoding();
		renderComponent(container, localName, baos, pageEncoding);
		try
		{
			return baos.toString(pageEncoding);
		}
		catch (UnsupportedEncodingException e)
		{
			logger.warn(e.getMessage(), e);
		}
		return baos.toString();
	}

	private void renderComponent(AbstractContainer<String, FormComponent> container, String localName, OutputStream outStream, String encoding) throws RendererException, XMLStreamException
	{
        try
        {
            outStream.flush();
        }
        catch (IOException e)
        {
            logger.error(e.getMessage(), e);
        }
		
		XHTMLWriter xhtmlWriter = null;
        try
        {
        	xhtmlWriter = new XHTMLWriter(outStream, encoding, true);
        	// Marked before rendering so a later renderComponentsByDefinition on this container
        	// skips the component instead of writing it twice.
        	container.addRenderedComponent(localName);
			initialRenderComponent(container, localName, xhtmlWriter);
        }
        catch (XMLStreamException e)
        {
        	logger.error(e.getMessage(), e);
        	throw e;
        }
        finally
        {
            if (xhtmlWriter != null)
            {
                try
                {
                	xhtmlWriter.close();
                }
                catch (XMLStreamException e)
                {
                    logger.error(e.getMessage(), e);
                }
            }
        }
        try
        {
            outStream.flush();
        }
        catch (IOException e)
        {
            logger.error(e.getMessage(), e);
        }
	}
	
	private static void initialRenderComponent(AbstractContainer<String, FormComponent> container, String localName, XHTMLWriter xhtmlWriter) throws RendererException
	{
		// maybe there is a nicer way instead of using components from the parent container?
		FormComponent component = container.getComponent(localName);
		
		// An unknown name is an error. A known component has its history deleted and its data
		// reset before it is rendered with its label.
		if (component == null)
		{
			throw new RendererException("Unknown component: \"" + localName + "\"");
		}
		
		component.deleteHistory();
		component.getContext().resetData();
		
		renderComponent(component, true, xhtmlWriter);
	}
	
	static void renderComponent(FormComponent component, boolean renderLabel, XHTMLWriter xhtmlWriter) throws RendererException
	{
		try
		{
			ComponentContext context = component.getContext();
			Locale formLocale = context.getParentForm().getLocale();
			HtmlComponentRenderer cRenderer = (HtmlComponentRenderer) context.getRenderer(RENDER_TYPE);
			
			cRenderer.renderComponent(component, renderLabel, formLocale, xhtmlWriter);
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
			// Runtime exceptions pass through unchanged. Checked ones are wrapped with the
			// component's definition.
			if (e instanceof RuntimeException)
			{
				throw (RuntimeException) e;
			}
			
			throw new RendererException(component.getContext().getComponentDefinition(), e.getMessage(), e);
		}
	}
}
