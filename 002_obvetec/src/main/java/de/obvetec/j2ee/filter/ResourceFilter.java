package de.obvetec.j2ee.filter;

import de.obvetec.j2ee.JspTools;
import de.obvetec.j2ee.RequestHelper;
import de.obvetec.util.Streams;
import de.obvetec.util.xml.XHTMLWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;

/**
 * Serves the bundled classpath resources under /de/obvetec/j2ee_resources/ as
 * "&lt;ctx&gt;/IMX_RESOURCE?&lt;path&gt;" or "&lt;ctx&gt;/IMX_RESOURCE/&lt;path&gt;", and keeps the
 * script and stylesheet includes registered for a request.
 * <p>
 * Parameters travel as "&amp;p=&lt;value&gt;" after the path (or as "?p=..." in the path form); the
 * served text then gets "{i}" replaced by the i-th value and "${j2ee.context-path}" by the
 * context path.
 */
public class ResourceFilter extends HttpFilter
{
	/** Browsers that an include can be restricted to. */
	public enum BrowserIncludes { IE7 }

	private final static String PREFIX = "/IMX_RESOURCE";

	private final static String ROOT = "/de/obvetec/j2ee_resources/";

	private final static String PARAM = "p";

	private final static String CONTEXT_PATH = "${j2ee.context-path}";

	private final static String INCLUDES = ResourceFilter.class.getName() + ".includes";

	private ServletContext servletContext;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException
	{
		super.init(filterConfig);
		servletContext = filterConfig.getServletContext();
	}

