package de.obvetec.forms.connector;

import java.util.Enumeration;

import javax.servlet.http.HttpSession;

/**
 * This class is used to provide session attributes to values within a field.
 * Keep in mind that the respective field value MUST NOT come with session
 * attributes, because they are handled as data values, so there's a collision
 * possible between data value and session attribute.
 *
 */
public class SessionConnector extends AbstractAttributeConnector implements DataConnector {

  private final HttpSession session;
  
  /**
   * Takes the given session as backing data source.
   * 
   * @param session the session used to access session attribute
   */
  public SessionConnector(HttpSession session) {
    // Fails at construction, so every later access can rely on a non-null session.
    if(session==null) {
      throw new NullPointerException("no session defined");
    }
    this.session = session;
  }
  
  /**
   * Delegates to the session's <code>getAttribute</code> method.
   */
  @Override
  protected Object getAttributeValue(String attributeName) {
    return session.getAttribute(attributeName);
  }

  /**
   * Returns the session's attribute names enumeration.
   */
  @Override
  protected Enumeration getAllAttributeNames() {
    return session.getAttributeNames();
  }

  /**
   * Delegates to the session's <code>setAttribute</code> method.
   */
  @Override
  protected void setAttributeValue(String attributeName, Object value) {
    // Per the servlet API, setting a null value removes the attribute.
    session.setAttribute(attributeName, value);
  }

  /**
   * Returns the backing session.
   */
  public Object submitValues() {
    // Values are already stored in the session by setValue, so submission just returns the
    // session.
    return session;
  }
}
