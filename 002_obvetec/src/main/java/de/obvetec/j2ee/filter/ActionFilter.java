package de.obvetec.j2ee.filter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers every request it is mapped to (e.g. "/FEAction") with the {@link RequestAction} whose
 * class the init-param "action-class" names.
 */
public class ActionFilter extends HttpFilter
{
	/**
	 * Handles a request completely and writes the response.
	 */
	public interface RequestAction
	{
		void execute(HttpServletRequest request, HttpServletResponse response) throws IOException;
	}

	private RequestAction action;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException
	{
		super.init(filterConfig);
		String className = filterConfig.getInitParameter("action-class");
		try
		{
			action = (RequestAction) Class.forName(className).newInstance();
		}
		catch (Exception e)
		{
			throw new ServletException("could not create action-class " + className, e);
		}
	}

	public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws IOException
	{
		action.execute(request, response);
	}

	/**
	 * ("FEAction", "action=x") gives "/app/FEAction?action=x" in the context "/app".
	 */
	public static String buildPathWithQueryParameters(String actionPath, String query)
	{
		return contextPath + "/" + actionPath + "?" + query;
	}
}
