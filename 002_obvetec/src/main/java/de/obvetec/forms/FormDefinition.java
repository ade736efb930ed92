/*
 * Holds the form-wide settings of one form and builds its component tree. Component and layout
 * definitions are added by name, and form-wide flags not set explicitly are filled in lazily from
 * EngineProperties and then cached. Submit, cancel, confirm-message and submit-to-parent
 * calculators and connector configurations are looked up per submission name, with a shared
 * fallback entry. completeDefinition walks the finished tree once and, for every "depends on" list
 * of a component, records the reverse "affects" link on the component it depends on. It is guarded
 * so that concurrent callers wait for a single run instead of repeating it.
 */
package de.obvetec.forms;

import de.obvetec.forms.calculator.Calculator;
import de.obvetec.forms.connector.ConnectorConfiguration;
import de.obvetec.forms.connector.NameMapping;
import de.obvetec.forms.connector.SubmissionConnector;
import de.obvetec.forms.i18n.I18nText;
import de.obvetec.forms.render.ComponentRenderer;
import de.obvetec.forms.render.LayoutRenderer;
import de.obvetec.forms.render.RenderType;
import de.obvetec.forms.render.html.HtmlComponentRenderer;
import de.obvetec.forms.render.html.HtmlLayoutRenderer;
import de.obvetec.forms.type.InfoType;
import de.obvetec.forms.validator.DefinitionContext;
import de.obvetec.forms.validator.ReferredComponentValidator;
import de.obvetec.i18n.I18n;
import de.obvetec.i18n.Message;
import de.obvetec.util.IntSet;
import de.obvetec.util.ListMap;
import de.obvetec.util.Strings;
import de.obvetec.util.UniqueArrayList;
import de.obvetec.util.naming.HierarchicName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * Representation of a definition of a form. Properties of the engine provide default settings.
 */
public class FormDefinition extends DefinitionContainerBase implements DefinitionContainer, de.obvetec.forms.type.I18nProvider {
  private static final Logger logger = Logger.getLogger(FormDefinition.class);

  /**
   * Compared case-insensitively in doSubmitOnEnter; a submitOnEnter of "none" or "NONE" turns
   * submit-on-enter off.
   */
  public static final String NO_SUBMIT_ON_ENTER = "none";

  /**
   * Null means "not set for this form". The matching has... getter copies the EngineProperties
   * default into the field on first read, so later engine changes no longer affect this form.
   */
  private Boolean dynamicValidation = null;
  private Boolean dynamicHidden = null;
  private Boolean dynamicReadonly = null;
  private Boolean dynamicRenderer = null;

  private boolean closeOnSubmit = true;

  private InfoType infoType = null;
  private String startFocus = null;
  /**
   * Cache of the component resolved from startFocus by getStartFocus. It stays null while no
   * component has been found.
   */
  private HierarchicName startFocusComponent = null;

  private AdviceType adviceType = null;
  private boolean showResetButton = false;

  /**
   * Volatile so the unsynchronized early-return check in completeDefinition sees a value written
   * inside the synchronized block by another thread.
   */
  private volatile boolean definitionCompleted = false;
  /**
   * Serves both as the "a completion is in progress" flag and as the monitor that waiting callers
   * block on.
   */
  private final AtomicBoolean completionRunning = new AtomicBoolean(false);

  public FormDefinition() {
    super();
  }

  /**
   * i18nBundle is still null at this point, so setI18nBundle always accepts the bundle passed
   * here.
   */
  public FormDefinition(I18n i18n) {
    super();
    setI18nBundle(i18n);
  }

  @Override
  public FormDefinition getFormDefinition() {
    return this;
  }

  /**
   * Reads the engine default only while no value is set. Example: with no setter call and an
   * engine default of true, the first call stores TRUE and every later call returns it.
   */
  public boolean hasDynamicValidation() {
    if (dynamicValidation == null)
      dynamicValidation = EngineProperties.getInstance().hasDynamicValidation();
    return dynamicValidation.booleanValue();
  }

  public boolean hasDynamicHidden() {
    if (dynamicHidden == null)
      dynamicHidden = EngineProperties.getInstance().hasDynamicHidden();
    return dynamicHidden.booleanValue();
  }

  public boolean hasDynamicReadonly() {
    if (dynamicReadonly == null)
      dynamicReadonly = EngineProperties.getInstance().hasDynamicReadonly();
    return dynamicReadonly.booleanValue();
  }

  public boolean hasDynamicRenderer() {
    if (dynamicRenderer == null)
      dynamicRenderer = EngineProperties.getInstance().hasDynamicRenderer();
    return dynamicRenderer.booleanValue();
  }

  /**
   * Passing null clears the form setting, so the next hasDynamicValidation call takes the engine
   * default again.
   */
  public void setDynamicValidation(Boolean dynamicValidation) {
    this.dynamicValidation = dynamicValidation;
  }

  public void setDynamicHidden(Boolean dynamicHidden) {
    this.dynamicHidden = dynamicHidden;
  }

  public void setDynamicReadonly(Boolean dynamicReadonly) {
    this.dynamicReadonly = dynamicReadonly;
  }

  public void setInfoType(String infoType) {
    this.infoType = InfoType.getInfoType(infoType);
  }

