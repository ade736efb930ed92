package de.obvetec.j2ee.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the HTTP filters: casts the request and response, and remembers the web application's
 * context path for the URL builders that get no request.
 */
public abstract class HttpFilter implements Filter
{
	/** The context path ("" for the root context), set by the first filter initialised. */
	static volatile String contextPath = "";

	public void init(FilterConfig filterConfig) throws ServletException
	{
		contextPath = filterConfig.getServletContext().getContextPath();
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException
	{
		doFilter((HttpServletRequest) request, (HttpServletResponse) response, chain);
	}

	public abstract void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws IOException, ServletException;

	public void destroy()
	{
	}
}
