package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.FormContext;
import de.obvetec.util.Strings;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * reads the specified session attribute and returns its value.
 * optionally uses a default value, if the attribute's value is <code>null</code>.
 * without a current request, the session is taken from the runtime parameter named by
 * session-runtime-parameter.
 * 
 * @param fe:attribute-name the specified session attribute will be read; if <code>null</code>,
 *                       no attribute will be read and <fe:default-value> will be used.
 * @param fe:default-value if the session attribute holds a <code>null</code> value, or the session does not exist, this value will be returned.
 */
public class SessionAttributeCalculator
		extends InputCalculator<Object>
{
	public static final String PARAM_ATTRIBUTE = "attribute-name";
	public static final String PARAM_DEFAULT = "default-value";
	private static final String PARAM_SESSION_RUNTIME_PARAMETER = "session-runtime-parameter";


	@Override
	public Object getValue(DataContext dataContext)
	{
		HttpServletRequest request = FormContext.getCurrentRequest();
		HttpSession session;
		// getSession() creates a session if the request has none.
		if (request != null) {
			session = request.getSession();
		}
		else {
			// Outside a request, the session must be stored as a runtime parameter whose name is
			// given by session-runtime-parameter. Otherwise the session is null.
			final String sessionRTParameter =
					Strings.toString(getParameterValue(PARAM_SESSION_RUNTIME_PARAMETER, dataContext, null));
			session = (HttpSession) dataContext.getRuntimeParameter(sessionRTParameter);
		}
		final String attributeName =
				Strings.toString(getParameterValue(PARAM_ATTRIBUTE, dataContext, null));
		Object value = null;
		if (session != null && attributeName != null) {
			value = session.getAttribute(attributeName);
		}
		// A missing session, a missing attribute name or a null attribute all fall back to
		// default-value, which itself defaults to null.
		if (value == null) {
			return getParameterValue(PARAM_DEFAULT, dataContext, null);
		}
		else {
			return value;
		}
	}
}