  /**
   * The name is upper-cased before lookup, so "icon" selects ICON. A name with no matching
   * constant makes valueOf throw IllegalArgumentException; null leaves the type unset, so the
   * engine default applies.
   */
  public void setAdviceType(String adviceType) {
    this.adviceType = AdviceType.getInstance(adviceType);
  }
  public void setAdviceType(AdviceType adviceType) {
    this.adviceType = adviceType;
  }

  public void setAdviceMode(AdviceMode adviceMode) {
    this.adviceMode = adviceMode;
  }

  /**
   * Lazily takes the engine default info type when none was set, caching it in the field.
   */
  public InfoType getInfoType() {
    if (infoType == null)
      infoType = EngineProperties.getInstance().getDefaultInfoType();
    return infoType;
  }

  /**
   * Converts the engine's default advice type name and stores it. If the engine default is null,
   * the field stays null, so the engine is asked again on every call.
   */
  public AdviceType getAdviceType() {
    if (adviceType == null)
      setAdviceType(AdviceType.getInstance(EngineProperties.getInstance().getDefaultAdviceType()));
    return adviceType;
  }
  public AdviceMode getAdviceMode() {
    if (adviceMode == null)
      setAdviceMode(AdviceMode.getInstance(EngineProperties.getInstance().getDefaultAdviceMode()));
    return adviceMode;
  }

  public void setStartFocus(String startFocus) {
    this.startFocus = startFocus;
  }

  /**
   * Returns the raw configured value, which may be a keyword such as "_first", unlike
   * getStartFocus, which resolves it.
   */
  public String getFocusComponentName() {
    return startFocus;
  }

  /**
   * Returns null when no start focus was configured. A failed resolution is not cached, so each
   * later call searches again and logs the warning again.
   */
  public HierarchicName getStartFocus() {
    if (startFocusComponent == null) {
      if (startFocus == null)
        return null;
      startFocusComponent = findStartComponent();
    }
    return startFocusComponent;
  }

  /**
   * "_first" and "_last" (in any case) pick the first or last top-level component. Any other value
   * is made absolute, so "address/street" becomes "/address/street". The chosen component is then
   * descended into as described below.
   */
  private HierarchicName findStartComponent() {
    ComponentDefinition cDef = null;
    if ("_first".equalsIgnoreCase(startFocus)) {
      if (definitionSize() > 0) {
        cDef = getComponentDefinition(0);
      }
    } else if ("_last".equalsIgnoreCase(startFocus)) {
      int currentSize = definitionSize();
      if (currentSize > 0) {
        cDef = getComponentDefinition(currentSize-1);
      }
    } else {
      String componentName = Strings.assurePrefix("/", startFocus);
      cDef = getComponentDefinition(new HierarchicName(componentName));
    }
    // Groups are replaced by their first child until a non-group is reached, so focusing a group
    // focuses its first field. A repeat yields null without a warning, and any other container is
    // focused itself.
    while (cDef instanceof DefinitionContainer) {
      if (cDef instanceof RepeatDefinition)
        return null;
      if (! (cDef instanceof GroupDefinition))
        break;
      cDef = ((GroupDefinition)cDef).getFirstComponentDefinition();
    }
    if (cDef != null) {
      return cDef.getName();
    }
    // Also reached when a group has no first child, because the loop then leaves cDef null.
    logger.warn("found no component to focus with name " + startFocus);
    return null;
  }

  /**
   * Returns the stored list itself, so changes by the caller change this form's CSS list.
   */
  public List<String> getFormCss() {
    return formCSS;
  }

  /**
   * Filled by registerRenderer with the extra stylesheets of HTML component and layout renderers.
   */
  public List getRendererCss() {
    return rendererCSS;
  }
  public List getRendererJS() {
    return rendererJS;
  }

  public void setStyleClass(String styleClass) {
    this.styleClass = styleClass;
  }
  public String getStyleClass() {
    return styleClass;
  }

  /**
   * The given list is stored as is, so later addFormCss calls append to the caller's list.
   */
  public void setFormCss(List<String> strings) {
    this.formCSS = strings;
  }

  public void addFormCss(String cssPath) {
    formCSS.add(cssPath);
  }

  //======== i18n ===========================

  public void setI18nBundle(String bundleName) {
    // A null name is ignored, keeping the current bundle or the engine default.
    if (bundleName == null)
      return;
    setI18nBundle(I18n.getInstance(bundleName));
  }

  /**
   * The first bundle set wins; any later bundle is only reported in a warning and dropped.
   */
  void setI18nBundle(I18n i18n) {
    if (i18nBundle == null)
      i18nBundle = i18n;
    else
      logger.warn("Bundle-Definition in form-Attribute 'i18n-bundle' (" + i18n.toString() + ") will be replaced by another bundle definition (" + i18nBundle.toString() + ").");
  }

  @Override
  public I18n getI18nBundle() {
    // Not cached: while no bundle is set, each call returns the engine's current default bundle.
    if (i18nBundle == null)
      return EngineProperties.getInstance().getDefaultI18nBundle();
    return i18nBundle;
  }

  /**
   * Returns null for a null key or when neither the form nor the engine supplies a bundle.
   */
  public Message getI18nMessage(String key, Object... parameters) {
    if (key == null)
      return null;
    I18n i18n = getI18nBundle();
    if (i18n == null)
      return null;
    return i18n.message(key, parameters);
  }

  /**
   * Returns null only when both text and key are null. Without a key, no bundle is attached, so
   * only the literal text is used.
   */
  public I18nText getI18nText(String text, String key) {
    if (text == null && key == null)
      return null;
    I18nText i18nText = new I18nText(text);
    i18nText.setI18nMessage(key, key == null ? null : getI18nBundle());
    return i18nText;
  }

