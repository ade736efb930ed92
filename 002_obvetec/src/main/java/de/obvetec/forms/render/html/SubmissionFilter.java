/*
 * Servlet filter that routes engine requests by path: submission and save, dialog container,
 * dialog submit and dialog cancel, form pages, then any request DialogWindowRenderer claims. Other
 * requests continue down the chain, after the form named by the fe_form_submission parameter has
 * been marked as submitted and closed or removed. For the whole call the request is bound to the
 * thread through FormContext, and the finally block clears it and the submitted form context on
 * every exit path. A UserException becomes a JSON response with a localized "exception" message,
 * while other failures are logged and rethrown.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.EngineProperties;
import de.obvetec.forms.FormContext;
import de.obvetec.forms.UserException;
import de.obvetec.j2ee.RequestHelper;
import de.obvetec.j2ee.filter.HttpFilter;
import de.obvetec.util.LocaleHelper;
import de.obvetec.util.json.JSONObject;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class SubmissionFilter extends HttpFilter
{
    
    private final static Logger logger = Logger.getLogger(SubmissionFilter.class);
    
    public void doFilter(HttpServletRequest request, HttpServletResponse response,
            FilterChain filterChain) throws IOException, ServletException
    {
        try {
            String servletPath = RequestHelper.getRequestPath(request);
            FormContext.setCurrentRequest(request);
            // Both endings go to the same handler; the flag is false only for "/SaveForm" and true
            // for "/Submission".
            if (servletPath.endsWith("/Submission") || servletPath.endsWith("/SaveForm")) {
                SubmissionServlet.handleRequest(request, response, ! servletPath.endsWith("/SaveForm"));
                return;
            }

            // handle dialog container request
            if (servletPath.endsWith("/FEDialog")) {
                DialogWindowRenderer.handleDialogContainer(request, response);
                return;
            }
            
            // handle request to submit a dialog content
            if (servletPath.endsWith("/FEDialogSubmit")) {
                DialogWindowRenderer.handleDialogSubmit(request, response);
                return;
            }
            
            // handle cancel dialog response
            if (servletPath.endsWith("/FEDialogCancel")) {
                try {
                    ResourceHandler.sendResource("html/dialogCancel.html", response);
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                    throw new ServletException("Missing resource html/dialogCancel.html", e);
                }
                return;
            }
            
            // render the form page
            if (servletPath.startsWith("/form/") || servletPath.endsWith("/form")) {
                FormServlet.renderPage(request, response);
                return;
            }
            
            // A true result means the dialog renderer has already answered the request.
            if (DialogWindowRenderer.filterDialogRequest(request, response, filterChain)) {
                return;
            }

            // remember a submitted form and close or remove it
            String formSubmission = request.getParameter("fe_form_submission");
            if (formSubmission != null) {
                // A non-numeric parameter makes Long.parseLong throw NumberFormatException, which
                // the RuntimeException branch below logs and rethrows.
                FormContext form = FormContext.getFormContext(Long.parseLong(formSubmission));
                // Set before the chain runs so code handling the rest of this request can read the
                // submitted form; the finally block clears it.
                FormContext.setSubmittedFormContext(form);
                if (form.closeOnSubmit()) {
                    form.close();
                } else {
                    form.remove();
                }
            }
            filterChain.doFilter(request, response);
        } catch (UserException ue) {
            if (logger.isDebugEnabled()) {
                logger.error(ue.getMessage(), ue);
            } else {
                // without a stacktrace in case of a user exception
                logger.error(ue);
            }
            JSONObject jsonResponse = new JSONObject();
            // The message is localized with the browser's first accepted locale, falling back to
            // the engine default, and written in the engine's render encoding.
            Locale exceptionLocale = LocaleHelper.getFirstAcceptedBrowserLocale(request, EngineProperties.getInstance().getDefaultLocale());
            jsonResponse.put("exception", ue.getMessage(exceptionLocale));
            jsonResponse.writeToResponse(response, ActionHandler.RENDER_ENCODING);
        } catch (RuntimeException re) {
            logger.error(re.getMessage(), re);
            throw re;
        } catch (ServletException se) {
            logger.error(se.getMessage(), se);
            throw se;
        } catch (IOException ioe) {
            logger.error(ioe.getMessage(), ioe);
            throw ioe;
        } catch (Error e) {
            logger.error(e.getMessage(), e);
            throw e;
        } finally {
            // clear the thread-bound submitted form context
            FormContext.removeSubmittedFormContext();
            // clear the thread-bound current request
            FormContext.removeCurrentRequest();
        }
    }
}
