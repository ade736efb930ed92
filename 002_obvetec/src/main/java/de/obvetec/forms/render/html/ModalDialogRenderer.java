/*
 * Renders a field as a hidden value with a trigger element that opens a modal dialog, and serves
 * that dialog's content. renderFields writes the hidden input, the trigger div, a hidden dialog
 * container with a head and a loading body, and then a call to fe_showModalDialog with the element
 * IDs, the dialog URL and the loading text. The URL points to "/FEDialog" under the form's context
 * path and carries FERendererId and FEModal=true. When a request reaches handleDialogContainer,
 * FEModal selects an iframe response around the page URL; otherwise the parent's handling runs.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.DataContext;
import de.obvetec.forms.render.FieldInfo;
import de.obvetec.forms.render.RendererException;
import de.obvetec.i18n.I18n;
import de.obvetec.util.Strings;
import de.obvetec.util.xml.XHTMLWriter;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

public class ModalDialogRenderer extends DialogWindowRenderer {


	private static final Logger logger = Logger.getLogger(ModalDialogRenderer.class);

	private static final I18n BUNDLE = I18n.getInstance(ModalDialogRenderer.class);

	public static final String PARAM_WIDTH = "width";
	public static final String PARAM_HEIGHT = "height";
	public static final String PARAM_BUTTON_TITLE = "button-title";
	public static final String PARAM_TITLE = "title";

	/**
	 * Dialog element IDs are the render ID plus these suffixes, so "f1" gives "f1:dlg" and
	 * "f1:dlg_content", distinct per field on one page.
	 */
	private static final String SUFFIX_DIALOG = ":dlg";
	private static final String SUFFIX_DIALOG_CONTENT = ":dlg_content";

	/**
	 * Only the presence of this request parameter is checked in handleDialogContainer; its value
	 * is ignored.
	 */
	private static final String REQPARAM_MODAL = "FEModal";

	protected void renderFields(String componentRenderId, String outputValue, boolean readonly, Locale locale,
								ComponentContext componentContext, XHTMLWriter out)
			throws XMLStreamException, RendererException {
		// Read-only fields write nothing at all, not even the hidden value, so no dialog can be
		// opened.
		if (readonly) {
			return;
		}
		out.writeHiddenElement(componentRenderId, outputValue);
		writeOnChange(out, null);

		String contextPath = (String) componentContext.getParentForm().getRuntimeParameter("fe:html.context.path");

		// Button-Image, über das der Dialog aufgerufen wird
		out.writeDivStart(componentRenderId + ":img", "fe_dialog_img");
		// With a context path "/app" and render ID "f1", this yields
		// "/app/FEDialog?FERendererId=f1&FEModal=true".
		String dialogUrl = prepareDialogUrl(contextPath + "/FEDialog", componentRenderId) +
				'&' + REQPARAM_MODAL + "=true";
		DataContext dc = componentContext.getDataContext();
		String buttonTitle = getStringParameter(PARAM_BUTTON_TITLE, dc);
		if (buttonTitle != null) {
			out.writeAttribute("title", buttonTitle);
		}
		out.writeEndElement();

		// Dialog-Content
		String dialogId = componentRenderId + SUFFIX_DIALOG;
		String dialogContentId = componentRenderId + SUFFIX_DIALOG_CONTENT;
		// Width and height default to 400 and 300, and the container adds 24 to the height, so
		// defaults give a 400x324 px box. handleDialogContainer sizes the iframe with the
		// unadjusted 400x300.
		int width = getIntParameter(PARAM_WIDTH, dc, 400), height = getIntParameter(PARAM_HEIGHT, dc, 300) + 24;

		String componentLabel = componentContext.getLabelString();
		String dialogTitle = getTitle(componentContext);
		// Without a configured title, the bundle's "dialog_title" message is formatted with the
		// component label in the render locale.
		if (dialogTitle == null) {
			dialogTitle = BUNDLE.message("dialog_title", componentLabel).toString(locale);
		}

		out.writeDivStart(dialogId, "fe_mdialog_container");
		// The container starts hidden; it becomes reachable only through its ID, which is passed
		// to fe_showModalDialog below.
		out.writeStyleAttribute("display:none;width:" + width + "px;height:" + height + "px;");

		// First dialog box: HEAD section

		out.writeDivStart((String)null, "fe_mdialog_head");
		out.writeDivStart((String)null, "fe_mdialog_title fe_mdialog_drag_handle");
		out.writeSimpleElement("h1", dialogTitle);
		out.writeEndElement();
		out.writeDivStart((String)null, "fe_mdialog_closer");
		out.writeStartElement("a");
		out.writeAttribute("href", "javascript:");
		out.writeAttribute("class", "fe_mdialog_close_handle");
		out.writeTitleAttribute(BUNDLE.message("close_button.title").toString(locale));
		out.writeSimpleElement("span", BUNDLE.message("close_button.text").toString(locale));
		out.writeEndElement();
		out.writeEndElement();	// div.fe_mdialog_closer
		out.writeEndElement();	// div.fe_mdialog_head

		// Second dialog box: BODY section

		String loadMessage = BUNDLE.message("loading").toString(locale);
		// The body holds only the loading message, and the same text is passed to the script call
		// together with this div's ID.
		out.writeDivStart(dialogContentId);
		out.writeSimpleElement("span", loadMessage, "fe_mdialog_loading");
		out.writeEndElement();	// div#***:dlg_content

		// Close Modal Div

		out.writeEndElement();	// div#***:dlg

		// show modal dialog

		String triggerId = componentRenderId + ":img";
		// Arguments are joined into single-quoted script literals in the order trigger ID, dialog
		// ID, content ID, dialog URL, loading message.
		out.writeJavaScriptBlockUnescaped("fe_showModalDialog('" + triggerId + "', '" + dialogId + "', '" + dialogContentId +
				"', '" + dialogUrl + "', '" + loadMessage + "');");
	}

	/** Einen Aufruf der Dialogkomponente mit der Component-Render-ID erstellen */
	private static String prepareDialogUrl(String dialogUrl, String rendererId) {
		// Picks the separator for FERendererId. A URL without "?" gets "?", and a query not
		// already ending in "?", "&" or "&amp;" gets "&". For example, "/FEDialog" becomes
		// "/FEDialog?FERendererId=x".
		if (!dialogUrl.contains("?")) {
			dialogUrl += '?';
		} else if (!dialogUrl.endsWith("?") && !dialogUrl.endsWith("&") && !dialogUrl.endsWith("&amp;")) {
			dialogUrl += '&';
		}
		return dialogUrl + "FERendererId" + "=" + rendererId;
	}

	/** JavaScript für den ModalDialog holen */
	public Collection getAdditionalJS() {
		return Arrays.asList("fe/js/scriptaculous/dragdrop.js",
				"fe/js/modal_dialog/modal_dialog.js");
	}

	/** CSS für den Dialog holen */
	public Collection getAdditionalCSS() {
		return Arrays.asList("fe/css/modal_dialog/modal_dialog.css");
	}

	/**
	 * Popup in einem IFrame öffnen
	 * @throws ServletException no content on IOExceptions
	 */
	protected void handleDialogContainer(ComponentContext context, String rendererId,
										 HttpServletRequest request, HttpServletResponse response) throws ServletException {
		if (request.getParameter(REQPARAM_MODAL) != null) {
			String dialogUrl = getPageURL(context);
			// Only page URLs starting with "/" are combined with the request's context path
			// through Strings.assurePrefix; other URLs are used as getPageURL returns them.
			if (dialogUrl.startsWith("/")) {
				String contextPath = request.getContextPath();
				dialogUrl = Strings.assurePrefix(contextPath, dialogUrl);
			}
			FieldInfo fi = getParentFieldInfo(request);
			try {
				response.setContentType("text/html; charset=UTF-8");
				int width = getIntParameter(PARAM_WIDTH, context.getDataContext(), 400);
				int height = getIntParameter(PARAM_HEIGHT, context.getDataContext(), 300);

				StringBuilder url = new StringBuilder(dialogUrl);
				// Unlike prepareDialogUrl, an existing query always gets "&", so "/app/page?a=1"
				// becomes "/app/page?a=1&FERendererId=f1". The ID comes from the parent field info
				// in the request, not from the rendererId argument.
				if (dialogUrl.indexOf('?') == -1) {
					url.append('?');
				} else {
					url.append('&');
				}
				url.append("FERendererId").append('=').append(fi.getComponentRendererId());

				PrintWriter out = response.getWriter();
				out.println("<iframe src=\"" + url.toString() + "\" " +
						"width=\""+width+"\" height=\""+height+"\" style=\"border: none;\" " +
						"frameborder=\"0\" marginheight=\"0\" marginwidth=\"0\" name=\""+"fe_mdialog_frame\"></iframe>");
			} catch (IOException ex) {
				// An IOException from obtaining the writer is logged and rethrown as a
				// ServletException with the same message and cause.
				logger.error(ex.getMessage(), ex);
				throw new ServletException(ex.getMessage(), ex);
			}
		} else {
			super.handleDialogContainer(context, rendererId, request, response);
		}
	}

}