  //======== end i18n ========================

  RenderType getDefaultRenderType() throws DefinitionException {
    if (defaultRenderType == null) {
      defaultRenderType = EngineProperties.getInstance().getDefaultRenderType();
    }
    return defaultRenderType;
  }

  /**
   * Resolved immediately by RenderType.getType, which declares DefinitionException for an unknown
   * name.
   */
  void setDefaultRenderType(String renderTypeName) throws DefinitionException {
    defaultRenderType = RenderType.getType(renderTypeName);
  }

  /**
   * Only HTML renderers contribute; they add their extra JavaScript and CSS to the form-wide
   * lists, and other renderer types are ignored.
   */
  void registerRenderer(ComponentRenderer renderer) {
    if (renderer instanceof HtmlComponentRenderer) {
      HtmlComponentRenderer htmlRenderer = (HtmlComponentRenderer) renderer;
      rendererJS.addAll(htmlRenderer.getAdditionalJS());
      rendererCSS.addAll(htmlRenderer.getAdditionalCSS());
    }
  }
  void registerRenderer(LayoutRenderer renderer) {
    if (renderer instanceof HtmlLayoutRenderer) {
      HtmlLayoutRenderer htmlRenderer = (HtmlLayoutRenderer) renderer;
      rendererJS.addAll(htmlRenderer.getAdditionalJS());
      rendererCSS.addAll(htmlRenderer.getAdditionalCSS());
    }
  }

  /**
   * Replaces the default NEXT_PAGE behaviour with the named OnSaveError constant.
   */
  public void setOnSaveError(String onSaveError) {
    this.onSaveError = ConnectorConfiguration.OnSaveError.getInstance(onSaveError);
  }

  public ConnectorConfiguration.OnSaveError getOnSaveError() {
    return onSaveError;
  }

  /**
   * Callers increment and decrement in pairs; hasExitCalculator is true while the count is above
   * zero.
   */
  void incExitCalculatorCount() {
    exitCalculatorCount++;
  }
  void decExitCalculatorCount() {
    exitCalculatorCount--;
  }
  public boolean hasExitCalculator() {
    return exitCalculatorCount > 0;
  }

  public Calculator getConfirmMessageCalculator(HierarchicName submittedBy) {
    return getCalculatorFromSubmissionMap(submittedBy, confirmMessageCalc);
  }

  /**
   * Looks up the calculator for the component that triggered the submission. A null submittedBy
   * looks up the root key "/"; any other name looks up its string form. If that finds nothing, the
   * entry under the null key serves as fallback. Example: with entries for "/page/save" and null,
   * "/page/save" gets its own calculator and "/page/other" gets the null-key one. The "/" entry is
   * never used as a fallback for a named submission.
   */
  private static Calculator getCalculatorFromSubmissionMap(HierarchicName submittedBy, Map<String, Calculator> submission2calc) {
    Calculator calculator;
    if (submittedBy == null)
      calculator = submission2calc.get("/");
    else
      calculator = submission2calc.get(submittedBy.toString());
    if (calculator != null)
      return calculator;
    return submission2calc.get(null);
  }

  /**
   * A null submissionName registers the fallback used for every submission without its own entry.
   */
  public void setConfirmMessageCalculator(String submissionName, Calculator calculator) {
    confirmMessageCalc.put(submissionName, calculator);
  }

  /**
   * Stored as text with no language attached.
   */
  public void setUnsubmittedMessage(String message) {
    unsubmittedText.setText(null, message);
  }

  /**
   * A null key clears the message key and attaches no bundle.
   */
  public void setUnsubmittedMessageKey(String msgKey) {
    unsubmittedText.setI18nMessage(msgKey, msgKey == null ? null : getI18nBundle());
  }

  public void setUnsubmittedMessage(Message message) {
    unsubmittedText.setMessage(message);
  }

  public String getUnsubmittedMessage(Locale locale, String delim) {
    return unsubmittedText.getTextAsString(locale, delim);
  }

  public String getSubmitOnEnter() {
    return submitOnEnter;
  }

  /**
   * When submitOnEnter is unset, enter submits only if a page follows the submit. Once set, enter
   * submits for any value except "none" in any case. Example: submitOnEnter "next" gives true even
   * with a null pageAfterSubmit.
   */
  public boolean doSubmitOnEnter(String pageAfterSubmit) {
    if (submitOnEnter == null)
      return pageAfterSubmit != null;
    return ! NO_SUBMIT_ON_ENTER.equalsIgnoreCase(submitOnEnter);
  }

  public void setSubmitOnEnter(String submitOnEnter) {
    this.submitOnEnter = submitOnEnter;
  }

  public String getDefaultSubmitTarget() {
    return submitTarget;
  }

  /**
   * Same lookup as for confirm messages: specific submission, else the null-key fallback.
   */
  public Calculator getSubmitTargetCalculator(HierarchicName submittedBy) {
    return getCalculatorFromSubmissionMap(submittedBy, submitTargetCalc);
  }

  /**
   * setCancelTargetCalc turns a null name into "/", so this map never gets a null key. A named
   * cancel component without its own entry therefore yields null.
   */
  public Calculator getCancelTargetCalculator(HierarchicName cancelledBy) {
    return getCalculatorFromSubmissionMap(cancelledBy, cancelTargetCalc);
  }

