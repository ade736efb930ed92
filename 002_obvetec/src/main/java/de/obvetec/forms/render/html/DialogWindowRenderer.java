/*
 * Renders a form field as a hidden value plus a clickable div that opens a dialog window, and also
 * serves the servlet side of that dialog. The click opens a URL that carries the field's renderer
 * id. handleDialogContainer answers that URL with a frame page embedding the configured page URL,
 * and a request carrying a value gets a submit page with the escaped value and the field's id.
 * filterDialogRequest keeps the parent field in a thread-local while the filter chain runs, so the
 * static accessors called from the dialog page can reach the field's component, renderer and form
 * only during that call.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.AbstractListComponent;
import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.EngineProperties;
import de.obvetec.forms.FormComponent;
import de.obvetec.forms.FormContext;
import de.obvetec.forms.render.FieldInfo;
import de.obvetec.forms.render.RenderType;
import de.obvetec.forms.render.RendererException;
import de.obvetec.i18n.I18n;
import de.obvetec.util.LocaleHelper;
import de.obvetec.util.ReflectionHelper;
import de.obvetec.util.Strings;
import de.obvetec.util.xml.XHTMLWriter;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

public class DialogWindowRenderer extends HtmlComponentRenderer<String> implements ReadonlyRenderer {

	private final static Logger logger = Logger.getLogger(DialogWindowRenderer.class);
	private final static I18n i18n = I18n.getInstance(DialogWindowRenderer.class);
	
	/**
	 * @fe:mandatory;
	 * @fe:parameter-type: java.lang.String
	 */
	public static final String PARAM_URL = "url";

	/**
	 * The name of request-parameter to store the dataContext container reference 
	 */
	protected static final String REQPARAM_RENDERER = "FERendererId";

	public static final String SUBMIT_URL = "FEDialogSubmit";
	static final String MATCH_SUBMIT_URL = '/' + SUBMIT_URL;
	public static final String REQPARAM_VALUE = "FEComponentValue";

	/**
	 * The filter url for CANCEL or close action of modal window
	 */
	public static final String CANCEL_URL = "FEDialogCancel";
	static final String MATCH_CANCEL_URL = '/' + CANCEL_URL;

	/**
	 * Optional. An explicit width of the dialog window
	 * @fe:optional
	 * @fe:parameter-type: java.lang.Integer
	 */
	public static final String PARAM_WIDTH = "width";

	/**
	 * Optional. An explicit height of the dialog window
	 * @fe:optional
	 * @fe:parameter-type: java.lang.Integer
	 */
	public static final String PARAM_HEIGHT = "height";

	/**
	 * Optional. The tooltip of button that opens the dialog window
	 * @fe:optional
	 * @fe:parameter-type: java.lang.String
	 */
	public static final String PARAM_BUTTON_TITLE = "button-title";

	/**
	 * @fe:optional
	 * @fe:parameter-type: java.lang.String
	 * @fe:parameter-orientation: horizontal
	 */
	public static final String PARAM_TITLE = "title";
	
	protected static final String SUFFIX_IMG = ":img";
	
	protected static final int DEFAULT_WIDTH = 400;
	protected static final int DEFAULT_HEIGHT = 300;

	/**
	 * Set only while filterDialogRequest runs the chain on the current thread. Outside that call
	 * getRendererInstance returns null, and getComponentValue and componentIsListType throw
	 * IllegalStateException.
	 */
	private static final ThreadLocal<FieldInfo> dialogFieldInfo = new ThreadLocal<FieldInfo>();


	@Override
	protected void renderFields(String componentRenderId, String outputValue, boolean readonly, Locale locale, 
			ComponentContext context, XHTMLWriter out) throws XMLStreamException, RendererException {

		// In readonly mode nothing at all is written, neither the hidden value nor the button div.
		if (readonly) {
			return;
		}

		// The hidden element stores the value under the component id, and the same id is passed to
		// openDialog as its second argument.
		out.writeHiddenElement(componentRenderId, outputValue);
		writeOnChange(out, null);

		out.writeDivStart(componentRenderId + SUFFIX_IMG, new String[] {"fe_dialog_img"});
		String contextPath = (String) context.getParentForm().getRuntimeParameter("fe:html.context.path");
		// With context path "/app" and id "f1", the URL has no "?" yet, so it becomes
		// "/app/FEDialog?FERendererId=f1".
		String dialogUrl = prepareDialogUrl(contextPath + "/FEDialog", componentRenderId);
		// Width and height fall back to 400 and 300 when unset, giving for example
		// openDialog(event,'/app/FEDialog?FERendererId=f1','f1',400,300);
		out.writeAttribute("onclick", 
				new StringBuilder().append("openDialog(event,'")
				.append(dialogUrl).append("',").append("'")
				.append(componentRenderId).append("',")
				.append(getIntParameter(PARAM_WIDTH, context.getDataContext(), DEFAULT_WIDTH)).append(",")
				.append(getIntParameter(PARAM_HEIGHT, context.getDataContext(), DEFAULT_HEIGHT)).append(");")
				.toString());
		
		String buttonTitle = getStringParameter(PARAM_BUTTON_TITLE, context.getDataContext());
		if (buttonTitle != null) out.writeAttribute("title", buttonTitle);
		
		out.writeEndElement(); //DIV

	}

	/**
	 * A request with FEComponentValue is handled as a submit. Any other request is resolved
	 * through FERendererId to the field's own renderer instance, so a subclass overriding the
	 * instance method takes effect.
	 */
	static void handleDialogContainer(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		
		if (request.getParameter(REQPARAM_VALUE) != null) {
			handleDialogSubmit(request, response);
			return;
		}

		//get the renderer id from request
		String rendererId = request.getParameter(REQPARAM_RENDERER);
        FieldInfo fInfo = FieldInfo.extractComponentData(rendererId);

		DialogWindowRenderer renderer = (DialogWindowRenderer) fInfo.getRendererInstance(RenderType.HTML);
		ComponentContext context = fInfo.getComponent().getContext();

		renderer.handleDialogContainer(context, rendererId, request, response);
		
	}

	protected void handleDialogContainer(ComponentContext context, String rendererId, 
			HttpServletRequest request, HttpServletResponse response) throws ServletException {
		
		//get dialog path from parameter
		String dialogUrl = getPageURL(context);
		// Only paths starting with "/" get the servlet context path assured as prefix. Relative
		// and full URLs are used as they are.
		if (dialogUrl.startsWith("/")) {
			String contextPath = request.getContextPath();
			dialogUrl = Strings.assurePrefix(contextPath, dialogUrl);
		}

		Locale locale = LocaleHelper.getFirstAcceptedBrowserLocale(request, 
				EngineProperties.getInstance().getDefaultLocale());

		String componentLabel = context.getLabelString();
		
		String dialogTitle = getTitle(context);
		// Without a configured title, the localized "windowTitle" message is filled with the
		// component label.
		if (dialogTitle == null) {
			dialogTitle = i18n.message("windowTitle", componentLabel).toString(locale);
		}
		
		try {
			// The renderer id is appended and every ampersand is escaped because the URL is
			// inserted into the HTML resource. For example, "/app/page.jsp?a=1" becomes
			// "/app/page.jsp?a=1&amp;FERendererId=f1".
			ResourceHandler.sendResource("html/dialogFrame.html", response, 
					rendererId,
					Strings.replace(prepareDialogUrl(dialogUrl, rendererId), "&", "&amp;"),
					dialogTitle,
					request.getContextPath());
		} catch (IOException ioe) {
			logger.error(ioe.getMessage(), ioe);
			throw new ServletException("Missing resource html/dialogFrame.html", ioe);
		}
		
	}

	static void handleDialogSubmit(HttpServletRequest request, HttpServletResponse response) throws ServletException {

		String value = request.getParameter(REQPARAM_VALUE);
		value = Strings.emptyIfNull(value);
		// The ampersand is replaced first so the entities made by the later replacements are not
		// escaped twice. For example, a<b"c becomes a&lt;b&quot;c, and a missing value becomes an
		// empty string.
		value = Strings.replace(Strings.replace(Strings.replace(Strings.replace(Strings.replace(
				value, "&", "&amp;"), "<", "&lt;"), ">", "&gt;"), "\"", "&quot;"), "'", "&#39;");
		
		String rendererId = request.getParameter(REQPARAM_RENDERER);
        FieldInfo fInfo = FieldInfo.extractComponentData(rendererId);

		try {
			ResourceHandler.sendResource("html/dialogSubmit.html", response, value, fInfo.getComponentRendererId());
		} catch (IOException ioe) {
			logger.error(ioe.getMessage(), ioe);
			throw new ServletException("Missing resource html/dialogSubmit.html", ioe);
		}
		
	}

	/**
	 * Returns false without running the chain when there is no FERendererId. Otherwise the field
	 * is set for the chain and removed in finally, so a pooled thread does not carry it into a
	 * later request, even if the chain throws.
	 */
	static boolean filterDialogRequest(ServletRequest request, ServletResponse response, FilterChain filterChain) throws ServletException, IOException {
		
		FieldInfo fInfo = getParentFieldInfo(request);
		if (fInfo == null) return false;

		dialogFieldInfo.set(fInfo);
		try {
			filterChain.doFilter(request, response);
		} finally {
			dialogFieldInfo.remove();
		}
		
		return true;
	}

	static FieldInfo getParentFieldInfo(ServletRequest request) {
		String rendererId = request.getParameter(REQPARAM_RENDERER);
		if (rendererId == null) return null;
		return FieldInfo.extractComponentData(rendererId);
	}

	/**
	 * Meant to be called during a dialog request. Without the thread-local, the URL is returned
	 * unchanged after a warning. This variant appends the field's full name rather than a
	 * component render id.
	 */
	public static String prepareDialogUrl(String dialogUrl) {
		FieldInfo fieldInfo = dialogFieldInfo.get();
		if (fieldInfo == null) {
			logger.warn("missing parameter " + REQPARAM_RENDERER + " in request");
			return dialogUrl;
		}
		return prepareDialogUrl(dialogUrl, fieldInfo.getFullName());
	}

	/**
	 * Chooses the separator: a URL without "?" gets "?", and a URL already ending in "?", "&" or
	 * "&amp;" gets nothing. Any other URL gets "&". For example, "p?x=1" with id "f1" gives
	 * "p?x=1&FERendererId=f1".
	 */
	private static String prepareDialogUrl(String dialogUrl, String rendererId) {

		if (!dialogUrl.contains("?")) {
			dialogUrl += '?';
		} else if (!dialogUrl.endsWith("?") && !dialogUrl.endsWith("&") && !dialogUrl.endsWith("&amp;")) {
			dialogUrl += '&';
		}

		dialogUrl += new StringBuilder().append(REQPARAM_RENDERER)
		.append('=').append(rendererId).toString();

		return dialogUrl;
	}

	public static DialogWindowRenderer getRendererInstance() {
		FieldInfo fieldInfo = dialogFieldInfo.get();
		if (fieldInfo == null) return null;
		return (DialogWindowRenderer) fieldInfo.getRendererInstance(RenderType.HTML);
	}

	public static Object getComponentValue() {
		FieldInfo fieldInfo = dialogFieldInfo.get();
		if (fieldInfo == null) throw new IllegalStateException();
		return fieldInfo.getComponent().getValue();
	}


	/**
	 * Returns <code>true</code>, if the current dialog is inserted into a list 
	 * instead of a single field.
	 * 
	 * @return <code>true</code>, if the current dialog is inserted into a list
	 */
	public static boolean componentIsListType() {
		// A list component counts as a list at once. Otherwise the first type argument of the
		// component's class decides, so a component typed on a List subtype also yields true.
		FieldInfo fieldInfo = dialogFieldInfo.get();
		if (fieldInfo == null) throw new IllegalStateException();
		FormComponent component = fieldInfo.getComponent();
		if (component instanceof AbstractListComponent) return true;
		Class typeClass = ReflectionHelper.getTypeArgument(component.getClass(), 0);
		return List.class.isAssignableFrom(typeClass);
	}
	
	protected String getPageURL(ComponentContext context) {
		return getStringParameter(PARAM_URL, context.getDataContext());
	}
	
	protected String getTitle(ComponentContext context) {
		return getStringParameter(PARAM_TITLE, context.getDataContext());
	}
	
	
	/**
	 * Outside a dialog request this does nothing, and the dialog form keeps no parent field.
	 */
	public static void assignParentForm(FormContext dialogForm) {
		FieldInfo parentFieldInfo = dialogFieldInfo.get();
		if (parentFieldInfo != null) {
			dialogForm.setParentFieldInfo(parentFieldInfo);
		}
	}
	
	
	/**
	 * True exactly while filterDialogRequest is running the chain on this thread.
	 */
	public static boolean isDialog() {
		return (dialogFieldInfo.get() != null);
	}
	
	

	/**
	 * Returns {@link UpdateType#NONE} as default value.
	 */
	@Override
	protected UpdateType getUpdateType() {
		return UpdateType.NONE;
	}
	
	
}
