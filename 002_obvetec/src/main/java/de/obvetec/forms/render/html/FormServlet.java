/*
 * Serves a form as an XHTML page or as a fragment. The form name comes from the request's `form`
 * parameter, then the path info, then the servlet path after `/form/`, and the data id comes only
 * from the `id` parameter. The named definition is loaded, wrapped in a `FormContext`, linked to
 * any parent field and given a connector before rendering. `service` always renders a full page,
 * while the public `renderForm` lets callers ask for a fragment. A failure while building the form
 * is written into the output instead of being thrown, and one static renderer is shared by every
 * request.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.DefinitionFactory;
import de.obvetec.forms.EngineProperties;
import de.obvetec.forms.FormContext;
import de.obvetec.forms.FormDefinition;
import de.obvetec.forms.connector.ConnectorConfiguration;
import de.obvetec.forms.render.FieldInfo;
import de.obvetec.forms.render.RendererException;
import de.obvetec.j2ee.filter.ResourceFilter;
import de.obvetec.util.Strings;
import de.obvetec.util.xml.XHTMLWriter;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

/**
 * Ein einfacher Servlet-Rahmen mit den Ressourcen und dem Formularinhalt.
 */
public class FormServlet extends HttpServlet
{
	private static final Logger logger = Logger.getLogger(FormServlet.class);

	static final String FORM_PATH = "/form";

	/**
	 * Evaluates to "/form/"; it marks where the form name starts in the servlet path and appears
	 * in the missing-name message.
	 */
	static final String FORM_PART = FORM_PATH + '/';

	/**
	 * This one instance renders forms for every request handled through this class.
	 */
	private static HtmlFormRenderer renderer = new HtmlFormRenderer();


	public static final String PARAM_FORM = "form";

	public static final String PARAM_FULL_PAGE = "fullPage";

	private static final String PARAM_ID = "id";