  /**
   * Checks only the root key "/", not the null-key fallback.
   */
  public boolean hasRootSubmitTargetCalculator() {
    return submitTargetCalc.get("/") != null;
  }

  public boolean hasRootCancelTargetCalculator() {
    return cancelTargetCalc.get("/") != null;
  }

  /**
   * @see FormDefinition#getCancelTargetCalculator(HierarchicName)
   */
  @Deprecated
  public Calculator getCancelTargetCalculator() {
    return cancelTargetCalc.get("/");
  }

  public void setSubmitTarget(String submitTarget) {
    this.submitTarget = submitTarget;
  }

  /**
   * The key must equal the string form of the submitting component's name. A null key is the
   * fallback for all submissions, and "/" is used when submittedBy is null.
   */
  public void setSubmitTargetCalc(String submissionName, Calculator submitTargetCalc) {
    this.submitTargetCalc.put(submissionName, submitTargetCalc);
  }

  /**
   * Normalizes to an absolute name, so "parent" and "/parent" give the same result; null clears
   * it.
   */
  public void setSubmitToParentComponent(String componentName) {
    if (componentName != null)
      submitToParentName = new HierarchicName(Strings.assurePrefix("/", componentName));
    else
      submitToParentName = null;
  }

  public void setSubmitToParentCalc(String submissionName, Calculator submitToParentCalc) {
    this.submitToParentCalc.put(submissionName, submitToParentCalc);
  }

  public HierarchicName getSubmitToParentName() {
    return submitToParentName;
  }

  public Calculator getSubmitToParentCalculator(HierarchicName submittedBy) {
    return getCalculatorFromSubmissionMap(submittedBy, submitToParentCalc);
  }

  public String getDefaultCancelTarget() {
    return cancelTarget;
  }

  /**
   * @see FormDefinition#getDefaultCancelTarget()
   */
  @Deprecated
  public String getCancelTarget() {
    return getDefaultCancelTarget();
  }

  public void setCancelTarget(String cancelTarget) {
    this.cancelTarget = cancelTarget;
  }

  /**
   * @see FormDefinition#setCancelTargetCalc(String, de.obvetec.forms.calculator.Calculator)
   */
  @Deprecated
  public void setCancelTargetCalc(Calculator cancelTargetCalc) {
    setCancelTargetCalc(null, cancelTargetCalc);
  }

  /**
   * A null component name registers the calculator under the root key "/", which
   * getCancelTargetCalculator(null) reads.
   */
  public void setCancelTargetCalc(String cancelComponentName, Calculator cancelTargetCalc) {
    if (cancelComponentName == null) cancelComponentName = "/";
    this.cancelTargetCalc.put(cancelComponentName, cancelTargetCalc);
  }

  /**
   * Lazily caches the engine default, then unboxes the cached value.
   */
  public boolean isTargetWithFormId() {
    if (targetWithFormId == null) {
      targetWithFormId = EngineProperties.getInstance().isTargetWithFormId();
    }
    return targetWithFormId;
  }

  public void setSubmitTargetWithFormId(boolean targetWithFormId) {
    this.targetWithFormId = targetWithFormId;
  }

  /**
   * Null or empty input keeps the previous setting. Any other value except "false" (in any case)
   * means true, so "no" and "0" both enable it.
   */
  public void setSubmitTargetWithFormId(String targetWithFormId) {
    if (! Strings.isEmpty(targetWithFormId)) {
      this.targetWithFormId = ! "false".equalsIgnoreCase(targetWithFormId);
    }
  }

  /**
   * True asks for the hide effect and false for the show effect; the defaults are "BlindUp" and
   * "BlindDown".
   */
  public String getHiddenEffect(boolean hiddenState) {
    return hiddenState ? defaultHideEffect : defaultShowEffect;
  }

  /**
   * Null leaves the effect unchanged. "none" in any case is stored as lower-case "none", and a
   * whitespace-only value becomes null.
   */
  public void setHideEffect(String hideEffect) {
    if (hideEffect != null)
      defaultHideEffect = "none".equalsIgnoreCase(hideEffect) ? "none" : Strings.nullIfWhite(hideEffect);
  }

  public void setShowEffect(String showEffect) {
    if (showEffect != null)
      defaultShowEffect = "none".equalsIgnoreCase(showEffect) ? "none" : Strings.nullIfWhite(showEffect);
  }

  public void setCloseOnSubmit(boolean close) {
    closeOnSubmit = close;
  }

  public boolean closeOnSubmit() {
    return closeOnSubmit;
  }

  /**
   * Fixed for forms: components at form level default to activation on init.
   */
  public ComponentDefinition.DefaultActivation getDefaultActivation() {
    return ComponentDefinition.DefaultActivation.ON_INIT;
  }

  public void showResetButton(boolean show) {
    showResetButton = show;
  }

  public boolean showResetButton() {
    return showResetButton;
  }