	public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws IOException
	{
		String path = RequestHelper.getRequestPath(request);
		String query = request.getQueryString();
		String resource = null;
		String paramPart = null;
		if (path.startsWith(PREFIX + "/"))
		{
			resource = path.substring(PREFIX.length() + 1);
			paramPart = query;
		}
		else if (query != null)
		{
			int amp = query.indexOf('&');
			resource = URLDecoder.decode(amp < 0 ? query : query.substring(0, amp), "UTF-8");
			paramPart = amp < 0 ? null : query.substring(amp + 1);
		}
		// ".." could leave the resource folder
		if (resource == null || resource.length() == 0 || ("/" + resource + "/").contains("/../"))
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		InputStream in = ResourceFilter.class.getResourceAsStream(ROOT + resource);
		if (in == null)
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "resource not found: " + resource);
			return;
		}
		byte[] bytes = Streams.getAsByteArray(in);

		String type = servletContext.getMimeType(resource);
		response.setContentType(type == null ? "application/octet-stream" : type);
		if (type != null && (type.startsWith("text/") || type.contains("javascript")))
			response.setCharacterEncoding("UTF-8");

		List<String> params = parseParameters(paramPart);
		if (!params.isEmpty())
		{
			String text = new String(bytes, "UTF-8");
			for (int i = 0; i < params.size(); i++)
				text = text.replace("{" + i + "}", JspTools.htmlEncode(params.get(i)));
			bytes = text.replace(CONTEXT_PATH, request.getContextPath()).getBytes("UTF-8");
		}
		response.setContentLength(bytes.length);
		response.getOutputStream().write(bytes);
	}

	private static List<String> parseParameters(String paramPart) throws UnsupportedEncodingException
	{
		List<String> params = new ArrayList<String>();
		if (paramPart != null)
		{
			// "p1=b&p0=a": the index names the placeholder
			String[] items = paramPart.split("&");
			for (String item : items)
			{
				int eq = item.indexOf('=');
				if (item.startsWith(PARAM) && eq > PARAM.length())
				{
					int index;
					try
					{
						index = Integer.parseInt(item.substring(PARAM.length(), eq));
					}
					catch (NumberFormatException e)
					{
						continue;
					}
					if (index < 0 || index >= items.length)
						continue;
					while (params.size() <= index)
						params.add("");
					params.set(index, URLDecoder.decode(item.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return params;
	}

	/**
	 * "fe/a.js" gives "/app/IMX_RESOURCE?fe/a.js" with the context path the filter was started with.
	 */
	public static String buildPath(String resourcePath)
	{
		return contextPath + PREFIX + "?" + resourcePath;
	}

	/**
	 * Uses the request's context path. With pathForm the path is appended as a path
	 * ("/app/IMX_RESOURCE/fe/a.js"), so that relative URLs inside the resource (e.g. images in a
	 * stylesheet) resolve against its folder; otherwise as the query ("/app/IMX_RESOURCE?fe/a.js").
	 */
	public static String buildPath(String resourcePath, HttpServletRequest request, boolean pathForm)
	{
		return request.getContextPath() + PREFIX + (pathForm ? "/" : "?") + resourcePath;
	}

	/**
	 * ("fe/html/upload.html", "a", "b") gives "/app/IMX_RESOURCE?fe/html/upload.html&amp;p1=b&amp;p0=a";
	 * the served text has "{0}" replaced by "a" and "{1}" by "b". The first parameter comes last and
	 * keeps its ':', as an upload reads its field name from the referer after the last '='.
	 */
	public static String buildPathWithParameters(String resourcePath, String... params)
	{
		StringBuilder sb = new StringBuilder(buildPath(resourcePath));
		try
		{
			for (int i = params.length - 1; i >= 0; i--)
				sb.append('&').append(PARAM).append(i).append('=').append(URLEncoder.encode(params[i], "UTF-8").replace("%3A", ":"));
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
		return sb.toString();
	}

	/**
	 * Registers the resource's URL (see {@link #buildPath(String, HttpServletRequest, boolean)}) as
	 * an include of the request; a URL already registered is kept at its first position.
	 */
	public static void addResourceToRequestIncludes(String resourcePath, HttpServletRequest request, boolean pathForm)
	{
		addInclude(buildPath(resourcePath, request, pathForm), null, request);
	}

	/**
	 * Like {@link #addResourceToRequestIncludes(String, HttpServletRequest, boolean)}, but the
	 * include is only loaded by the given browser.
	 */
	public static void addResourceToRequestIncludes(String resourcePath, HttpServletRequest request, boolean pathForm,
			BrowserIncludes browser)
	{
		addInclude(buildPath(resourcePath, request, pathForm), browser, request);
	}

	/**
	 * A URL starting with '/' gets the context path in front unless it already starts with it.
	 */
	public static void addUrlToRequestIncludes(String url, HttpServletRequest request)
	{
		String context = request.getContextPath();
		if (url.startsWith("/") && !url.startsWith(context + "/"))
			url = context + url;
		addInclude(url, null, request);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, BrowserIncludes> getIncludes(HttpServletRequest request)
	{
		Map<String, BrowserIncludes> includes = (Map<String, BrowserIncludes>) request.getAttribute(INCLUDES);
		if (includes == null)
		{
			includes = new LinkedHashMap<String, BrowserIncludes>();
			request.setAttribute(INCLUDES, includes);
		}
		return includes;
	}

	private static void addInclude(String url, BrowserIncludes browser, HttpServletRequest request)
	{
		Map<String, BrowserIncludes> includes = getIncludes(request);
		if (!includes.containsKey(url))
			includes.put(url, browser);
	}

	/**
	 * The includes in registration order: ".css" URLs as stylesheet links, all others as scripts;
	 * IE7 includes inside a conditional comment.
	 */
	public static String getAllRequestIncludes(HttpServletRequest request)
	{
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, BrowserIncludes> include : getIncludes(request).entrySet())
		{
			String url = JspTools.htmlEncode(include.getKey());
			boolean ie7 = include.getValue() == BrowserIncludes.IE7;
			if (ie7)
				sb.append("<!--[if IE 7]>");
			if (include.getKey().endsWith(".css"))
				sb.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"").append(url).append("\" />");
			else
				sb.append("<script type=\"text/javascript\" src=\"").append(url).append("\"></script>");
			if (ie7)
				sb.append("<![endif]-->");
			sb.append('\n');
		}
		return sb.toString();
	}

	public static void writeAllRequestIncludes(HttpServletRequest request, XHTMLWriter out) throws XMLStreamException
	{
		out.writeCharactersUnescaped(getAllRequestIncludes(request));
	}
}
