package de.obvetec.j2ee;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads paths and URLs of an HTTP request.
 */
public class RequestHelper
{
	/**
	 * The decoded path inside the web application, e.g. "/form/test" for "/app/form/test?id=1".
	 */
	public static String getRequestPath(HttpServletRequest request)
	{
		String pathInfo = request.getPathInfo();
		return pathInfo == null ? request.getServletPath() : request.getServletPath() + pathInfo;
	}

	public static String getReferer(HttpServletRequest request)
	{
		return request.getHeader("Referer");
	}

	/**
	 * The full URL of the request, including the query string if there is one.
	 */
	public static String getRequestURL(HttpServletRequest request)
	{
		StringBuffer url = request.getRequestURL();
		if (request.getQueryString() != null)
			url.append('?').append(request.getQueryString());
		return url.toString();
	}
}