  public ComponentDefinition addComponentDefinition(HierarchicName componentName, String componentType) throws DefinitionException {
    return addComponentDefinition(componentName, componentType, null);
  }
  /**
   * Names deeper than one level must have an existing GroupDefinition as parent, and the new
   * definition is inserted there under its local name. Top-level names are checked for duplicates
   * here; nested duplicates are left to the group's insert. The form is passed to the factory as
   * owner.
   */
  public ComponentDefinition addComponentDefinition(HierarchicName componentName, String componentType, LayoutDefinition layout) throws DefinitionException {
    if (componentName.depth() > 1) {
      HierarchicName parentName = componentName.getParentName();
      ComponentDefinition def = getComponentDefinition(parentName);
      if (def instanceof GroupDefinition) {
        ComponentDefinition definition = DefinitionFactory.createComponentDefinition(componentName, componentType, this, layout);
        ((GroupDefinition)def).insertComponentDefinition(componentName.getLocalName(), definition);
        return definition;
      } else {
        throw new IllegalStateException("could not find definition with name " + componentName + " to add " + componentName.getLocalName());
      }
    } else {
      ComponentDefinition definition = getComponentDefinition(componentName.getLocalName());
      if (definition != null)
        throw new IllegalStateException("a definition with name " + componentName + " already exists");
      definition = DefinitionFactory.createComponentDefinition(componentName, componentType, this, layout);
      insertComponentDefinition(componentName.getLocalName(), definition);
      return definition;
    }
  }

  /**
   * Layouts registered per container name (ROOT for the form itself); insertLayoutDefinition reads
   * a container's entries as a list of layouts.
   */
  private final ListMap<HierarchicName, LayoutDefinition> container2layoutDefinitions = new ListMap<HierarchicName, LayoutDefinition>(2);

  /**
   * A null parent means the form root. The layout registers itself with the group before it is
   * stored.
   */
  void addLayoutDefinition(HierarchicName parentComponentName, LayoutDefinition layout) throws DefinitionException {
    if (parentComponentName == null)
      parentComponentName = HierarchicName.ROOT;
    layout.registerInGroup(parentComponentName, this);
    insertLayoutDefinition(parentComponentName, layout);
  }

  /**
   * Null is ignored. Re-adding an equal layout with the same id does nothing; a different layout
   * reusing an id within the same container throws DefinitionException. Ids need only be unique
   * per container.
   */
  public void insertLayoutDefinition(HierarchicName parentComponentName, LayoutDefinition layoutDefinition) throws DefinitionException {
    if (layoutDefinition == null)
      return;
    List<LayoutDefinition> layoutList = (List) container2layoutDefinitions.get(parentComponentName);
    if (layoutList != null) {
      for (LayoutDefinition layoutDef : layoutList) {
        if (layoutDef.getId().equals(layoutDefinition.getId())) {
          if (layoutDef.equals(layoutDefinition)) {
            return;
          }
          throw new DefinitionException("Two layout elements with same name '" + layoutDef.getId() + "'");
        }
      }
    }
    container2layoutDefinitions.put(parentComponentName, layoutDefinition);
  }

  public ComponentDefinition getComponentDefinition(HierarchicName componentName) {
    return getDefinitionByName(componentName);
  }

  /**
   * Attaches the validator to the component it refers to; an unknown name throws
   * IllegalStateException.
   */
  public void setValidator(ReferredComponentValidator validator) {
    HierarchicName componentName = validator.getReferredComponentName();
    ComponentDefinition definition = getComponentDefinition(componentName);
    if (definition == null) throw new IllegalStateException("found no definition with name " + componentName);
    definition.setValidator(validator);
  }

  /**
   * completes definition and sets dependencies between components
   * @throws DefinitionException
   */
  public void completeDefinition() throws DefinitionException {
    // Fast path once a run has succeeded, without taking the lock.
    if (definitionCompleted) return;
    synchronized(completionRunning) {
      // Another thread is completing the definition: wait for its notifyAll and return.
      // definitionCompleted then shows whether that run succeeded.
      if (completionRunning.get()) {
        try {
          completionRunning.wait();
        } catch (InterruptedException e) {
          logger.error(e.getMessage(), e);
        }
        return;
      }
      // Claims the run while still holding the monitor, so only one thread proceeds past this
      // block.
      completionRunning.set(true);
    }
    // Stays false when a step throws, so definitionCompleted remains false and the next call tries
    // again.
    boolean completed = false;
    try {
      logger.debug("analyzeDependencies");
      // Style classes are extended before dependencies are analyzed.
      extendStyleClasses();
      analyzeDependencies(componentIterator());
      if (logger.isDebugEnabled()) {
        logDependencies(componentIterator());
      }
      completed = true;
    } finally {
      // Clearing the flag and notifying inside the monitor wakes every waiter, and no waiter can
      // miss the signal.
      synchronized(completionRunning) {
        definitionCompleted = completed;
        completionRunning.set(false);
        completionRunning.notifyAll();
      }
    }
  }

