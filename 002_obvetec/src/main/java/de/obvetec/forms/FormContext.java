/*
 * Manages one live form instance. It completes a form definition, gives the instance a random
 * unique id in a static registry, and keeps per-form state such as locale, readonly flag, runtime
 * parameters, which component submitted or cancelled, and connectors. Each lookup by id refreshes
 * the form's last-request time. A daemon check thread compares that time with a timeout, marks
 * idle forms as lost and notifies a state listener through a small thread pool; the listener hears
 * again when the form is regained. Submission resolves a connector for the submitting component,
 * pushes field values into it and records any error, then closes or removes the form unless the
 * definition or the error policy keeps it. Thread-locals carry the current request and form per
 * thread, and setCurrentRequest must run first for a created or looked-up form to become current.
 */
package de.obvetec.forms;

import de.obvetec.forms.calculator.Calculator;
import de.obvetec.forms.connector.ConfigurableFormStateListener;
import de.obvetec.forms.connector.ConnectorConfiguration;
import de.obvetec.forms.connector.DataConnector;
import de.obvetec.forms.connector.FormStateListener;
import de.obvetec.forms.connector.NameMapping;
import de.obvetec.forms.connector.NamedSubmission;
import de.obvetec.forms.connector.ReadConnector;
import de.obvetec.forms.connector.ReflectionConnector;
import de.obvetec.forms.connector.SubmissionConnector;
import de.obvetec.forms.render.FieldInfo;
import de.obvetec.forms.render.html.ResourceHandler;
import de.obvetec.forms.type.CleanupCallback;
import de.obvetec.forms.validator.ValidatorException;
import de.obvetec.forms.validator.ValidatorFactory;
import de.obvetec.i18n.I18n;
import de.obvetec.i18n.InternationalizedRuntimeException;
import de.obvetec.i18n.Message;
import de.obvetec.j2ee.RequestHelper;
import de.obvetec.j2ee.SessionObserver;
import de.obvetec.j2ee.filter.ResourceFilter;
import de.obvetec.util.LocaleHelper;
import de.obvetec.util.Strings;
import de.obvetec.util.TwoKeyMap;
import de.obvetec.util.UniqueArrayList;
import de.obvetec.util.concurrent.ConfigurableThreadFactory;
import de.obvetec.util.naming.HierarchicName;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * The Form is a AbstractComponentContainer which contains all the composite
 * Components and manage all Information like data and fieldConfigs. It also
 * knows the FormDefinition for necessary configuration.
 *
 * @see FieldRenderer FormComponent
 */
public class FormContext extends AbstractContainer<String, FormComponent> implements ComponentContainer {
    private static final I18n i18n = I18n.getInstance(FormContext.class);

    private static final Logger logger = Logger.getLogger(FormContext.class);
    /**
     * Localized prefix that submit puts in front of a connector's save failure message before
     * storing it as connectorError.
     */
    private final Message MSG_SAVE_ERROR = i18n.message(
            "connector_save_error"
    );
    public static final String NAME_PART_DELIM = ":";

    /**
     * Per-thread slot written and cleared only through the public static accessors below; no other
     * method in this class reads or writes it.
     */
    private static final ThreadLocal<FormContext> submittedFormContext = new ThreadLocal<FormContext>();

    /**
     * Holds the current {@link FormContext} of the request, or an empty marker
     * as long as a request is set but no form is assigned yet
     */
    private static final ThreadLocal<Object> currentFormContext = new ThreadLocal<Object>();

    /**
     * Set together with the empty marker in currentFormContext, so a form created or looked up
     * later on the same thread becomes current.
     */
    private static final ThreadLocal<HttpServletRequest> currentRequest = new ThreadLocal<HttpServletRequest>();

    private static final Random contextIdGenerator = new SecureRandom();
    /**
     * Registry of active forms by id. The constructor, lookup, remove, restore and the check
     * thread all synchronize on this map, and it also guards removedIds.
     */
    private static final Map<Long, FormContext> id2context = new HashMap<Long, FormContext>();
    /**
     * Ids of removed forms. Keeping them stops the constructor from handing an id out again and
     * lets restore reactivate the form; only restore takes an id back out.
     */
    private static final Set<Long> removedIds = new HashSet<Long>();

    /**
     * Created lazily by getOrCreateMultiFieldMap and keyed first by component id, then by renderer
     * id.
     */
    private TwoKeyMap<String, Integer, Object> persistentMultiFieldValues = null;

    private final long id;
    /**
     * Volatile because request threads write it while the check thread reads it to compute the
     * remaining time before the form counts as lost.
     */
    private volatile long lastReqestTime;
    /**
     * Set by checkFormState when the timeout expires; getFormContext clears it and reports the
     * form as regained when a state listener is present.
     */
    private volatile boolean formLost = false;
    // milliseconds without request until the form counts as lost
    private long lostTimeout = 65000L;
    /**
     * Shared pool of three threads, created when the check thread starts. It runs formLost
     * callbacks so a slow listener does not hold up the check loop for other forms.
     */
    private static ExecutorService formLostExecutors = null;
    /**
     * getAndSet on this flag ensures that only the first setStateListener call starts the check
     * thread and the pool.
     */
    private static final AtomicBoolean isCheckThreadRunning = new AtomicBoolean(false);


