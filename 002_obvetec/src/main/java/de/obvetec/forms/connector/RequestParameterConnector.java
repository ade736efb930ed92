package de.obvetec.forms.connector;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * This class is used to provide request parameters to values within a field.
 * Keep in mind that the respective field value MUST not come with request
 * parameters, because they are handled as data values, so there's a collision
 * possible between data value and request parameter.
 *
 */
public class RequestParameterConnector extends AbstractAttributeConnector {

  /**
   * Only the request's parameters are used as values.
   */
  private final HttpServletRequest request;
  
  /**
   * Takes the given request as backing data source.
   * 
   * @param request the request used to access parameters
   */
  public RequestParameterConnector(HttpServletRequest request) {
    this.request = request;
  }
  
  /**
   * Returns the request's parameter names enumeration.
   */
  @Override
  protected Enumeration getAllAttributeNames() {
    return request.getParameterNames();
  }

  /**
   * Delegates to the request's <code>getParameter</code> method.
   */
  @Override
  protected Object getAttributeValue(String attributeName) {
    // For a multi-valued parameter, the servlet API returns only the first value.
    return request.getParameter(attributeName);
  }

  /**
   * Writes are silently dropped, so values set by the form never reach the request.
   */
  @Override
  protected void setAttributeValue(String attributeName, Object value) {
    
    // do nothing: request parameters cannot be set
    
  }

  /**
   * There is nothing to submit, so null is returned.
   */
  public Object submitValues() {
    return null;
  }
  
  
  
}