  /**
   * For each component, each "depends on" list is turned around: the component it depends on gets
   * an "affected" or "triggered" entry pointing back at the dependent. A change can then be
   * propagated forwards. Every unresolved name aborts with DefinitionException. Containers are
   * walked recursively, so nested components are covered.
   */
  private void analyzeDependencies(Iterator<ComponentDefinition> iterator) throws DefinitionException {
    while (iterator.hasNext()) {
      ComponentDefinition definition = iterator.next();
      setDependentComponent(definition, definition.validationDependsOn(), DependenceType.VALIDATION);
      setDependentComponent(definition, definition.hiddenDependsOn(), DependenceType.HIDDEN);
      setDependentComponent(definition, definition.readonlyDependsOn(), DependenceType.READONLY);
      setDependentComponent(definition, definition.calculationDependsOn(), DependenceType.CALCULATION);
      setTriggeredComponents(definition, definition.calculationTriggeredByValueChange(this), DependenceType.CALCULATION, EventType.VALUE_CHANGED);
      setTriggeredComponents(definition, definition.calculationTriggeredBy(EventType.OPTIONS_CHANGED), DependenceType.CALCULATION, EventType.OPTIONS_CHANGED);
      setDependentComponent(definition, definition.exitCalculationDependsOn(), DependenceType.EXIT_CALCULATION);
      setDependentComponent(definition, definition.optionListDependsOn(), DependenceType.OPTION_LIST);
      setDependentComponent(definition, definition.optionTreeDependsOn(), DependenceType.OPTION_TREE);

      Set<RenderType> registeredRendererTypes = definition.getRegisteredRendererTypes();
      for (RenderType renderType : registeredRendererTypes) {
        ComponentRenderer renderer = definition.getRenderer(renderType);
        // Renderers of one render type are numbered per component: the main renderer is 0 and
        // additional renderers follow. Example: two additional renderers get indexes 1 and 2.
        int index = 0;
        setDependentRenderer(definition, renderer, index++, renderType);
        List<ComponentRenderer> additionalRenderers = renderer.getAdditionalRenderers();
        if (additionalRenderers != null) {
          for (ComponentRenderer additionalRenderer : additionalRenderers) {
            setDependentRenderer(definition, additionalRenderer, index++, renderType);
          }
        }
      }

      if (definition instanceof DefinitionContainer)
        analyzeDependencies(((DefinitionContainer)definition).componentIterator());
    }
  }

  /**
   * The renderer's dependencies are resolved relative to the component. Each depended-on component
   * records the affected component together with the renderer's index for that render type.
   */
  private void setDependentRenderer(ComponentDefinition definition, ComponentRenderer renderer, int index, RenderType renderType) throws DefinitionException {
    List<HierarchicName> dependsOn = definition.convertToAbsoluteNames(renderer.getComponentDependencies());
    for (HierarchicName dependsOnName : dependsOn) {
      ComponentDefinition depDefinition = getComponentDefinition(dependsOnName);
      if (depDefinition == null) throw new DefinitionException("found no definition with name " + dependsOnName);
      HierarchicName affectedName = dependsOnName.createIndexReference(definition.getName());
      depDefinition.addAffectedRenderer(renderType, affectedName, index);
    }
  }

  /**
   * A null list means no dependencies of that type. RENDERER has no case here; renderer
   * dependencies go through setDependentRenderer instead.
   */
  private void setDependentComponent(ComponentDefinition definition, List<HierarchicName> dependsOn, DependenceType type) throws DefinitionException {
    if (dependsOn == null) return;
    for (HierarchicName dependsOnName : dependsOn) {
      ComponentDefinition depDefinition = getComponentDefinition(dependsOnName);
      if (depDefinition == null) {
        throw new DefinitionException("found no definition with name " + dependsOnName);
      }
      HierarchicName affectedName = dependsOnName.createIndexReference(definition.getName());
      switch (type) {
        case VALIDATION:
          depDefinition.addAffectedValidation(affectedName); break;
        case HIDDEN:
          depDefinition.addAffectedHidden(affectedName); break;
        case READONLY:
          depDefinition.addAffectedReadonly(affectedName); break;
        case CALCULATION:
          depDefinition.addAffectedCalculation(affectedName); break;
        case EXIT_CALCULATION:
          depDefinition.addAffectedExitCalculation(affectedName); break;
        case OPTION_LIST:
          depDefinition.addAffectedOptionListCalculation(affectedName); break;
        case OPTION_TREE:
          depDefinition.addAffectedOptionTreeCalculation(affectedName); break;
      }
    }
  }

  /**
   * Like setDependentComponent, but records which event on the depended-on component triggers
   * which action on the dependent.
   */
  private void setTriggeredComponents(ComponentDefinition definition, List<HierarchicName> dependsOn, DependenceType affectedType, EventType triggerdByType) throws DefinitionException {
    if (dependsOn == null) return;
    for (HierarchicName dependsOnName : dependsOn) {
      ComponentDefinition depDefinition = getComponentDefinition(dependsOnName);
      if (depDefinition == null) {
        throw new DefinitionException("found no definition with name " + dependsOnName);
      }
      HierarchicName affectedName = dependsOnName.createIndexReference(definition.getName());
      depDefinition.addTriggeredComponentAction(affectedName, affectedType, triggerdByType);
    }
  }

  /**
   * Walks the same tree as analyzeDependencies and runs only at debug level, after the reverse
   * links exist.
   */
  private void logDependencies(Iterator<ComponentDefinition> iterator) {
    while (iterator.hasNext()) {
      ComponentDefinition definition = iterator.next();
      logDependencies("validation", definition, definition.validationDependsOn(), definition.getAffectedValidations());
      logDependencies("hidden", definition, definition.hiddenDependsOn(), definition.getAffectedHidden());
      logDependencies("readonly", definition, definition.readonlyDependsOn(), definition.getAffectedReadonly());
      logDependencies("calculator", definition, definition.calculationDependsOn(), definition.getAffectedCalculations());
      logDependencies("exit-calculator", definition, definition.exitCalculationDependsOn(), definition.getAffectedExitCalculations());
      logDependencies("option-list", definition, definition.optionListDependsOn(), definition.getAffectedOptionListCalculations());
      logDependencies("option-tree", definition, definition.optionTreeDependsOn(), definition.getAffectedOptionTreeCalculations());

      for (RenderType renderType : definition.getRegisteredRendererTypes()) {
        // Render-type dependencies are logged only from the affected side, so null is passed for
        // the depends list.
        logRendererDependencies(definition, null, definition.getAffectedRenderer(renderType));
      }

      if (definition instanceof DefinitionContainer)
        logDependencies(((DefinitionContainer)definition).componentIterator());
    }
  }