	/**
	 * Each field stays null when the request does not supply it.
	 */
	private static class FormParameter
	{
		String formName;
		String dataId;
	}


	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		renderPage(request, response);
	}


	/**
	 * Always renders a full page, whatever `fullPage` says. A failure to create the writer becomes
	 * an `IOException`, and a write or render failure becomes a `ServletException` that keeps the
	 * cause.
	 */
	static void renderPage(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException
	{
		EngineProperties engineProperties = EngineProperties.getInstance();
		String encoding = engineProperties.getPageEncoding();

		XHTMLWriter out;
		try
		{
			out = XHTMLWriter.createXHTMLWriter(response, encoding);
		}
		catch (XMLStreamException xe)
		{
			logger.error("could not create XMLStreamWriter", xe);
			throw new IOException("could not create XMLStreamWriter");
		}
		try
		{
			renderForm(request, out, true);
		}
		catch (XMLStreamException xe)
		{
			logger.error("error writing to XMLStream", xe);
			throw new ServletException("error writing to XMLStream", xe);
		}
		catch (RendererException re)
		{
			String msg = "error rendering form " + re.getFormName();
			logger.error(msg, re);
			throw new ServletException(msg, re);
		}
	}


	/**
	 * Find the <code>form</code> and <code>id</code> parameters in the request
	 * and render the specified form.
	 */
	public static FormContext renderForm(HttpServletRequest request, XHTMLWriter out)
			throws XMLStreamException, RendererException
	{
		// Only the exact lowercase "false" gives a fragment; a missing parameter or "FALSE" yields
		// a full page.
		boolean fullPage = !"false".equals(request.getParameter(PARAM_FULL_PAGE));
		return renderForm(request, out, fullPage);
	}


	/**
	 * Errors from `createForm` are held back so that the page frame can still be written around
	 * the error text, and the method then returns null.
	 */
	private static FormContext renderForm(HttpServletRequest request, XHTMLWriter out, boolean fullPage)
			throws XMLStreamException, RendererException
	{
		FormContext form = null;
		Exception formException = null;

		try
		{
			form = createForm(request);
		}
		catch (Exception e)
		{
			formException = e;
		}

		if (fullPage)
		{
			out.writeStartDocument();
			out.writeHeadStart();
			out.writeSimpleElement("title", "Edit Form");
			ResourceFilter.writeAllRequestIncludes(request, out);
			// Closes the head element, after the title and the request's resource includes.
			out.writeEndElement();
			out.writeBodyStart("fe_form_page");
		}

		if (form != null)
		{
			String targetPage = null;
			renderer.renderForm(form, out, targetPage);
		}
		else if (formException != null)
		{
			// Writes the message, then the cause's `toString` after a `br`; for load failures the
			// cause is the original loader error.
			out.writeCharacters(formException.getMessage());
			Throwable cause = formException.getCause();
			if (cause != null)
			{
				out.writeEmptyElement("br");
				out.writeCharacters(cause.toString());
			}
		}

		// A full page closes body and document and closes the writer; a fragment is only flushed,
		// so the caller can keep writing.
		if (fullPage)
		{
			out.writeEndElement();
			out.writeEndDocument();
			out.close();
		}
		else
		{
			out.flush();
		}

		return form;
	}


	/**
	 * Throws if the name is missing, unsafe or cannot be loaded. The parent field info is attached
	 * before the connector is set.
	 */
	public static FormContext createForm(HttpServletRequest request) throws Exception
	{
		FormParameter parameter = findFormParameter(request);

		FormContext form = createForm(parameter, request);

		// Attach the parent field info, if the form was opened from another form.
		FieldInfo parentFieldInfo = DialogWindowRenderer.getParentFieldInfo(request);
		if (parentFieldInfo != null)
		{
			form.setParentFieldInfo(parentFieldInfo);
		}

		setConnector(form, parameter);

		return form;
	}


	private static FormContext createForm(FormParameter parameter, HttpServletRequest request) throws Exception
	{
		if (parameter.formName == null)
		{
			throw new Exception(
					"Kein Formular angegeben. " +
					"?" + PARAM_FORM + "=<name> oder " +
					FORM_PART + "<name> verwenden.");
		}
		// Rejects names with a ".." segment before any load path is built from them.
		if (containsParentSegment(parameter.formName))
		{
			throw new Exception("Ungültiger Formularname '" + parameter.formName + "'.");
		}

		FormDefinition formDefinition = null;
		try
		{
			// Lookup order for default package "forms" and name "order": "/forms/order.xml", then
			// "/forms/order", then "/order", then "/order.xml". The last step is skipped for names
			// that already end in ".xml".
			String fullFormPath = EngineProperties.getInstance().getDefaultFormPackage();
			if (!Strings.isEmpty(fullFormPath))
			{
				fullFormPath = Strings.assurePrefixAndSuffix("/", fullFormPath, "/");
				fullFormPath += Strings.removePrefix("/", parameter.formName);

				try
				{
					formDefinition = DefinitionFactory.getInstance().loadDefinition(fullFormPath + ".xml");
				}
				catch (FileNotFoundException fnfe)
				{
					try
					{
						formDefinition = DefinitionFactory.getInstance().loadDefinition(fullFormPath);
					}
					catch (FileNotFoundException ignore)
					{
					}
				}
			}
			if (formDefinition == null)
			{
				try
				{
					formDefinition = DefinitionFactory.getInstance().loadDefinition(
							Strings.assurePrefix("/", parameter.formName));
				}
				catch (FileNotFoundException ignore)
				{
					if (!parameter.formName.endsWith(".xml"))
					{
						formDefinition = DefinitionFactory.getInstance().loadDefinition(
								Strings.assurePrefix("/", parameter.formName) + ".xml");
					}
					else
					{
						// Rethrown so that the outer catch wraps it with the form name.
						throw ignore;
					}
				}
			}
		}
		catch (Exception e)
		{
			String msg = "Could not load form '" + parameter.formName + "'.";
			logger.error(msg, e);
			throw new Exception(msg, e);
		}

		return FormContext.createFormContext(request, formDefinition);
	}


	private static boolean containsParentSegment(String name)
	{
		// Splits on both slash and backslash and trims each part: "a/../b" and "a\ .. \b" match,
		// while "a..b" does not.
		for (String segment : name.split("[/\\\\]"))
		{
			if ("..".equals(segment.trim()))
			{
				return true;
			}
		}
		return false;
	}


	private static void setConnector(FormContext form, FormParameter parameter)
	{
		ConnectorConfiguration connectorConfig = form.getDefinition().getDefaultConnectorConfig();
		// Without a default connector configuration no connector is set, and the data id goes
		// unused.
		if (connectorConfig != null)
		{
			try
			{
				form.setConnector(parameter.dataId);
			}
			catch (RuntimeException re)
			{
				// A connector that writes data must not fail silently, so the error propagates.
				// Otherwise it is only logged and the form renders without data.
				if (connectorConfig.writeData())
				{
					throw re;
				}
				logger.error(re.getMessage(), re);
			}
		}
	}


	private static FormParameter findFormParameter(HttpServletRequest request)
	{
		FormParameter params = new FormParameter();
		params.formName = request.getParameter(PARAM_FORM);
		params.dataId = request.getParameter(PARAM_ID);

		if (params.formName == null)
		{
			String pathInfo = request.getPathInfo();
			// A path info of "/" alone is skipped, so the search falls through to the servlet
			// path.
			if (pathInfo != null && pathInfo.length() > 1)
			{
				findParametersInPath(params, pathInfo.substring(1));
			}
		}

		if (params.formName == null)
		{
			String servletPath = request.getServletPath();
			int start = servletPath.indexOf(FORM_PART);
			if (start >= 0)
			{
				int index = start + FORM_PART.length();
				// A servlet path such as "/app/form/orders/new" yields "orders/new"; ending right
				// at "/form/" leaves the name null.
				if (index < servletPath.length())
				{
					findParametersInPath(params, servletPath.substring(index));
				}
			}
		}

		return params;
	}


	private static void findParametersInPath(FormParameter params, String path)
	{
		// Only fills a name that is still missing; the data id is never taken from the path.
		if (params.formName == null)
		{
			params.formName = path;
		}
	}
}