    /**
     * Kept so stopCheckStateThread can interrupt the running check thread.
     */
    private static CheckFormStateThread checkStateThread;


    /**
     * The form is the root of its component tree, so it is its own form context.
     */
    public FormContext getFormContext() {
        return this;
    }

    /**
     * The form itself has no enclosing component context.
     */
    public ComponentContext getContext() {
        return null;
    }

    /**
     * (project specific implementation by subclassing)
     *
     * @return the default request includes (styles, scripts)
     */
    public String getAllResourceIncludes(final HttpServletRequest request) {
        return ResourceFilter.getAllRequestIncludes(request);
    }

    public static FormContext getSubmittedFormContext() {
        return submittedFormContext.get();
    }

    public static void setSubmittedFormContext(final FormContext form) {
        submittedFormContext.set(form);
    }

    public static void removeSubmittedFormContext() {
        submittedFormContext.remove();
    }

    /**
     * Returns null both when no request is set on this thread and when only the empty marker is
     * stored.
     */
    private static FormContext getCurrentFormContext() {
        final Object obj = currentFormContext.get();
        if (obj instanceof FormContext) {
            return (FormContext) obj;
        } else {
            return null;
        }
    }

    /**
     * Writes only when the slot already holds something, which happens only after
     * setCurrentRequest on this thread. Without a request set, creating or looking up a form
     * leaves the thread without a current form.
     */
    private static void setCurrentFormContext(final FormContext formContext) {
        if (currentFormContext.get() != null) {
            currentFormContext.set(formContext);
        }
    }

    public static HttpServletRequest getCurrentRequest() {
        return currentRequest.get();
    }

    /**
     * The empty string acts as a marker that enables setCurrentFormContext. It also replaces any
     * form left over from an earlier request on this thread.
     */
    public static void setCurrentRequest(final HttpServletRequest request) {
        currentRequest.set(request);
        currentFormContext.set("");
    }

    /**
     * Clears both slots, so a pooled thread does not carry this request or its form into the next
     * one.
     */
    public static void removeCurrentRequest() {
        currentRequest.remove();
        currentFormContext.remove();
    }

    /**
     * Recording the submitter also marks a full submission; endSubmission and continueSubmission
     * can toggle that flag afterwards.
     */
    public void setSubmittedBy(final HierarchicName componentName) {
        this.submittedBy = componentName;
        this.fullSubmission = true;
    }

    public HierarchicName getSubmittedBy() {
        return submittedBy;
    }

    /**
     * Unlike setSubmittedBy, this leaves fullSubmission unchanged.
     */
    public void setCancelledBy(final HierarchicName componentName) {
        this.cancelledBy = componentName;
    }

    public HierarchicName getCancelledBy() {
        return cancelledBy;
    }

    public void endSubmission() {
        fullSubmission = false;
    }

    public void continueSubmission() {
        fullSubmission = true;
    }

    public boolean isFullSubmission() {
        return fullSubmission;
    }

    /**
     * A null submitter stands for submission by the global form settings, in which case
     * getSubmitComponent builds a dummy component.
     */
    private HierarchicName submittedBy = null;
    private HierarchicName cancelledBy = null;
    private boolean fullSubmission = false;

    private boolean readonly;
    /**
     * Three states: null defers to the definition, while true or false overrides it for this form
     * only.
     */
    private Boolean showResetButton = null;

    /**
     * Package-visible so that setParentFieldInfo can merge a parent form's parameters into this
     * one.
     */
    final RuntimeFormParameter runtimeParameter = new RuntimeFormParameter();