  private void logDependencies(String type, ComponentDefinition definition, List<HierarchicName> depends, List<HierarchicName> affects) {
    if (depends != null) {
      for (HierarchicName depend : depends) {
        logger.debug(definition.getName() + " (" + type + ") depends on " + depend);
      }
    }
    if (affects != null) {
      for (HierarchicName affect : affects) {
        logger.debug(definition.getName() + " affects " + type + " of --> " + affect);
      }
    }
  }

  /**
   * Each affected component maps to the set of renderer indexes assigned in setDependentRenderer.
   */
  private void logRendererDependencies(ComponentDefinition definition, List<HierarchicName> depends, Map<HierarchicName, IntSet> affects) {
    if (affects != null) {
      for (Map.Entry<HierarchicName, IntSet> entry : affects.entrySet()) {
        logger.debug(definition.getName() + " affects " + "renderer" + " of --> " + entry.getKey() + " " + Arrays.toString(entry.getValue().toArray()));
      }
    }
  }

  public void setFormName(String formName) {
    this.formName = formName;
  }

  public String getFormName() {
    return formName;
  }

  public void setTitle(String lang, String titleStr) {
    title.setText(lang, titleStr);
  }

  /**
   * Unlike the label key setters, the bundle is attached even when the key is null.
   */
  public void setTitleKey(String titleKey) {
    title.setI18nMessage(titleKey, getI18nBundle());
  }

  public String[] getTitle(Locale locale) {
    return title.getText(locale);
  }

  public void setSubmitLabel(String lang, String labelStr) {
    submitLabel.setText(lang, labelStr);
  }

  public void setSubmitLabelKey(String labelKey) {
    submitLabel.setI18nMessage(labelKey, labelKey == null ? null : getI18nBundle());
  }

  /**
   * Multiple text parts are joined with a space.
   */
  public String getSubmitLabel(Locale locale) {
    return submitLabel.getTextAsString(locale, ' ');
  }

  /**
   * A non-null label also switches the reset button on; a null label does not switch it off.
   */
  public void setResetLabel(String lang, String labelStr) {
    resetLabel.setText(lang, labelStr);
    if (labelStr != null) showResetButton(true);
  }

  /**
   * Setting a key also switches the reset button on.
   */
  public void setResetLabelKey(String labelKey) {
    resetLabel.setI18nMessage(labelKey, labelKey == null ? null : getI18nBundle());
    if (labelKey != null) showResetButton(true);
  }

  public String getResetLabel(Locale locale) {
    return resetLabel.getTextAsString(locale, ' ');
  }

  public void setCancelLabel(String lang, String labelStr) {
    cancelLabel.setText(lang, labelStr);
  }

  public void setCancelLabelKey(String labelKey) {
    cancelLabel.setI18nMessage(labelKey, labelKey == null ? null : getI18nBundle());
  }

  public String getCancelLabel(Locale locale) {
    return cancelLabel.getTextAsString(locale, ' ');
  }

  /*####################### BEGIN CONNECTOR ########################################################################*/

  void addNamedConnectorConfiguration(String name, ConnectorConfiguration cConfig) {
    // A second configuration with the same name replaces the first.
    namedConnectorConfigs.put(name, cConfig);
  }

  public ConnectorConfiguration getNamedConnectorConfig(String configName) {
    return namedConnectorConfigs.get(configName);
  }

  /**
   * @param submission the submission name or null for a general configuration
   * @param cConfig the configuration of the connector
   */
  public void setConnectorConfiguration(String submission, ConnectorConfiguration cConfig) {
    // Null sets the form-wide default. Other names are made absolute, so "save" and "/save" share
    // one entry.
    if (submission == null) {
      defaultConnectorConfig = cConfig;
    } else {
      HierarchicName name = new HierarchicName(Strings.assurePrefix("/", submission));
      submission2connectorConfig.put(name, cConfig);
    }
  }

  /**
   * Prefers the submission's own configuration and falls back to the form default.
   */
  ConnectorConfiguration getConnectorConfig(HierarchicName submission) {
    ConnectorConfiguration cconfig = getSubmissionConnectorConfig(submission);
    if (cconfig != null)
      return cconfig;
    return defaultConnectorConfig;
  }

  /**
   * No fallback: returns null when the submission has no configuration of its own.
   */
  ConnectorConfiguration getSubmissionConnectorConfig(HierarchicName submission) {
    return submission2connectorConfig.get(submission);
  }

  public ConnectorConfiguration getDefaultConnectorConfig() {
    return defaultConnectorConfig;
  }

  SubmissionConnector createDefaultConnector(Object data) {
    return createConnector(data, getDefaultConnectorConfig());
  }

  SubmissionConnector createSubmissionConnector(HierarchicName submission) {
    return createSubmissionConnector(submission, null);
  }

  /**
   * Uses only the submission's own configuration, without the default, so a submission without one
   * gets null and an error log.
   */
  SubmissionConnector createSubmissionConnector(HierarchicName submission, Object data) {
    return createConnector(data, getSubmissionConnectorConfig(submission));
  }

