/*
 * Serves the asynchronous requests that HTML form pages send back, picking the work by the
 * "action" request parameter. execute checks for the parameter and hands it to handleAction, which
 * maps fixed action names to static helpers and passes any other name to the HTML renderer of the
 * component named by "componentId". Most helpers turn the "componentId", "definitionId" or
 * "formId" parameter into form objects, then write either an XHTML fragment or a JSON object to
 * the response. Every action except "alert" gets no-cache headers before anything is written. When
 * a renderer action returns a new value, it is converted, submitted, and the resulting changes to
 * other components are sent back as JSON.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.ComponentDefinition;
import de.obvetec.forms.EngineProperties;
import de.obvetec.forms.FormComponent;
import de.obvetec.forms.FormContext;
import de.obvetec.forms.FormDefinition;
import de.obvetec.forms.UserException;
import de.obvetec.forms.converter.ComponentConverter;
import de.obvetec.forms.converter.ConverterHelper;
import de.obvetec.forms.render.DefinitionInfo;
import de.obvetec.forms.render.FieldInfo;
import de.obvetec.forms.render.RenderType;
import de.obvetec.forms.render.RendererException;
import de.obvetec.forms.render.html.presenter.HtmlDownloadPresenter;
import de.obvetec.forms.render.html.presenter.HtmlPresenter;
import de.obvetec.forms.validator.ValidatorException;
import de.obvetec.j2ee.filter.ActionFilter;
import de.obvetec.util.Strings;
import de.obvetec.util.json.JSONObject;
import de.obvetec.util.naming.HierarchicName;
import de.obvetec.util.xml.XHTMLWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

public class ActionHandler implements ActionFilter.RequestAction {

    private static final Logger logger = Logger.getLogger(ActionHandler.class);

    /**
     * Read once when the class is loaded and used for every XHTML and JSON response here, apart
     * from the few empty JSON replies that use UTF-8.
     */
    static final String RENDER_ENCODING = EngineProperties.getInstance().getPageEncoding();

    public static final String REQ_PARAM_PRESENTER_TYPE = "presenter";
    public static final String REQ_VALUE_PRESENTER_TYPE_LABEL = "label";

    /**
     * {@inheritDoc}
     * 
     * @see de.obvetec.j2ee.filter.ActionFilter.RequestAction#execute(javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // A missing "action" parameter gives a 404; XMLStreamException from any handler is logged
        // and rethrown unchecked because this method may only throw IOException.
        String action = request.getParameter("action");
        if (action != null) {
            try {

                handleAction(action, request, response);

            } catch (XMLStreamException e) {
                logger.error(e.getMessage(), e);
                throw new RuntimeException(e);
            }
        } else {
            response.sendError(404, "unknown action");
        }
    }

    /**
     * Dispatch actions coming from renderers
     * 
     * @param action
     * @param request
     * @param response
     * @throws IOException
     * @throws XMLStreamException
     */
    static void handleAction(String action, HttpServletRequest request, HttpServletResponse response)
            throws IOException, XMLStreamException {
        // "alert" only logs the client's message. It writes no body and sets no cache headers.
        if (action.equals("alert")) {

            logger.info("alert: " + request.getParameter("message"));

        } else {
            // The headers are set before the branch so they go out before any handler writes the
            // body and commits the response.
            setNoCache(response);

            if (action.equals("renderComponentContent")) {

                renderComponent(request, response);

            } else if (action.equals("renderFields")) {

                renderFields(request, response);

            } else if (action.equals("updateFragment")) {

                updateHtmlFragment(request, response);

            } else if (action.equals("download")) {

                handleDownload(request, response);

            } else if (action.equals("resetForm")) {

                handleReset(request, response);

            } else if (action.equals("cancelForm")) {

                handleCancel(request, response);

            } else if (action.equals("leaveForm")) {

                // Closes the form without a response object, so no cancel target is written. An
                // empty JSON object is always the reply. If the form is unknown, the exception is
                // swallowed and nothing is written.
                try {
                    handleCancel(request, null);
                    JSONObject.writeEmptyToResponse(response, "UTF-8");
                } catch (UserException.UnknownFormException ufe) {
                    // ignored
                }

            } else {
                // Any unrecognised action name is treated as renderer-specific. The current
                // request is made available through FormContext while the renderer runs, and the
                // finally block removes it even if the renderer throws.
                try {
                    FormContext.setCurrentRequest(request);
                    handleRendererAction(action, request, response);
                } finally {
                    FormContext.removeCurrentRequest();
                }

            }
        }

    }

    /**
     * Lets the component's HTML renderer handle the action. A non-null return value counts as a
     * new renderer-side value, and so as a change event for the component. V is the component
     * value type and O the renderer's own value type.
     */
    private static <V, O> void handleRendererAction(String action, HttpServletRequest request, HttpServletResponse response) throws IOException,
            XMLStreamException {
        FieldInfo fieldInfo = findFieldInfo(request);
        HtmlComponentRenderer<O> renderer = fieldInfo.getRendererInstance(RenderType.HTML);
        O newRendererValue = renderer.handleAction(action, fieldInfo, request, response);
        // A non-null result is converted and submitted. The reply lists the follow-up calls for
        // affected components plus the refreshed field values of the changed component.
        if (newRendererValue != null) {

            // execute the triggering events if the renderer has returned a result value
            // (which is equal to a change event of this component)

            FormComponent<V> component = fieldInfo.getComponent();
            ComponentContext context = component.getContext();

            // get hide/read condition affected components before change
            Collection<FormComponent> affectedReadonly = context.addAffectedReadonlyComponents(null);
            // Both collections are taken before submitValue so the postprocessing can compare the
            // readonly and hidden states before and after the change.
            Collection<FormComponent> affectedHidden = context.addAffectedHiddenComponents(null);

            ComponentConverter<V, O> converter = context.getConverter(renderer);
            try {
                // Conversion uses the form's locale. A ValidatorException here is not reported to
                // the user; it is logged and turned into a RuntimeException.
                V newValue = ConverterHelper.convertToValue(converter, newRendererValue, component, fieldInfo.getFormContext().getLocale());
                component.submitValue(newValue);
            } catch (ValidatorException ve) {
                logger.error(ve.getMessage(), ve);
                throw new RuntimeException("new value from update action could not be converted", ve);
            }

            HashSet submittedComponents = new HashSet(1);
            submittedComponents.add(component);

            // prepare response json
            JSONObject jsonResponse = new JSONObject();

            // postprocess the change, add the calls to the json response
            SubmissionServlet.postprocessComponentSubmission(submittedComponents, affectedReadonly, affectedHidden, jsonResponse);

            if (logger.isDebugEnabled()) {
                logger.debug(jsonResponse.toFormattedString());
            }

            HtmlComponentRenderer mainRenderer = fieldInfo.getMainRenderer(RenderType.HTML);
            // The main renderer's field updates are stored under the component id, next to the
            // entries added by postprocessing.
            jsonResponse.add(context.getComponentId(), mainRenderer.updateFieldValues(component, null));

            jsonResponse.writeToResponse(response, RENDER_ENCODING);
        } else {
            // if no new value has been returned, check if response is already committed
            if (!response.isCommitted() && response.getContentType() == null) {
                // An empty JSON object is written only if the renderer has neither committed the
                // response nor set a content type, so output it wrote itself is not overwritten.
                new JSONObject().writeToResponse(response, RENDER_ENCODING);
            }
        }
    }

    /**
     * Marks the form as cancelled by the optional "cancelled_by" name and closes it. With a
     * response, the reply is either {"target": ...} or an empty JSON object. A missing or
     * non-numeric "formId" makes Long.parseLong throw NumberFormatException.
     */
    private static void handleCancel(HttpServletRequest request, HttpServletResponse response) throws IOException {
        long formId = Long.parseLong(request.getParameter("formId"));
        FormContext formContext = FormContext.getFormContext(formId);

        String submittedByStr = request.getParameter("cancelled_by");
        HierarchicName cancelledBy = Strings.isEmpty(submittedByStr) ? null : new HierarchicName(submittedByStr);
        formContext.setCancelledBy(cancelledBy);

        boolean jsonWritten = false;
        if (response != null) {
            // The target is read while the form context is still open, before close() below.
            String target = formContext.getTargetAfterCancelling();
            if (target != null) {
                JSONObject jsonResponse = new JSONObject();
                jsonResponse.put("target", target);
                jsonResponse.writeToResponse(response, RENDER_ENCODING);
                jsonWritten = true;
            }
        }

        formContext.close();

        // Empty JSON is written in UTF-8, not RENDER_ENCODING, when there was no target. Nothing
        // is written when response is null.
        if (!jsonWritten && response != null) {
            JSONObject.writeEmptyToResponse(response, "UTF-8");
        }

    }

    /**
     * Clears and resets all values of the form, then renders all of its definition's components
     * again as one XHTML reply.
     */
    private static void handleReset(HttpServletRequest request, HttpServletResponse response) throws IOException, XMLStreamException {
        long formId = Long.parseLong(request.getParameter("formId"));
        FormContext form = FormContext.getFormContext(formId);

        logger.info("handleReset");
        form.cleanupAllAfterDelete();
        form.resetAllValues();

        XHTMLWriter xmlWriter = XHTMLWriter.createXHTMLWriter(response, RENDER_ENCODING, true);
        FormDefinition definition = form.getDefinition();

        try {
            HtmlFormRenderer.renderComponentsByDefinition(definition.componentIterator(), form, xmlWriter);
        } catch (RendererException e) {
            // A RendererException is only logged. The writer is still closed below, so whatever
            // was written before the failure is sent.
            logger.error(e.getMessage(), e);
        }

        xmlWriter.close();
    }

    /**
     * With presenter=label, the download comes from the label presenter of the definition named by
     * "definitionId", which is cast to HtmlDownloadPresenter. Any other value, or none, makes the
     * component renderer named by "componentId" write the data.
     */
    private static void handleDownload(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String presenterType = request.getParameter(REQ_PARAM_PRESENTER_TYPE);

        if (REQ_VALUE_PRESENTER_TYPE_LABEL.equals(presenterType)) {

            DefinitionInfo definitionInfo = findDefinitionInfo(request);
            ComponentDefinition cDefinition = definitionInfo.getComponentDefinition();

            HtmlPresenter labelPresenter = cDefinition.getLabelPresenter(RenderType.HTML);
            FormContext form = definitionInfo.getFormContext();
            ((HtmlDownloadPresenter) labelPresenter).writeDownloadData(cDefinition, form.getLocale(), request, response);

        } else {
            FieldInfo fieldInfo = findFieldInfo(request);
            HtmlComponentRenderer renderer = fieldInfo.getRendererInstance(RenderType.HTML);
            try {

                renderer.writeDownloadData(fieldInfo.getComponent(), request, response);

            } catch (RendererException e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Sets three headers to keep browsers and proxies from reusing the reply.
     */
    private static void setNoCache(HttpServletResponse response) {
        response.setHeader("expires", "-1441");
        response.setHeader("pragma", "no-cache");
        response.setHeader("cache-control", "no-cache");
    }

    /**
     * Renders the single fragment named by "fragmentName" for one renderer of the component. The
     * render id is built by the component context from the renderer id in the FieldInfo.
     */
    private static void updateHtmlFragment(HttpServletRequest request, HttpServletResponse response) throws IOException, XMLStreamException {
        String fragmentName = request.getParameter("fragmentName");
        FieldInfo info = findFieldInfo(request);
        FormComponent component = info.getComponent();
        HtmlComponentRenderer renderer = info.getRendererInstance(RenderType.HTML);
        XHTMLWriter xmlWriter = XHTMLWriter.createXHTMLWriter(response, RENDER_ENCODING, true);
        try {
            ComponentContext context = component.getContext();
            Locale locale = context.getParentForm().getLocale();
            String rendererId = context.getComponentRenderId(info.getRendererId());
            renderer.renderHtmlFragment(component, rendererId, fragmentName, locale, xmlWriter);
        } catch (RendererException e) {
            logger.error(e.getMessage(), e);
        }
        xmlWriter.close();
    }

    /**
     * Renders every renderer of the component with the context's approved HTML renderer, not the
     * renderer named in the FieldInfo.
     */
    private static void renderComponent(HttpServletRequest request, HttpServletResponse response) throws IOException, XMLStreamException {
        FormComponent component = findComponent(request);
        ComponentContext context = component.getContext();
        FormContext formContext = context.getParentForm();
        HtmlComponentRenderer renderer = context.getApprovedRenderer(RenderType.HTML);
        XHTMLWriter xmlWriter = XHTMLWriter.createXHTMLWriter(response, RENDER_ENCODING, true);
        try {
            renderer.renderAllRenderers(component, formContext.getLocale(), xmlWriter);
            // Persistent field values are dropped only after rendering succeeded. On a
            // RendererException they are kept.
            formContext.removePersistentFieldValues(context);
        } catch (RendererException e) {
            logger.error(e.getMessage(), e);
        }
        xmlWriter.close();
    }

    private static void renderFields(final HttpServletRequest request, final HttpServletResponse response) throws IOException,
            XMLStreamException {
        FieldInfo fieldInfo = findFieldInfo(request);
        FormComponent component = fieldInfo.getComponent();
        HtmlComponentRenderer renderer = fieldInfo.getRendererInstance(RenderType.HTML);
        try {
            // Content type and encoding are set before getOutputStream so the response carries
            // them.
            response.setContentType("text/html");
            response.setCharacterEncoding(ActionHandler.RENDER_ENCODING);
            renderFields(component, fieldInfo.getRendererId(), renderer, response.getOutputStream());
        } catch (RendererException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Writes one renderer's fields to the stream as XHTML. The writer is closed in the finally
     * block even when rendering fails. Callers get RendererException and XMLStreamException rather
     * than a logged message.
     */
    static void renderFields(FormComponent component, int rendererId, HtmlComponentRenderer renderer, OutputStream outStream)
            throws XMLStreamException, RendererException {
        XHTMLWriter xmlWriter = new XHTMLWriter(outStream, RENDER_ENCODING, true);
        try {
            ComponentContext context = component.getContext();
            Locale locale = context.getParentForm().getLocale();
            // Container renderers first update their stored state from the data context, then
            // render the whole container. Other renderers render only the field area of the given
            // renderer id.
            if (renderer instanceof AbstractContainerRenderer) {
                // container renderer
                AbstractContainerRenderer.ContainerState state = (AbstractContainerRenderer.ContainerState) context.getRenderState(renderer);
                ((AbstractContainerRenderer) renderer).updateContainerState(state, component.getContext().getDataContext());

                ((AbstractContainerRenderer) renderer).renderContainer(component, state, true, locale, xmlWriter);

            } else {
                // default renderer
                renderer.renderFieldArea(component, rendererId, locale, false, xmlWriter, false);
            }

            context.getParentForm().removePersistentFieldValues(context);

        } finally {
            xmlWriter.close();
        }
    }

    @SuppressWarnings("rawtypes")
    private static FormComponent findComponent(HttpServletRequest request) {
        // Returns null when the "componentId" parameter is absent. Otherwise it resolves the id
        // through FieldInfo.extractComponentData.
        String componentId = request.getParameter("componentId");
        if (componentId != null) {

            FieldInfo info = FieldInfo.extractComponentData(componentId);
            return info.getComponent();
        }
        return null;
    }

    private static FieldInfo findFieldInfo(HttpServletRequest request) {
        String componentId = request.getParameter("componentId");
        if (componentId != null) {
            return FieldInfo.extractComponentData(componentId);
        }
        return null;
    }

    /**
     * Returns null when "definitionId" is absent. Otherwise it wraps the raw id in a new
     * DefinitionInfo.
     */
    private static DefinitionInfo findDefinitionInfo(HttpServletRequest request) {
        String definitionId = request.getParameter("definitionId");
        if (definitionId != null) {
            return new DefinitionInfo(definitionId);
        }
        return null;
    }

}