    public void setReadonly(final boolean readonly) {
        this.readonly = readonly;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public void showResetButton(final boolean show) {
        showResetButton = show;
    }

    /**
     * For example, after showResetButton(false) this returns false even if the definition enables
     * the reset button, and before any call it returns the definition's value.
     */
    public boolean showResetButton() {
        if (showResetButton == null) {
            return definition.showResetButton();
        } else {
            return showResetButton;
        }
    }

    /**
     * Returns weather the form must be closed, if it is submitted otherwise it
     * will remain in memory. If the form stays in memory it can be submitted
     * again.
     *
     * @return true if the form must be closed after submission
     */
    public boolean closeOnSubmit() {
        return definition.closeOnSubmit();
    }

    /**
     * Evaluates the submitter's target calculator against the data context of the submit
     * component. With a null submitter, that component is the global dummy. Returns null when no
     * calculator is configured, so the caller can fall back to the component's static value.
     */
    private String getDynamicSubmitTarget() {
        final Calculator targetCalculator = definition.getSubmitTargetCalculator(submittedBy);
        if (targetCalculator == null) {
            return null;
        }

        final SubmitComponent submitComponent = getSubmitComponent(submittedBy);
        return Strings.toString(targetCalculator.getValue(submitComponent.getContext().getDataContext()));
    }

    /**
     * Cancel counterpart of getDynamicSubmitTarget, following the same null and dummy rules for
     * the cancelling component.
     */
    private String getDynamicCancelTarget() {
        final Calculator targetCalculator = definition.getCancelTargetCalculator(cancelledBy);
        if (targetCalculator == null) {
            return null;
        }

        final CancelComponent cancelComponent = getCancelComponent(cancelledBy);
        return Strings.toString(targetCalculator.getValue(cancelComponent.getContext().getDataContext()));
    }

    private SubmitComponent createGlobalSubmitDummy() {
        // only for target and message (all other config from global form
        // settings)
        return initDummyComponent(new SubmitComponent(""));
    }

    private CancelComponent createGlobalCancelDummy() {
        // only for target (all other config from global form settings)
        return initDummyComponent(new CancelComponent(""));
    }

    /**
     * Gives the component a ComponentContext bound to this form, which the target and message
     * calculators read their data context from.
     */
    private <E extends EmptyComponent> E initDummyComponent(final E component) {
        final ComponentContext context = new ComponentContext(this, component);
        component.setComponentContext(context);
        return component;
    }

    /**
     * A null name yields a fresh dummy on every call. Otherwise the named component is cast, and a
     * ClassCastException follows if that name belongs to a component of another type.
     */
    public SubmitComponent getSubmitComponent(final HierarchicName submittedBy) {
        if (submittedBy == null) {
            return createGlobalSubmitDummy();
        } else {
            return (SubmitComponent) getComponent(submittedBy);
        }
    }

    public CancelComponent getCancelComponent(final HierarchicName cancelledBy) {
        if (cancelledBy == null) {
            return createGlobalCancelDummy();
        } else {
            return (CancelComponent) getComponent(cancelledBy);
        }
    }

    /**
     * Returns null when the definition has no confirm-message calculator for this submitter;
     * otherwise the calculator's value is converted to a string in the submit component's data
     * context.
     */
    public String getConfirmMessage(final HierarchicName submittedBy) {
        final Calculator calculator = definition.getConfirmMessageCalculator(submittedBy);
        if (calculator == null) {
            return null;
        }

        final SubmitComponent submitComponent = getSubmitComponent(submittedBy);
        final String confirmMessage;
        confirmMessage = Strings.toString(calculator.getValue(submitComponent.getContext().getDataContext()));
        return confirmMessage;
    }


    /**
     * Always non-null and already completed by the time the constructor finishes.
     */
    private final FormDefinition definition;

    /**
     * Starts as the JVM default; the request-based factories replace it with a locale taken from
     * the browser.
     */
    private Locale locale = Locale.getDefault();

    /**
     * Creates a FormContext
     *
     * @param definition the FormDefinition to instantiate
     */
    private FormContext(final FormDefinition definition) {
        super();

        // Checked before completeDefinition, which would otherwise be called on null.
        if (definition == null) {
            throw new NullPointerException("no form definition specified");
        }
        // A DefinitionException is logged and then rethrown unchecked, so the factory methods need
        // not declare it; the form is never registered in that case.
        try {
            definition.completeDefinition();
        } catch (final DefinitionException definitionException) {
            logger.error(definitionException.getMessage(), definitionException);
            throw new RuntimeException(definitionException.getMessage(), definitionException);
        }

        this.definition = definition;

        // form id
        synchronized (id2context) {
            // Choosing an id and registering it inside one lock keeps two concurrent constructors
            // from taking the same id.
            long uniqueId;
            Long tmpId;
            do {
                uniqueId = contextIdGenerator.nextLong();
                // Folds negative values into the non-negative range: -1 becomes 0, and
                // Long.MIN_VALUE plus one is -Long.MAX_VALUE, whose absolute value is
                // Long.MAX_VALUE, so Math.abs never sees a value it cannot negate.
                if (uniqueId < 0) {
                    uniqueId = Math.abs(uniqueId + 1);
                }
                tmpId = new Long(uniqueId);
            } while (id2context.containsKey(tmpId) || removedIds.contains(tmpId));// do not use duplicated IDs

            id = uniqueId;
            // Starting the clock at creation means the lost timeout counts from the moment the
            // form exists, even before any lookup.
            lastReqestTime = System.currentTimeMillis();
            id2context.put(uniqueId, this);
        }

        // The new form becomes current only when a request marker is set on this thread.
        setCurrentFormContext(this);
    }

    public static FormContext createFormContext(final FormDefinition definition) {
        return new FormContext(definition);
    }

    /**
     * The session callback closes the form when the session ends. It is kept in a field so that
     * remove can unregister it.
     */
    public static FormContext createFormContext(final HttpSession session, final FormDefinition definition) {
        final FormContext form = createFormContext(definition);
        form.observerCallback = new SessionObserver.Callback() {
            public void sessionDestroyed() {
                form.close();
            }
        };
        SessionObserver.addCallback(session, form.observerCallback);
        return form;
    }

    public static FormContext createFormContext(final HttpServletRequest request, final FormDefinition definition) {
        return createFormContext(request, definition, getLocaleFromRequest(request));
    }

    /**
     * Steps in order: a session-bound form, then the locale, then resource includes (which also
     * record referer and request URL), and finally the context path as a runtime parameter.
     */
    public static FormContext createFormContext(final HttpServletRequest request, final FormDefinition definition, final Locale locale) {
        final FormContext form = createFormContext(request.getSession(), definition);
        form.setLocale(locale);
        form.registerResourceIncludes(request);
        form.setRuntimeParameter(RUNTIME_PARAM_CONTEXT_PATH, request.getContextPath());

        return form;
    }

    /**
     * Records the referer and request URL before handing this form to ResourceHandler for the
     * request's includes.
     */
    public void registerResourceIncludes(final HttpServletRequest request) {
        referer = RequestHelper.getReferer(request);
        requestURL = RequestHelper.getRequestURL(request);
        ResourceHandler.addResourceIncludes(request, this);
    }

    private String referer;
    private String requestURL;

    public String getReferer() {
        return referer;
    }

    public void setReferer(final String referer) {
        this.referer = referer;
    }

    public String getRequestURL() {
        return requestURL;
    }


    /**
     * Return FormContext with given id.
     *
     * @param contextId id of FormContext
     * @return the FormContext
     * @throws UserException.UnknownFormException if the FormContext isn't found
     */
    public static FormContext getFormContext(long contextId) {
        // Only the map read happens under the lock. Ids of removed forms are no longer in the map,
        // so they also raise UnknownFormException. The lookup refreshes the last-request time, and
        // a lost form is reported regained on the calling thread.
        FormContext context;
        synchronized (id2context) {
            context = id2context.get(contextId);
        }
        if (context == null) {
            throw new UserException.UnknownFormException(contextId);
        }
        context.lastReqestTime = System.currentTimeMillis();
        if (context.formLost && context.hasStateListener()) {
            context.formLost = false;
            context.stateListener.formRegained(context);
        }

        setCurrentFormContext(context);
        return context;
    }

    /**
     * Returns -1 when no listener is set or the form is already lost; otherwise it returns the
     * remaining milliseconds. For example, lastReqestTime 1000, lostTimeout 65000 and now 50000
     * give 16000, while now 70000 gives -4000, which marks the form lost and queues formLost on
     * the pool.
     */
    private long checkFormState() {
        if (stateListener == null || formLost) {
            return -1;
        }
        long remainingMillis = lastReqestTime + lostTimeout - System.currentTimeMillis();
        if (remainingMillis <= 0) {
            formLost = true;
            try {
                formLostExecutors.execute(new Runnable() {
                    public void run() {
                        stateListener.formLost(FormContext.this);
                    }
                });
            } catch (Throwable t) {
                // A failure to dispatch, such as a rejected task after the pool is shut down, is
                // only logged, and the form stays marked lost.
                logger.error("Error in FormStateListener for form " + getFormId(), t);
            }
        }
        return remainingMillis;
    }

    /**
     * Closes and removes the FormContext.
     */
    public void close() {
        // The order means a listener receives formRemoved and then formClosed, and only afterwards
        // are components cleaned up and destroy callbacks run.
        remove();
        if (stateListener != null) {
            stateListener.formClosed(this);
        }
        destroy();
    }

    /**
     * Removes the form but does not close it.
     *
     * @see #close()
     */
    public void remove() {
        // The id moves from the registry to removedIds, so it is never reused and restore can
        // bring the form back; the session callback is dropped so session end no longer closes
        // this form.
        final Long formId = getFormId();
        synchronized (id2context) {
            id2context.remove(formId);
            removedIds.add(formId);
        }
        if (observerCallback != null) {
            SessionObserver.removeCallback(observerCallback);
        }
        if (stateListener != null) {
            stateListener.formRemoved(this);
        }
    }

    /**
     * Comes to run, when the form is closed.
     */
    private void destroy() {

        // first destroy the fields, because they maybe hold their data, which
        // will be destroyed
        final Set<FormComponent> allComponents = getChildComponents(true);
        // actually remove all composites
        for (final FormComponent component : allComponents) {
            try {
                component.cleanUp();
            } catch (final Throwable t) {
                // be gentle
                logger.warn(t.getMessage());
            }
        }

        CleanupCallback.Helper.executeCallbacks(destroyCallbacks);
    }

    private List<CleanupCallback> destroyCallbacks = null;

    /**
     * Register a {@link CleanupCallback} to be called when the form is
     * destroyed
     *
     * @param callback the callback instance
     */
    public void addDestroyCallback(final CleanupCallback callback) {
        getDestroyCallbacks().add(callback);
    }

    /**
     * Created on first registration with initial capacity 2, so forms without callbacks keep
     * destroyCallbacks null.
     */
    private List<CleanupCallback> getDestroyCallbacks() {
        if (destroyCallbacks == null) {
            destroyCallbacks = new UniqueArrayList<CleanupCallback>(2);
        }
        return destroyCallbacks;
    }

    /**
     * Reactivates a removed FormContext.
     */
    public void restore() {
        // Has an effect only when the id is in removedIds, so calling it on an active or unknown
        // form does nothing. The request time is reset before re-registering, so the check thread
        // measures the timeout from the restore.
        final Long formId = getFormId();
        synchronized (id2context) {
            if (removedIds.remove(formId)) {
                lastReqestTime = System.currentTimeMillis();
                // put to actice map
                id2context.put(formId, this);
                if (stateListener != null) {
                    stateListener.formRestored(this);
                }
            }
        }
    }

    public long getFormId() {
        return id;
    }


    /**
     * (not used, use {@link DataConnector}s instead)
     *
     * @param formName (colon separated) hierarchic name
     */
    public void setFormName(final String formName) {
    }


    /**
     * see the super implementation
     */
    public final FormComponent getComponent(final HierarchicName instanceName) {
        return getComponent(instanceName, false, false);
    }

    public void setLocale(final Locale locale) {
        this.locale = locale;
    }

    public void setLocale(final HttpServletRequest request) {
        setLocale(getLocaleFromRequest(request));
    }

    /**
     * Takes the first locale the browser accepts and falls back to the engine's configured default
     * locale.
     */
    private static Locale getLocaleFromRequest(final HttpServletRequest request) {
        return LocaleHelper.getFirstAcceptedBrowserLocale(
                request, EngineProperties.getInstance().getDefaultLocale()
        );
    }

    public Locale getLocale() {
        return locale;
    }

    public FormDefinition getDefinition() {
        return definition;
    }

    public DefinitionContainer getDefinitionContainer() {
        return getDefinition();
    }

    /**
     * Returns the serverside component definition with given name. The returned ComponentDefinition maybe contains
     * dependencies to other component definitions or childcomponent definitions.
     *
     * @param definitionName the name of the ComponentDefinition to resolve
     * @return the component definition or null if not exists
     */
    ComponentDefinition getComponentDefinition(final HierarchicName definitionName) {
        if (definition == null) {
            return null;
        }
        return definition.getComponentDefinition(definitionName);
    }

    /**
     * Validates all FormComponents.
     *
     * @throws ValidatorException if there are validation errros
     */
    public void validateAll() throws ValidatorException {
        // Stops at the first validation error and throws it.
        if (definition == null) {
            return;
        }
        validateAll(true);
    }

    /**
     * Validates all FormComponents
     *
     * @return an empty list if there are no errors
     */
    public List<ValidatorException> validateAllComponents() {
        // Collects errors from all components instead of throwing. If a ValidatorException still
        // escapes, it is logged and returned as a one-element list.
        if (definition == null) {
            return new ArrayList<ValidatorException>();
        }
        try {
            return validateAll(false);
        } catch (final ValidatorException ve) {
            logger.error(ve.getMessage(), ve);
            final List<ValidatorException> result = new ArrayList<ValidatorException>(1);
            result.add(ve);

            return result;
        }
    }

    /**
     * Passes the stop flag and the result list on to ValidatorFactory together with the definition
     * iterator and the name-to-component map, then returns that list.
     */
    private List<ValidatorException> validateAll(final boolean stopAtError) throws ValidatorException {
        final List<ValidatorException> allExceptions = new ArrayList<ValidatorException>();

        final Iterator<ComponentDefinition> definitions = definition.componentIterator();
        ValidatorFactory.validateAllComponents(definitions, name2component, stopAtError, allExceptions);
        return allExceptions;
    }

    /**
     * Holds the FieldInfo of the parent field when this form runs as a dialog of another form; see
     * setParentFieldInfo.
     */
    public static final String RUNTIME_PARAM_PARENT_FIELD = "fe:dialog.parentFieldInfo";
    /**
     * Filled from the request's context path by the request-based factory methods.
     */
    public static final String RUNTIME_PARAM_CONTEXT_PATH = "fe:html.context.path";

    public void setRuntimeParameter(final String key, final Object value) {
        runtimeParameter.setParameter(key, value);
    }

    public Object getRuntimeParameter(final String key) {
        return runtimeParameter.getParameter(key);
    }

    /**
     * Returns a runtime parameter from the current {@code FormContext}
     * (@see {@link FormContext#getCurrentFormContext())}
     *
     * @param key name of the runtime parameter
     * @return the value of the runtime parameter
     */
    public static Object getCurrentRuntimeParameter(final String key) {
        // Returns null when no form is current on this thread, so callers outside a request get
        // null rather than an exception.
        final FormContext currentFormContext = getCurrentFormContext();
        if (currentFormContext == null) {
            return null;
        }

        return currentFormContext.getRuntimeParameter(key);
    }

    private NameMapping mapping = null;

    public void setMapping(final NameMapping mapping) {
        this.mapping = mapping;
    }

    /**
     * A mapping set on this form takes precedence over the definition's connector mapping.
     */
    private NameMapping getMapping() {
        if (mapping != null) {
            return mapping;
        }
        return definition.getConnectorMapping();
    }

    /**
     * registers a state listener to be informed of when the form will be removed
     * (scope of an enclosing session ends)
     *
     * @param listener a {@link FormStateListener} instance
     */
    public void setStateListener(final FormStateListener listener) {
        // The first call anywhere in the JVM starts the check thread and the callback pool; later
        // calls skip this step.
        if (!isCheckThreadRunning.getAndSet(true)) {
            checkStateThread = CheckFormStateThread.startCheckThread();  // must always exists!!!!!!!
        }

        stateListener = listener;
        if (listener instanceof ConfigurableFormStateListener) {
            // The configured timeout is in seconds; 30 becomes 30000 ms. A value of zero or less
            // keeps the current timeout, 65000 ms by default.
            final long timeOut = ((ConfigurableFormStateListener) listener).getLostTimeOut();
            if (timeOut > 0) {
                lostTimeout = timeOut * 1000;
            }
        }
    }

    public static void stopCheckStateThread() {
        // Interrupts the check thread and shuts down the callback pool, clearing both static
        // references.
        if (isCheckThreadRunning.get() && checkStateThread != null) {
            checkStateThread.interrupt();
            checkStateThread = null;
            if (formLostExecutors != null) {
                formLostExecutors.shutdown();
                formLostExecutors = null;
            }
        }
    }

    public boolean hasStateListener() {
        return stateListener != null;
    }

    public boolean keepSessionOnPing() {
        // False for any listener that is not a ConfigurableFormStateListener, including a null
        // listener.
        return stateListener instanceof ConfigurableFormStateListener &&
                ((ConfigurableFormStateListener) stateListener).keepSessionOnPing();
    }

    private static class CheckFormStateThread extends Thread {

        /**
         * Made a daemon so it does not keep the JVM alive on its own.
         */
        private CheckFormStateThread() {
            super();
            if (!this.isDaemon()) {
                this.setDaemon(true);
            }
        }

        @Override
        public void run() {
            // The first wait is always a full minute; after that the interval comes from
            // checkAllForms.
            long waitTime = 60000L;
            while (!this.isInterrupted()) {
                // wait needs this monitor. Nothing in this class calls notify, so the wait works
                // as an interruptible sleep.
                synchronized (this) {
                    try {
                        if (logger.isDebugEnabled()) {
                            logger.debug("waiting for " + waitTime + " ms");
                        }
                        wait(waitTime);
                        // For example, forms with 12000 and 40000 ms left make the next wait 12000
                        // ms; with no form waiting, it stays at 60000.
                        waitTime = checkAllForms();
                    } catch (final InterruptedException e) {
                        break;
                    }
                }
            }
            logger.info("CheckFormStateThread interrupted");
        }

        private long checkAllForms() {
            List<FormContext> contextList;
            synchronized (FormContext.id2context) {
                // ConcurrentModificationExceptions
                contextList = new ArrayList<FormContext>(id2context.values());
            }
            // Caps the next wait at one minute; results of zero or less (lost or just expired) and
            // -1 (no listener) are ignored.
            long minRemain = 60000L;
            long remainingTime;
            for (final FormContext context : contextList) {
                remainingTime = context.checkFormState();
                if ((remainingTime > 0) && (remainingTime < minRemain)) {
                    minRemain = remainingTime;
                }
            }
            return minRemain;
        }


        private static CheckFormStateThread startCheckThread() {
            // Only logged; a new pool still replaces the existing reference.
            if (formLostExecutors != null) {
                logger.error("CheckFormStateThread already started.");
            }
            formLostExecutors = Executors.newFixedThreadPool(3, new ConfigurableThreadFactory(true));

            final CheckFormStateThread checkStateThread = new CheckFormStateThread();
            checkStateThread.start();

            // The hook checks for null because stopCheckStateThread may already have shut down and
            // cleared the pool.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    if (formLostExecutors != null) {
                        formLostExecutors.shutdown();
                    }
                }
            });

            return checkStateThread;
        }
    }

    /**
     * an observer to close this form when the session is destroyed
     */
    private SessionObserver.Callback observerCallback = null;

    @SuppressWarnings("SuspiciousMethodCalls")
    public static int getInstanceCount() {
        // Counts only registered forms; removed ones are not included.
        return id2context.size();
    }

    public void removePersistentFieldValues(final ComponentContext componentContext) {
        // Drops the stored values for every renderer of this component.
        getOrCreateMultiFieldMap().removeAllByFirst(componentContext.getComponentId());
    }

    public void removePersistentFieldValue(
            final ComponentContext componentContext,
            final Integer rendererId
    ) {
        getOrCreateMultiFieldMap().remove(componentContext.getComponentId(), rendererId);
    }

    /**
     * Stores a value under this component's id and the renderer id, replacing what
     * getPersistentFieldValue returns for that pair.
     */
    public void PersistentFieldValue(
            final ComponentContext componentContext,
            final int rendererId,
            final Object multiFieldValue
    ) {
        getOrCreateMultiFieldMap().put(
                componentContext.getComponentId(), rendererId, multiFieldValue
        );
    }

    public Object getPersistentFieldValue(
            final ComponentContext componentContext,
            final Integer rendererId
    ) {
        return getOrCreateMultiFieldMap().get(componentContext.getComponentId(), rendererId);
    }

    /**
     * Even the read and remove methods create the map on first use.
     */
    private TwoKeyMap<String, Integer, Object> getOrCreateMultiFieldMap() {
        if (persistentMultiFieldValues == null) {
            persistentMultiFieldValues = new TwoKeyMap<String, Integer, Object>();
        }
        return persistentMultiFieldValues;
    }

    /**
     * Fallback used by getConnector when no submission-specific connector exists.
     */
    private SubmissionConnector defaultConnector = null;
    /**
     * Keyed by the submitting component's name; a null key stands for submission through the
     * global form settings.
     */
    private Map<HierarchicName, SubmissionConnector> submission2Connector =
            new HashMap<HierarchicName, SubmissionConnector>(2);

    private FormStateListener stateListener = null;

    /**
     * Result of the last submitValues that returned normally. submit does not reset it, so after a
     * failed submission it still holds the earlier result.
     */
    private Object submittedData = null;

    private boolean submitAllowed = false;

    /**
     * Reset to null at the start of each submit; a non-null value marks a failed save.
     */
    private String connectorError = null;

    /**
     * Read values from DataConnector and save them to the form component fields
     * (data model).
     *
     * @param connector container to read the data from
     */
    public void loadFromConnector(final ReadConnector connector) {
        // Loads without a name mapping and without registering the connector, so the connector
        // plays no part in submission.
        loadValues(connector, definition, null, false);
    }

    /**
     * Register the DataConnector as default connector and load its data into
     * the form.
     *
     * @param connector container to read the data from
     */
    public void setConnector(final DataConnector connector) {
        // Registers even a null connector, which clears the default. Values are loaded only when
        // the definition allows reading, and they use the effective mapping.
        registerDefaultConnector(connector);
        if ((connector != null) && definition.readDataFromConnector()) {
            loadValues(connector, definition, getMapping(), true);
        }
    }


    private void registerDefaultConnector(final SubmissionConnector connector) {
        defaultConnector = connector;
        // A connector that is also a FormStateListener becomes the state listener only if none is
        // set yet, and a ReflectionConnector only when it reports that it has one.
        if (connector instanceof FormStateListener && !hasStateListener()) {
            if (!(connector instanceof ReflectionConnector) ||
                    ((ReflectionConnector) connector).hasFormStateListener()) {
                setStateListener((FormStateListener) connector);
            }
        }
    }

    /**
     * Create DataConnector by configuration. Load data. Save data to form.
     * Remove connector when form finished. (using mapping from form settings)
     *
     * @param data data for a connector to save or read data (data object, id, conId)
     * @deprecated use {@link #setConnectorData(Object)} instead!
     */
    @Deprecated
    public void setConnector(final Object data) {
        // A DataConnector is registered and loaded; any other SubmissionConnector is rejected; all
        // other values are passed to setConnectorData as data for the configured default
        // connector.
        if (data instanceof DataConnector) {
            setConnector((DataConnector) data);
        } else if (data instanceof SubmissionConnector) {
            final SubmissionConnector connector = (SubmissionConnector) data;
            if (connector instanceof DataConnector) {
                setConnector((DataConnector) connector);
            } else {
                throw new ConfigurationException(
                        "Configured default connector for form initialization " +
                                "must be an instance of DataConnector (" + connector + ")!"
                );
            }
        } else {
            setConnectorData(data);
        }
    }

    /**
     * Create DataConnector by configuration. Load data. Save data to form.
     * Remove connector when form finished. (using mapping from form settings)
     *
     * @param data data for a connector to save or read data (data object, id, conId)
     * @return the created DataConnector
     */
    @SuppressWarnings("unchecked")
    public DataConnector setConnectorData(final Object data) {
        // The definition builds the default connector from the data. A missing connector, or one
        // that cannot read, raises ConfigurationException before anything is registered.
        final SubmissionConnector connector = definition.createDefaultConnector(data);
        if (connector == null) {
            throw new ConfigurationException("There is no default DataConnector configured!");
        }
        else if (!(connector instanceof DataConnector)) {
            throw new ConfigurationException(
                    "Configured default connector for form initialization " +
                            "must be an instance of DataConnector (" + connector + ")!"
            );
        }

        setConnector((DataConnector) connector);
        return (DataConnector) connector;
    }

    public SubmissionConnector setConnectorData(
            final HierarchicName submission,
            final Object data
            ) {
        // Unlike the default variant, the result is stored without a type or null check.
        final SubmissionConnector connector = definition.createSubmissionConnector(submission, data);
        setConnector(submission, connector);
        return connector;
    }

    public void setConnector(
            final HierarchicName submission,
            final SubmissionConnector connector
    ) {
        submission2Connector.put(submission, connector);
    }

    /**
     * Resolution order: a connector set for this submitter, then one configured for it (created
     * once and cached), then the default connector, which is created from the default
     * configuration if none is registered. That lazy default also passes through
     * registerDefaultConnector and may become the state listener.
     */
    private SubmissionConnector getConnector(final HierarchicName submittedBy) {
        SubmissionConnector connector = submission2Connector.get(submittedBy);
        if (connector != null) {
            return connector;
        }
        
        if (definition.getSubmissionConnectorConfig(submittedBy) != null) {
            connector = definition.createSubmissionConnector(submittedBy);
            submission2Connector.put(submittedBy, connector);
        }
        if (connector != null) {
            return connector;
        }
        
        if (defaultConnector == null && definition.getDefaultConnectorConfig() != null) {
            registerDefaultConnector(definition.createDefaultConnector(null));
        }
        
        return defaultConnector;
    }

    /**
     * There are all fields for this form created and all default values are set.
     * If no connector is set, the data objects for this field must be set manually.
     */
    public void initComponentData() {
        // Components must exist before their default values can be loaded into them.
        createComponents(definition);
        loadDefaultValues(definition);
    }

    /**
     * Store the values in all data fields to connector and close or remove
     * the form.
     */
    @SuppressWarnings("unchecked")
    public void submit() {
        connectorError = null;

        final HierarchicName submittedBy = getSubmittedBy();
        // When the definition does not write to a connector for this submitter, submit does
        // nothing at all, and the form stays registered.
        if (definition.writeDataToConnector(submittedBy)) {
            try {
                SubmissionConnector connector = getConnector(submittedBy);
                if (connector != null) {
                    final ConnectorConfiguration cConfig = definition.getConnectorConfig(submittedBy);
                    // startSubmission comes before the values are transferred with the connector
                    // configuration and mapping.
                    connector.startSubmission();
                    setSubmitValues(connector, cConfig, getMapping());
                    try {
                        // Named submissions receive the submitter's name; a global submission with
                        // a null submitter takes the plain path.
                        if (connector instanceof NamedSubmission && submittedBy != null) {
                            submittedData = ((NamedSubmission)connector).submitValues(submittedBy);
                        } else {
                            submittedData = connector.submitValues();
                        }
                    }
                    catch (final de.obvetec.i18n.InternationalizedRuntimeException saveExc) {
                        // Internationalized failures are localized to the form's locale and are
                        // not logged.
                        connectorError = MSG_SAVE_ERROR.toString(getLocale()) + ":\n" + saveExc.getMessage(getLocale());
                    }
                    catch (final RuntimeException saveExc) {
                        // Any other save failure is logged with its stack trace, and its
                        // unlocalized message is kept.
                        connectorError = MSG_SAVE_ERROR.toString() + ":\n" + saveExc.getMessage();
                        logger.error(saveExc.getMessage(), saveExc);
                    }
                }
            } catch (final RuntimeException re) {
                // This catches failures while resolving the connector or transferring values. The
                // class name is used when the message is null, so connectorError is never null
                // after a failure.
                connectorError = re.getMessage();
                if (connectorError == null) {
                    connectorError = re.getClass().getName();
                }
                if (logger.isDebugEnabled()) {
                    logger.debug(re.getMessage(), re);
                }
            }

            // The form stays registered when the definition's target carries the form id, or when
            // a save error occurred under the KEEP_PAGE policy. Otherwise closeOnSubmit chooses
            // between close, which cleans up, and remove, which can be restored.
            if (!definition.isTargetWithFormId() && !stayAfterConnectorError()) {
                if (closeOnSubmit()) {
                    close();
                } else {
                    remove();
                }
            }
        }
    }

    /**
     * Returns the target after submitting the form by the SubmitComponent.
     *
     * @return the submit target or <code>null</code> if there is no target set
     * on the SubmitComponent
     */
    public String getTargetAfterSubmit() {
        final HierarchicName submittedBy = getSubmittedBy();
        // A computed target wins. Without one, a named submitter's static value is used, and a
        // global submission without a calculator yields null.
        final String target = getDynamicSubmitTarget();
        if (target != null) {
            return target;
        } else if (submittedBy != null) {
            final SubmitComponent submitComponent = (SubmitComponent) getComponent(submittedBy);
            return submitComponent.getValue();
        }

        return null;
    }
    
    /**
     * Returns the target after cancel this form by the CancelComponent.
     *
     * @return the cancel target or <code>null</code> if there is no target set
     * on the CancelComponent
     */
    public String getTargetAfterCancelling() {
        final HierarchicName cancelledBy = getCancelledBy();
        // Same precedence as getTargetAfterSubmit, applied to the cancelling component.
        final String target = getDynamicCancelTarget();
        if (target != null) {
            return target;
        } else if ( cancelledBy != null) {
            final CancelComponent cancelComponent = (CancelComponent) getComponent(cancelledBy);
            return cancelComponent.getValue();
        }
        return null;
    }

    public Object getSubmittedConnectorData() {
        return submittedData;
    }
    
    /**
     * The form has no validation errors and no DataConnector. All the values are
     * valid and can be accessed with the HasValue interface.
     *
     * @return true if form verification was successful
     * @see de.obvetec.forms.input.HasValue
     */
    public boolean isValidSubmission() {
        // Returns only the flag set through setSubmitAllowed; nothing else in this class sets it.
        return submitAllowed;
    }

    public void setSubmitAllowed(final boolean submitAllowed) {
        this.submitAllowed = submitAllowed;
    }

    public String getConnectorError() {
        return connectorError;
    }

    public boolean stayAfterConnectorError() {
        // True only when the last submit failed and the definition's save-error policy is
        // KEEP_PAGE.
        return (connectorError != null)
                && (definition.getOnSaveError() == ConnectorConfiguration.OnSaveError.KEEP_PAGE);
    }


    /**
     * crete the components
     */
    @Override
    protected final void initComponents() {
        // Walks the top-level definitions and requests each component by its local name. The call
        // is made only for its effect, and the returned component is discarded.
        final Iterator<ComponentDefinition> definitions = getDefinitionContainer().componentIterator();
        while (definitions.hasNext()) {
            final ComponentDefinition cDef = definitions.next();

            getComponent(cDef.getLocalName());
        }
    }

    public FieldInfo getParentFieldInfo() {
        // The cast fails if something other than a FieldInfo was stored under this key.
        return (FieldInfo) getRuntimeParameter(RUNTIME_PARAM_PARENT_FIELD);
    }

    public void setParentFieldInfo(final FieldInfo parentFieldInfo) {
        // The parent's runtime parameters are merged first and the field info is set afterwards,
        // so this form's parent-field entry ends up as the value under that key. A null argument
        // throws NullPointerException.
        final FormContext parentFormContext = parentFieldInfo.getFormContext();
        runtimeParameter.add(parentFormContext.runtimeParameter);
        setRuntimeParameter(RUNTIME_PARAM_PARENT_FIELD, parentFieldInfo);
    }

    public String getComponentIdBase() {
        // For example, a form with id 42 yields "fe:42".
        return "fe:" + getFormId();
    }
}