  /**
   * A missing configuration is logged and yields null. A configuration that fails to build is
   * logged and rethrown unchecked, naming the form.
   */
  private SubmissionConnector createConnector(Object data, ConnectorConfiguration connectorConfig) {
    if (connectorConfig == null) {
      logger.error("no connector configured for form " + formName);
      return null;
    } else {
      try {
        return (SubmissionConnector)connectorConfig.createConnector(data);
      } catch (DefinitionException de) {
        logger.error(de.getMessage(), de);
        throw new RuntimeException("invalid connector configuration in form '" + formName + "'", de);
      }
    }
  }

  public boolean readDataFromConnector() {
    ConnectorConfiguration cConfig = getDefaultConnectorConfig();
    // Without a default configuration, reading is treated as enabled.
    return cConfig == null ? true : cConfig.readData();
  }

  public boolean writeDataToConnector(HierarchicName submission) {
    // Uses the submission configuration or the default; with neither, writing is treated as
    // enabled.
    ConnectorConfiguration cConfig = getConnectorConfig(submission);
    return cConfig == null ? true : cConfig.writeData();
  }

  NameMapping getConnectorMapping() {
    return connectorMapping;
  }

  /*####################### END CONNECTOR ########################################################################*/

  public DefinitionContext getDefinitionContext() {
    // A new context is created on each call, here without a current component.
    return getDefinitionContext(null);
  }
  DefinitionContext getDefinitionContext(HierarchicName componentName) {
    return new FormDefinitionContext(componentName);
  }

  /**
   * RENDERER has no case in setDependentComponent; renderer dependencies are recorded separately
   * by render type and index.
   */
  public enum DependenceType { VALIDATION, HIDDEN, READONLY, CALCULATION, EXIT_CALCULATION, OPTION_LIST, OPTION_TREE, RENDERER };
  public enum EventType { VALUE_CHANGED, OPTIONS_CHANGED }

  /**
   * Keyed by the string form of the submitting component's name; "/" stands for a null submitter
   * and the null key for the fallback.
   */
  private Map<String, Calculator> confirmMessageCalc = new HashMap<String, Calculator>();
  private Map<String, Calculator> submitTargetCalc = new HashMap<String, Calculator>();
  private Map<String, Calculator> cancelTargetCalc = new HashMap<String, Calculator>();
  private Map<String, Calculator> submitToParentCalc = new HashMap<String, Calculator>();
  /**
   * Adjusted only through incExitCalculatorCount and decExitCalculatorCount.
   */
  private int exitCalculatorCount = 0;
  private ConnectorConfiguration.OnSaveError onSaveError = ConnectorConfiguration.OnSaveError.NEXT_PAGE;
  private List<String> formCSS = new ArrayList<String>(1);
  private String styleClass;

  private RenderType defaultRenderType = null;
  private Boolean targetWithFormId = null;

  /**
   * Collected from HTML renderers in registerRenderer.
   */
  private UniqueArrayList rendererJS = new UniqueArrayList();
  private UniqueArrayList rendererCSS = new UniqueArrayList();
  private AdviceMode adviceMode;


  /**
   * Bound to its enclosing form, so bundle and component lookups resolve against that form. The
   * private constructor leaves getDefinitionContext as the only way to create one.
   */
  public class FormDefinitionContext extends DefinitionContext {

    private FormDefinitionContext(HierarchicName componentName) {
      super(componentName);
    }

    @Override
    public I18n getI18nBundle() {
      return FormDefinition.this.getI18nBundle();
    }

    @Override
    public ComponentDefinition getComponentDefinition(HierarchicName referedComponentName) {
      return FormDefinition.this.getComponentDefinition(referedComponentName);
    }
  }

  private String formName = null;
  private Map<String, ConnectorConfiguration> namedConnectorConfigs = new HashMap<String, ConnectorConfiguration>(2);
  private ConnectorConfiguration defaultConnectorConfig = null;
  private Map<HierarchicName, ConnectorConfiguration> submission2connectorConfig = new HashMap<HierarchicName, ConnectorConfiguration>(2);

  private NameMapping connectorMapping = null;

  private I18n i18nBundle;

  private String submitTarget = null;
  private HierarchicName submitToParentName = null;
  private String cancelTarget = null;

  private I18nText submitLabel = new I18nText();
  private I18nText resetLabel = new I18nText();
  private I18nText cancelLabel = new I18nText();
  private I18nText title = new I18nText();
  private String submitOnEnter;
  /**
   * Used by getHiddenEffect until setHideEffect or setShowEffect replaces them.
   */
  private String defaultHideEffect = "BlindUp";
  private String defaultShowEffect = "BlindDown";
  private I18nText unsubmittedText = new I18nText();

  public static enum AdviceType {
    ICON, TEXT, FIELDS;
    static AdviceType getInstance(String str) {
      // Upper-casing with Locale.ROOT keeps the lookup independent of the default locale, where
      // for example Turkish rules would turn "i" into a dotted capital. Unknown names make valueOf
      // throw IllegalArgumentException, and null returns null.
      return str != null ? valueOf(str.toUpperCase(Locale.ROOT)) : null;
    }
  }

  public static enum AdviceMode {
    ONMOUSEOVER, IMMEDIATE;
    static AdviceMode getInstance(String str) {
      // Same case-insensitive lookup as AdviceType: null gives null and unknown names throw
      // IllegalArgumentException.
      return str != null ? valueOf(str.toUpperCase(Locale.ROOT)) : null;
    }
  }
}
