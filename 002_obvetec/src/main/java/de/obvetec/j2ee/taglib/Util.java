package de.obvetec.j2ee.taglib;

import javax.servlet.jsp.PageContext;

/**
 * Helpers for JSP tags.
 */
public class Util
{
	/**
	 * "request", "session" and "application" give their PageContext scope; anything else
	 * (including "page" and null) gives page scope.
	 */
	public static int getScope(String scope)
	{
		if ("request".equalsIgnoreCase(scope))
			return PageContext.REQUEST_SCOPE;
		if ("session".equalsIgnoreCase(scope))
			return PageContext.SESSION_SCOPE;
		if ("application".equalsIgnoreCase(scope))
			return PageContext.APPLICATION_SCOPE;
		return PageContext.PAGE_SCOPE;
	}
}
