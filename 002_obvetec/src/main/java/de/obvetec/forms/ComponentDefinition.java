package de.obvetec.forms;

import de.obvetec.forms.calculator.CalculatedOptions;
import de.obvetec.forms.calculator.Calculator;
import de.obvetec.forms.calculator.CalculatorFactory;
import de.obvetec.forms.calculator.ConstantCalculator;
import de.obvetec.forms.calculator.OptionCalculator;
import de.obvetec.forms.i18n.I18nText;
import de.obvetec.forms.render.ComponentRenderer;
import de.obvetec.forms.render.ElementPresenter;
import de.obvetec.forms.render.RenderType;
import de.obvetec.forms.render.RendererFactory;
import de.obvetec.forms.render.html.HtmlComponentRenderer;
import de.obvetec.forms.render.html.presenter.HtmlPresenter;
import de.obvetec.forms.type.InfoType;
import de.obvetec.forms.type.Option;
import de.obvetec.forms.type.OptionListFactory;
import de.obvetec.forms.type.RandomOptionAccess;
import de.obvetec.forms.type.RuntimeParameters;
import de.obvetec.forms.type.TreeFactory;
import de.obvetec.forms.type.TreeNodeFactory;
import de.obvetec.forms.validator.DefinitionContext;
import de.obvetec.forms.validator.FalseValidator;
import de.obvetec.forms.validator.ReferredComponentValidator;
import de.obvetec.forms.validator.RequiredValidator;
import de.obvetec.forms.validator.ValidationProcessor;
import de.obvetec.forms.validator.ValidatorFactory;
import de.obvetec.i18n.I18n;
import de.obvetec.util.IntArraySet;
import de.obvetec.util.IntSet;
import de.obvetec.util.Pair;
import de.obvetec.util.ReflectionHelper;
import de.obvetec.util.Strings;
import de.obvetec.util.TwoKeyMap;
import de.obvetec.util.UniqueArrayList;
import de.obvetec.util.naming.HierarchicName;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

public class ComponentDefinition {

    private static final Logger logger = Logger.getLogger(ComponentDefinition.class);

    /** constants for XML-parsing */
    private static final String XML_TAG_LABEL = "label";
    private static final String XML_TAG_INFO = "info";
    private static final String XML_TAG_ADVICE = "advice";
    private static final String XML_TAG_HIDDEN = "hidden";
    private static final String XML_TAG_READONLY = "readonly";
    private static final String XML_TAG_RELEVANT = "relevant";
    public static final String XML_TAG_DEFAULT = "default";
    public static final String XML_TAG_DEFAULT_FROM_CALCULATOR = "default-from-calculator";
    private static final String XML_TAG_OPTION_LIST = "option-list";
    private static final String XML_TAG_OPTION_TREE = "option-tree";
    private static final String XML_TAG_VALIDATOR = "validator";
    private static final String XML_TAG_LABEL_PRESENTER = "label-presenter";
    private static final String XML_TAG_RENDERER = "renderer";
    private static final String XML_TAG_CALCULATOR = "calculator";
    private static final String XML_TAG_EXIT_CALCULATOR = "exit-calculator";
    private static final String XML_ATTR_DYNAMIC = "dynamic";
    private static final String XML_ATTR_VALIDATE_IF_HIDDEN_OLD = "validateIfHidden";
    private static final String XML_ATTR_VALIDATE_IF_HIDDEN = "validate-if-hidden";

    public static final String XML_ATTR_HIDE_EFFECT = "hide-effect";
    // old attribute, use hide-effect instead:
    static final String XML_ATTR_HIDE_EFFECT_OLD = "hideEffect";

    public static final String XML_ATTR_SHOW_EFFECT = "show-effect";
    // old attribute, use show-effect instead:
    static final String XML_ATTR_SHOW_EFFECT_OLD = "showEffect";

    /** Type for simple text input-fields */
    public static final String TYPE_TEXT = "text";
    /** Type for yes/no input-fields */
    public static final String TYPE_BOOLEAN = "boolean";
    /** Type for integer input-fields */
    public static final String TYPE_INTEGER = "integer";
    /** Type for long input-fields */
    public static final String TYPE_LONG = "long";
    /** Type for date input-fields */
    public static final String TYPE_DATE = "date";
    /** Type for time input-fields */
    public static final String TYPE_TIME = "time";
    /** Type for date/time input-fields */
    public static final String TYPE_DATETIME = "datetime";
    /** Type for duration input-fields */
    public static final String TYPE_DURATION = "duration";
    /** Type for TimeControl input-fields */
    public static final String TYPE_TIMECONTROL = "timecontrol";
    /** Type for double input-fields */
    public static final String TYPE_DOUBLE = "double";
    /** Type for binary content input-fields */
    public static final String TYPE_BINARY = "binary";
    /** Type for file content input-fields */
    public static final String TYPE_FILE = "file";
    /** Type for checkboxes input-field */
    public static final String TYPE_SELECT = "select";
    /** Type for multiple select input-field */
    public static final String TYPE_MULTISELECT = "multiselect";
    /** Type for multiple integer values with old comma seperated storage */
    public static final String TYPE_INTEGERLIST = "integer-list";
    /** Type for multiple long values with old comma seperated storage */
    public static final String TYPE_LONGLIST = "long-list";
    /** Type for position input-fields */
    public static final String TYPE_POSITION = "position";
    /** Type for submit input-field */
    public static final String TYPE_SUBMIT = "submit";
    /** Type for reset input-field */
    public static final String TYPE_RESET = "reset";
    /** Type for cancel input-field */
    public static final String TYPE_CANCEL = "cancel";
    /** Type for layout group */
    public static final String TYPE_GROUP = "group";
    /** Type for layout repeat */
    public static final String TYPE_REPEAT = "repeat";

    /** validates the value of this component */
    private ReferredComponentValidator validator = null;

    /**
     * returns true if hiddenValidator returns true
     * @see #setHiddenValidator(ReferredComponentValidator)
     */
    private ReferredComponentValidator hiddenValidator = null;

    /**
     * returns true if readonlyValidator returns true
     * @see #setReadonlyValidator(ReferredComponentValidator)
     */
    private ReferredComponentValidator readonlyValidator = null;

    /**
     * returns true if relevantValidator returns true
     * @see #setRelevantValidator(ReferredComponentValidator)
     */
    private ValidationProcessor relevantValidator = null;

    /** calculates the value of this field */
    private Calculator calculator = null;

    /** calculates the exit value of this field */
    private Calculator exitCalculator = null;

    /** true if hiddenValidator was specified explicit */
    private boolean hasCustomHiddenValidator = false;

    /** true if readonlyValidator was specified explicit */
    private boolean hasCustomReadonlyValidator = false;

    /**
     * cache of all optional component names on which this components validator depends
     * @see #validationDependsOn()
     */
    private List<HierarchicName> validationDependsOn = null;

    /**
     * cache of all optional component names on which this components hidden validator depends
     * @see #hiddenDependsOn()
     */
    private List<HierarchicName> hiddenDependsOn = null;

    /**
     * cache of all optional component names on which this components readonly validator depends
     * @see #readonlyDependsOn()
     */
    private List<HierarchicName> readonlyDependsOn = null;

    /**
     * cache of all optional component names on which this components calculator depends
     * @see #calculationDependsOn()
     */
    private List<HierarchicName> calculationDependsOn = null;

    /**
     * cache of all optional component names on which this components exitCalculator depends
     * @see #exitCalculationDependsOn()
     */
    private List<HierarchicName> exitCalculationDependsOn = null;

    /**
     * cache of all optional component names on which this components optionListFactory depends
     * @see #optionListDependsOn()
     */
    private List<HierarchicName> optionListDependsOn = null;

    /**
     * cache of all optional component names on which this components optionTreeFactory depends
     * @see #optionTreeDependsOn()
     */
    private List<HierarchicName> optionTreeDependsOn = null;

    /**
     * caches all component actions on which this component depends. Keys are the components dependence type
     * {@link FormDefinition.DependenceType} (validation, calculation,...) and the components action, on which the dependence
     * is triggered {@link FormDefinition.EventType} (value change, options change, relevant change)
     */
    private TriggerMatrix triggeredByMatrix = new TriggerMatrix();

    /**
     * true, if this components validation process depends on any other components value
     * @see #hasDynamicValidation()
     */
    private Boolean dynamicValidation = null;

    /** @see #hasDynamicHidden() */
    private Boolean dynamicHidden = null;

    /** @see #hasDynamicReadonly() */
    private Boolean dynamicReadonly = null;

    /** validate validation even if hidden state of the component is true */
    private boolean validateIfHidden = false;

    /** other components, which needs to validate there values when this components value changes */
    private List<HierarchicName> affectedValidation = null;

    /** other components, which needs to update there hidden state when this components value changes */
    private List<HierarchicName> affectedHidden = null;

    /** other components, which needs to update there readonly state when this components value changes */
    private List<HierarchicName> affectedReadonly = null;

    /** other components, which needs to update there calculation when this components value changes */
    private List<HierarchicName> affectedExitCalculation = null;

    /** other components, which needs to update there options calculation when this components value changes */
    private List<HierarchicName> affectedOptionListCalculation = null;

    /** other components, which needs to update there options calculation when this components value changes */
    private List<HierarchicName> affectedOptionTreeCalculation = null;

    private TwoKeyMap<RenderType, HierarchicName, IntSet> affectedRenderer = null;

    /**
     * caches all component actions which are affected by this component. Keys are the components dependence type
     * {@link FormDefinition.DependenceType} (validation, calculation,...) and the components action, which triggers the dependence
     * {@link FormDefinition.EventType} (value change, options change, relevant change)
     */
    private TriggerMatrix affectedMatrix = new TriggerMatrix();

    /**
     * caches a resulting belt of components, which are triggered when this components action is triggered.
     * This is the sum of the matrixes {@link #triggeredByMatrix} and {@link #affectedMatrix}.
     * Keys are the components dependence type
     * {@link FormDefinition.DependenceType} (validation, calculation,...) and the components action, which triggers the dependence
     * {@link FormDefinition.EventType} (value change, options change, relevant change)
     */
    private TriggerMatrix triggerMatrix = new TriggerMatrix();

    /**
     * Capacity 1, since most components have a renderer for a single render type.
     */
    private Map<RenderType, ComponentRenderer> type2renderer = new HashMap<RenderType, ComponentRenderer>(1);

    private final FormDefinition formDefinition;

    private final HierarchicName name;

    private final String type;

    private Object defaultValue = null;

    private boolean overwriteValue = false;

    private boolean useDefaultFromCalculator = false;

    private LayoutDefinition parentLayoutDefinition;

    public static final String EFFECT_NONE = "none";

    private String hideEffect = null;

    private String showEffect = null;

    private boolean loadFromConnector = true;

    /** When to activate the default value */
    public enum DefaultActivation { NEVER, ON_INIT, ON_RENDER }

    private DefaultActivation defaultActivation;

    /**
     * a component defined text, which can be a i18n resource key, any other markup text or the Text itself
     */
    private I18nText label = new I18nText();

    private Map<RenderType<?,? extends ElementPresenter>, ElementPresenter> type2labelPresenter
            = new HashMap<RenderType<?,? extends ElementPresenter>, ElementPresenter>();

    /**
     * a component defined text, which can be a i18n resource key, any other markup text or the Text itself
     */
    private I18nText info = new I18nText();

    /**
     * a component defined text, which can be a i18n resource key, any other markup text or the Text itself
     */
    private I18nText advice = new I18nText();

    private InfoType infoType;

    private FormDefinition.AdviceType adviceType;

    private FormDefinition.AdviceMode adviceMode;

    private List<Option> options = null;

    private OptionListFactory optionsFactory = null;

    private TreeFactory treeFactory = null;

    private String styleClass;

    /**
     * Component Definition for a single component
     *
     * @param formDefinition map of all components - must not be null !
     * @param componentType a single type from the TYPE_* constants in {@link ComponentDefinition}
     * or a ComponentGroup
     * @throws DefinitionException when name ot type are null
     */
    protected ComponentDefinition(HierarchicName componentName,
                                  String componentType,
                                  FormDefinition formDefinition) throws DefinitionException
    {
        this.name = componentName;
        this.type = componentType;

        // Both fields are assigned before the check so the error message can show which one was
        // null.
        if (type == null || name == null )
            throw new DefinitionException("name and type must be spedified for component"
                    + " (name=" + name + ", type=" + type);

        this.formDefinition = formDefinition;

        // Submit, reset and cancel buttons carry no stored value, so they are not loaded from the
        // connector by default.
        if (TYPE_SUBMIT.equals(componentType) || TYPE_RESET.equals(componentType) || TYPE_CANCEL.equals(componentType)) {
            this.loadFromConnector = false;
        }

    }

    public FormDefinition getFormDefinition() {
        return formDefinition;
    }

    /**
     * Example: form id "f1" and a name whose parts are order and item give "fe:f1:order.item".
     */
    public final String getDefinitionId(FormContext form) {
        HierarchicName definitionName = this.name;
        return "fe:" + form.getFormId() + ":" + definitionName.toString(".");
    }

    public HierarchicName getName() {
        return name;
    }

    public String getLocalName() {
        return name.getLocalName();
    }

    public String getType() {
        return type;
    }

    public boolean validateIfHidden() {
        return validateIfHidden;
    }

    public void setValidateIfHidden(boolean validateIfHidden) {
        this.validateIfHidden = validateIfHidden;
    }

    /**
     * An explicit "none" is stored as a value, so it overrides the form default. Only null falls
     * back to the form.
     */
    public String getHiddenEffect(boolean hiddenState) {
        String effectName = hiddenState ? this.hideEffect : this.showEffect;
        if (effectName != null)
            return effectName;

        // return form wide default
        return this.formDefinition.getHiddenEffect(hiddenState);
    }

    public void setHideEffect(String hideEffect) {
        // Any spelling of "none" is stored as EFFECT_NONE, and blank input becomes null, so the
        // form-wide effect applies.
        this.hideEffect = EFFECT_NONE.equalsIgnoreCase(hideEffect) ? EFFECT_NONE :  Strings.nullIfWhite(hideEffect);
    }

    public void setShowEffect(String showEffect) {
        this.showEffect = EFFECT_NONE.equalsIgnoreCase(showEffect) ? EFFECT_NONE :  Strings.nullIfWhite(showEffect);
    }

    public boolean loadFromConnector() {
        return this.loadFromConnector;
    }

    public void setLoadFromConnector(boolean loadFromConnector) {
        this.loadFromConnector = loadFromConnector;
    }

    public DefinitionContext getDefinitionContext() {
        return formDefinition.getDefinitionContext(name);
    }

    /**
     * Retrieves important properties from the given parser.
     * This method will be called at the beginning of the components element.
     * It must not move the parser any further.
     *
     * @param parser The XMLStreamReader that may be,
     * but must not be used as source of component attributes
     * @throws DefinitionException if there are definition
     * exceptions in the parsers tags and attributes
     */
    protected void parseComponentAttributes(XMLStreamReader parser) throws DefinitionException { }

    /**
     * This method will be called once a new element is located.
     * It must not parse the close tag of the element.
     *
     * @param elementName Namespace uri and name of the parsers current element
     * @param parser The XMLStreamReader
     * @throws javax.xml.stream.XMLStreamException if there are errors crawling through the parser
     * @throws DefinitionException if there are definition
     * exceptions in the parsers tags and attributes
     */
    protected void handleElement(String elementName, XMLStreamReader parser, ParseContext parseContext) throws XMLStreamException, DefinitionException
    {
        // depending subtag
        if (XML_TAG_HIDDEN.equals(elementName))
        {
            // dynamic attribute must be read first !
            dynamicHidden = getDynamicAttribute(parser);
            setHideEffect(DefinitionFactory.getAttributeValue(parser, XML_ATTR_HIDE_EFFECT, XML_ATTR_HIDE_EFFECT_OLD));
            setShowEffect(DefinitionFactory.getAttributeValue(parser, XML_ATTR_SHOW_EFFECT, XML_ATTR_SHOW_EFFECT_OLD));
            this.setHiddenValidator(ValidatorFactory.createValidator(parser, getDefinitionContext()));
        }

        else if (XML_TAG_READONLY.equals(elementName))
        {
            // dynamic attribute must be read first !
            dynamicReadonly = getDynamicAttribute(parser);
            this.setReadonlyValidator(ValidatorFactory.createValidator(parser, getDefinitionContext()));
        }

        else if (XML_TAG_RELEVANT.equals(elementName))
        {
            this.setRelevantValidator(ValidatorFactory.createValidator(parser, getDefinitionContext()));
        }

        else if (XML_TAG_VALIDATOR.equals(elementName))
        {
            // dynamic attribute must be read first !
            dynamicValidation = getDynamicAttribute(parser);
            Boolean tmpBool = DefinitionFactory.getBooleanAttribute(parser, XML_ATTR_VALIDATE_IF_HIDDEN, XML_ATTR_VALIDATE_IF_HIDDEN_OLD);
            if (tmpBool != null)
                this.setValidateIfHidden(tmpBool.booleanValue());

            this.setValidator(ValidatorFactory.createValidator(parser, getDefinitionContext()));
        }

        else if (XML_TAG_CALCULATOR.equals(elementName))
        {
            // calculators must get a trigger-definition
            TriggerDefinition triggerDefinition = new TriggerDefinition();
            this.setCalculator(CalculatorFactory.createCalculator(parser, getDefinitionContext(), triggerDefinition));
            triggerDefinition.setTriggeredComponentActions(this, FormDefinition.DependenceType.CALCULATION);
        }

        else if (XML_TAG_EXIT_CALCULATOR.equals(elementName))
        {
            // A null trigger definition means no triggers are recorded for the exit calculator.
            this.setExitCalculator(CalculatorFactory.createCalculator(parser, getDefinitionContext(), null));
        }

        else if (XML_TAG_LABEL.equals(elementName))
        {
            // lang and text have to be read before jumpToElementEnd, because the attributes belong
            // to the start element that it skips past.
            String lang = parser.getAttributeValue(null, "lang");
            String text = parser.getAttributeValue(null, "text");
            DefinitionFactory.jumpToElementEnd(parser);
            setLabel(lang, text);
        }

        else if (XML_TAG_INFO.equals(elementName))
        {
            String lang = parser.getAttributeValue(null, "lang");
            String text = parser.getAttributeValue(null, "text");
            DefinitionFactory.jumpToElementEnd(parser);
            setInfo(lang, text);
        }

        else if (XML_TAG_ADVICE.equals(elementName))
        {
            String lang = parser.getAttributeValue(null, "lang");
            String text = parser.getAttributeValue(null, "text");
            DefinitionFactory.jumpToElementEnd(parser);
            setAdvice(lang, text);
        }


        else if (XML_TAG_OPTION_LIST.equals(elementName)) {
            String optionsClassName = parser.getAttributeValue(null, "class");

            if (optionsClassName != null) {
                // parse OptionListFactory
                try {
                    // A public static getInstance returning an OptionListFactory is preferred, and
                    // the first static match wins. Without one, a new instance is created
                    // reflectively.
                    Class<?> factoryClass = Class.forName(optionsClassName);
                    List<Method> factoryMethods = ReflectionHelper.findMatchingReturningMethods(factoryClass, "getInstance", OptionListFactory.class);
                    optionsFactory = null;
                    for (Method factoryMethod : factoryMethods) {
                        if (Modifier.isStatic(factoryMethod.getModifiers())) {
                            optionsFactory = (OptionListFactory) factoryMethod.invoke(null);
                            break;
                        }
                    }
                    if (optionsFactory == null) {
                        optionsFactory = (OptionListFactory) ReflectionHelper.createInstance(factoryClass);
                    }
                    // The return skips the static option parsing below. Any failure here,
                    // including one from parameter parsing, is wrapped into a DefinitionException
                    // that names the class.
                    DefinitionFactory.parseParameters(parser, optionsFactory.getParameterConfig(), null, getDefinitionContext());
                    return;
                }
                catch (Exception e) {
                    throw new DefinitionException("could not load OptionListFactory " + optionsClassName, e);
                }
            }

            // parse static options and calculators
            List parsedOptions = parseOptions(parser);
            for (Object parsedOption : parsedOptions) {
                if (parsedOption instanceof Calculator) {
                    this.optionsFactory = new CalculatedOptions(parsedOptions);
                    break;
                }
            }
            if (this.optionsFactory == null) {
                // create no switch-case-options-list and use static options in this case
                this.options = parsedOptions;
            }
        }

        else if (XML_TAG_OPTION_TREE.equals(elementName))
        {
            String treeClassName = parser.getAttributeValue(null, "class");

            // Without a class attribute the element is accepted and nothing from it is read.
            if (treeClassName != null) {
                // parse TreeFactory
                try {
                    this.treeFactory = (TreeFactory) ReflectionHelper.createInstance(Class.forName(treeClassName));
                    DefinitionFactory.parseParameters(parser, treeFactory.getParameterConfig(), null, getDefinitionContext());
                }
                catch (Exception e) {
                    throw new DefinitionException("could not load TreeFactory " + treeClassName, e);
                }
                return;
            }
        }

        else if (XML_TAG_DEFAULT.equals(elementName) || XML_TAG_DEFAULT_FROM_CALCULATOR.equals(elementName))
        {
            parseDefaultDefinition(parser, getDefinitionContext(), XML_TAG_DEFAULT_FROM_CALCULATOR.equals(elementName));
        }

        else if (XML_TAG_LABEL_PRESENTER.equals(elementName)) {
            Pair<RenderType, ElementPresenter> presenterInfo = parsePresenterDefinition(parser, this.formDefinition);
            this.setLabelPresenter(presenterInfo.first, presenterInfo.second);
        }

        else if (XML_TAG_RENDERER.equals(elementName))
        {
            parseRendererDefinition(parser, this.formDefinition);
        }

        else
            throw new DefinitionException("undefined element '" + elementName + "' in component '" + this.name + "'");
    }

    private Boolean getDynamicAttribute(XMLStreamReader parser) {
        return DefinitionFactory.getBooleanAttribute(parser, XML_ATTR_DYNAMIC);
    }

    private List parseOptions(XMLStreamReader parser) throws XMLStreamException, DefinitionException {
        List<Object> options = new ArrayList<Object>();
        Calculator calculator;
        while ((calculator = CalculatorFactory.parseNextCalculator(parser, getDefinitionContext())) != null) {
            // OptionCalculators are resolved into a fixed Option once, at definition time. All
            // other calculators stay in the list to be evaluated later.
            if (calculator instanceof OptionCalculator) {
                options.add(((OptionCalculator) calculator).getOption(this.getDefinitionContext()));
            }
            else {
                options.add(calculator);
            }
        }
        return options;
    }

    /**
     * An activate value other than "oninit" or "onrender", or none at all, leaves the current
     * activation unchanged. overwrite is only enabled by the exact string "true".
     */
    private void parseDefaultDefinition(XMLStreamReader parser, DefinitionContext definition, boolean defaultFromCalculator) throws XMLStreamException, DefinitionException {
        String activationString = parser.getAttributeValue(null, "activate");
        if ("oninit".equals(activationString))
            this.defaultActivation = DefaultActivation.ON_INIT;
        else if ("onrender".equals(activationString))
            this.defaultActivation = DefaultActivation.ON_RENDER;

        this.overwriteValue = "true".equals(parser.getAttributeValue(null, "overwrite"));

        setUseDefaultFromCalculator(defaultFromCalculator);
        // If there is no calculator child, the tag is already closed and the default becomes an
        // empty-string constant. With one or more calculators, only the first is used and the rest
        // are read and dropped.
        Calculator defaultCalculator = CalculatorFactory.parseNextCalculator(parser, definition);

        boolean tagClosed = false;
        if (defaultCalculator == null) {
            defaultCalculator = new ConstantCalculator("");
            tagClosed = true;
        }

        setDefaultValue(defaultCalculator);

        if (!tagClosed && defaultValue != null) {
            // More then one calculator for default value is superfluous.
            // Read them all but don't use them !!
            CalculatorFactory.ignoreNextCalculators(parser, definition);
        }
    }

    @SuppressWarnings("unchecked")
    private void parseRendererDefinition(XMLStreamReader parser, FormDefinition formDefinition) throws XMLStreamException, DefinitionException
    {
        String className = parser.getAttributeValue(null, "class");
        String normalizeInput = DefinitionFactory.getAttributeValue(parser, "normalize-input", "normalizeInput");
        String popupEvent = parser.getAttributeValue(null, "popup");
        String popupLabelKey = DefinitionFactory.getAttributeValue(parser, "popup-label-key", "popupLabelKey");
        String popupTitle = DefinitionFactory.getAttributeValue(parser, "popup-title", "popupTitle");
        String popupTitleKey = DefinitionFactory.getAttributeValue(parser, "popup-title-key", "popupTitleKey");
        String popupInfoKey = parser.getAttributeValue(null, "popup-info-key");
        String popupKeepOpen = DefinitionFactory.getAttributeValue(parser, "popup-on-change-keep-open", "popupOnChangeKeepOpen");
        String styleClass = DefinitionFactory.getAttributeValue(parser, "style-class", "styleClass");

        try
        {
            // The render type is null only when there is no type attribute and the class name
            // contains a dot. The form default is not used in that case.
            RenderType renderType = getRenderType(parser, formDefinition, className);

            ComponentRenderer renderer;
            if (className == null)

                renderer = RendererFactory.createDefaultRenderer(renderType, getType());
            else
                renderer = RendererFactory.createRenderer(renderType, className);

            // upgrade renderType if it is a simple HTML renderer
            if (renderType == null && renderer instanceof HtmlComponentRenderer) {
                renderType = RenderType.HTML;
            }

            // The value is compared ignoring case, and a missing attribute means false.
            renderer.setNormalizeInput("true".equalsIgnoreCase(normalizeInput));
            DefinitionFactory.parseParameters(parser, renderer.getParameterConfig(), renderer, getDefinitionContext());
            if (renderer instanceof HtmlComponentRenderer)
                ((HtmlComponentRenderer)renderer).setCustomStyleClass(styleClass);

            renderer.setPopup(popupEvent);
            renderer.setPopupLabel(formDefinition.getI18nMessage(popupLabelKey));
            renderer.setPopupTitle(formDefinition.getI18nText(popupTitle, popupTitleKey));
            renderer.setPopupInfo(formDefinition.getI18nMessage(popupInfoKey));

            // Only an explicit attribute changes keep-open, so the renderer's own default stays
            // when the attribute is absent.
            if (popupKeepOpen != null)
                renderer.setPopupKeepOpen(Boolean.valueOf(popupKeepOpen));

            // A second renderer element for the same render type is added to the first renderer
            // instead of replacing it.
            addRenderer(renderType, renderer);
        }
        catch (Throwable t) {
            throw new DefinitionException("could not create instance for renderer " + className, t);
        }

    }

    private Pair<RenderType, ElementPresenter> parsePresenterDefinition(XMLStreamReader parser, FormDefinition formDefinition) throws XMLStreamException, DefinitionException
    {
        String className = parser.getAttributeValue(null, "class");

        try {

            // The render type is resolved before the class check, so a missing form default render
            // type is reported before a missing class.
            RenderType renderType = getRenderType(parser, formDefinition, className);
            if (className == null)
                throw new DefinitionException("class attribute is required for presenter definition");

            ElementPresenter presenter = RendererFactory.createPresenter(renderType, className);

            // upgrade renderType if it is a simple HTML presenter
            if (renderType == null && presenter instanceof HtmlPresenter) {
                renderType = RenderType.HTML;
            }

            // Presenters that are not a ParameterConfiguration pass a null configuration. A
            // NullPointerException from parseParameters is therefore reported as parameter
            // elements on such a presenter.
            ParameterConfiguration presenterConfig = (presenter instanceof ParameterConfiguration ? (ParameterConfiguration) presenter : null);
            try {
                DefinitionFactory.parseParameters(parser, presenterConfig, null, getDefinitionContext());
            }
            catch (NullPointerException npe) {
                throw new DefinitionException(
                        "presenter " + className
                        + " is not a ParameterConfiguration class and must not contain parameter elements"
                );
            }

            return new Pair<RenderType, ElementPresenter>(renderType, presenter);

        }
        catch (Throwable t) {
            throw new DefinitionException("could not create instance for presenter " + className, t);
        }
    }


    static RenderType getRenderType(XMLStreamReader parser, FormDefinition formDefinition, String className) throws DefinitionException {
        String renderTypeName = parser.getAttributeValue(null, "type");
        return getRenderType(renderTypeName, formDefinition, className);
    }

    /**
     * creates a RenderType for a render type name.
     * The type is used to suggest which library should be addressed for rendering.
     * The connector may decide which RenderType to use in its definition.
     *
     * @param renderTypeAttribute name of RenderType, which should be used (this may be the
     *  component specific renderType or the forms defaultRenderType)
     * @param className className of the renderer (could be null if it shall be auto created)
     * @return {@link RenderType} or null if no type is set
     * @throws DefinitionException if className is null or empty and no renderType is defined,
     *  because otherwise RenderType is the className of the renderer and no render type is neccessary
     */
    static RenderType getRenderType(String renderTypeAttribute, FormDefinition formDefinition, String className) throws DefinitionException {
        // A null type is resolved from the form default only when the class name is absent or has
        // no dot. Example: no type and class "DateRenderer" gives the form default type. No type
        // and class "x.y.DateRenderer" returns null. If the form default is needed and missing,
        // this throws.
        RenderType renderType = RenderType.getType(renderTypeAttribute);

        if (renderType == null && (className == null || !className.contains("."))) {
            // renderType is no type
            // TODO: only fork if className == null or className with '.', but every time it is a class name !?
            renderType = formDefinition.getDefaultRenderType();
            if (renderType == null) {
                throw new DefinitionException("no default render type defined");
            }
        }

        return renderType;
    }

    /**
     * sets an i18n resource key to the label text
     * This is used to initialize the components label. The key will be read from the
     * forms i18n bundle.
     *
     * @param labelKey key for a ResourceBundle entry
     */
    public void setLabelKey(String labelKey) {
        // A null key clears the label message by passing a null bundle as well.
        I18n bundle = (labelKey == null ? null : formDefinition.getI18nBundle());
        this.label.setI18nMessage(labelKey, bundle);
    }

    /**
     * adds the label text to the given locale
     * This is usually used read out from the form definition xml
     *
     * @param lang language code to identify a specific translation
     * @param text label text in the given language / translation
     */
    public void setLabel(String lang, String text) {
        this.label.setText(lang, text);
    }

    public <P extends ElementPresenter> void setLabelPresenter(RenderType<?, P> renderType, ElementPresenter presenter) {
        this.type2labelPresenter.put(renderType, presenter);
    }

    /**
     * indicates whether this component has a label or not.
     * This is usefull to decide if there should be a label tag, so that the defined configurations are applied or not
     * @return true if any label, key or reference is set
     */
    public boolean hasLabel(RenderType renderType) {
        return !(this.label.isEmpty()) || this.type2labelPresenter.containsKey(renderType);
    }

    /**
     * retrieves a text for a specified locale
     * @param locale specific locale or default locale if null
     * @return i18n text for the locale or null if the text is not initialized or does not provide the locale
     */
    public String[] getLabel(Locale locale) {
        return this.label.getText(locale);
    }

    public <P extends ElementPresenter> P getLabelPresenter(RenderType<?, P> renderType) {
        return (P) this.type2labelPresenter.get(renderType);
    }

    /**
     * sets an i18n resource key to the info text
     * This is used to initialize the components info text. The key will be read from the
     * forms i18n bundle.
     *
     * @param infoKey key for a ResourceBundle entry
     */
    public void setInfoKey(String infoKey) {
        I18n bundle = (infoKey == null ? null : formDefinition.getI18nBundle());
        this.info.setI18nMessage(infoKey, bundle);
    }

    /**
     * adds the info text to the given locale
     * This is usually used read out from the form definition xml
     *
     * @param lang language code to identify a specific translation
     * @param text info text in the given language / translation
     */
    public void setInfo(String lang, String text) {
        this.info.setText(lang, text);
    }

    /**
     * retrieves info for a specified locale
     * @param locale specific locale or default locale if null
     * @return i18n text for the locale or null if the text is not initialized or does not provide the locale
     */
    public String[] getInfo(Locale locale) {
        return this.info.getText(locale);
    }

    /**
     * sets an i18n resource key to the advice text
     * This is used to initialize the components advice text. The key will be read from the
     * forms i18n bundle.
     *
     * @param adviceKey key for a ResourceBundle entry
     */
    public void setAdviceKey(String adviceKey) {
        I18n bundle = (adviceKey == null ? null : formDefinition.getI18nBundle());
        this.advice.setI18nMessage(adviceKey, bundle);

        // A key or text switches the advice type to "text". A null leaves the current advice type
        // as it is.
        if (adviceKey != null)
            setAdviceType("text");
    }

    /**
     * adds the advice text to the given locale
     * This is usually used read out from the form definition xml
     *
     * @param lang language code to identify a specific translation
     * @param text advice text in the given language / translation
     */
    public void setAdvice(String lang, String text) {
        this.advice.setText(lang, text);

        if (text != null)
            setAdviceType("text");
    }

    /**
     * retrieves advice for a specified locale
     * @param locale specific locale or default locale if null
     * @return i18n text for the locale or null if the text is not initialized or does not provide the locale
     */
    public String[] getAdvice(Locale locale) {
        return this.advice.getText(locale);
    }

    public void setInfoType(String infoType) {
        this.infoType = InfoType.getInfoType(infoType);
    }

    public void setInfoType(InfoType infoType) {
        this.infoType = infoType;
    }

    /**
     * An unset info type falls back to the form-wide one, and the same pattern holds for the
     * advice type, advice mode and default activation.
     */
    public InfoType getInfoType() {
        if (this.infoType == null)
            return this.formDefinition.getInfoType();

        return this.infoType;
    }

    public void setAdviceType(String adviceType) {
        this.adviceType = FormDefinition.AdviceType.getInstance(adviceType);
    }

    public void setAdviceType(FormDefinition.AdviceType adviceType) {
        this.adviceType = adviceType;
    }

    public FormDefinition.AdviceType getAdviceType() {
        if (this.adviceType == null)
            return this.formDefinition.getAdviceType();
        else
            return this.adviceType;
    }

    public FormDefinition.AdviceMode getAdviceMode() {
        if (this.adviceMode == null)
            return this.formDefinition.getAdviceMode();
        else
            return this.adviceMode;
    }

    public void setAdviceMode(FormDefinition.AdviceMode adviceMode) {
        this.adviceMode = adviceMode;
    }

    /**
     * retrieves the components calculator by calculation type
     * @param type the calculation type
     * @return exit calculator or normal calculator by calculation type
     */
    public Calculator getCalculator(FormDefinition.DependenceType type) {
        // Every dependence type other than EXIT_CALCULATION gets the normal calculator.
        if (type == FormDefinition.DependenceType.EXIT_CALCULATION)
            return getExitCalculator();

        return this.calculator;
    }

    public Calculator getCalculator() {
        return this.calculator;
    }

    /**
     * sets the calculator of this component
     */
    public void setCalculator(Calculator calculator) {
        this.calculator = calculator;
    }

    public Calculator getExitCalculator() {
        return this.exitCalculator;
    }

    /**
     * Searched in the order calculator, exit calculator, then a calculator used as default value;
     * the first name match wins. localName must not be null once a calculator is present.
     */
    public Calculator getNamedCalculator(String localName) {
        if (this.calculator != null && localName.equals(this.calculator.getName()))
            return this.calculator;
        if (this.exitCalculator != null && localName.equals(this.exitCalculator.getName()))
            return this.exitCalculator;
        if (this.defaultValue instanceof Calculator && localName.equals(((Calculator)this.defaultValue).getName()))
            return (Calculator) this.defaultValue;

        return null;
    }

    /**
     * sets the exit calculator of this component and inform {@link FormDefinition} about
     * a new or removed exit calculator only if that has changed
     */
    public void setExitCalculator(Calculator calculator) {
        // FormDefinition keeps a count of components that have an exit calculator. It changes only
        // on a switch between null and non-null, so replacing one calculator with another keeps
        // the count. Example: null to A adds 1, A to B adds nothing, B to null subtracts 1.
        if (this.exitCalculator == null && calculator != null)
            this.formDefinition.incExitCalculatorCount();
        else if (this.exitCalculator != null && calculator == null)
            this.formDefinition.decExitCalculatorCount();

        this.exitCalculator = calculator;
    }

    /**
     * retrieves the validator of this component
     */
    public ReferredComponentValidator getValidator() {
        return this.validator;
    }

    /**
     * sets the validator of this component
     */
    public void setValidator(ReferredComponentValidator validator) {
        this.validator = validator;
    }

    /**
     * retrieves the hide validator of this component
     */
    public ReferredComponentValidator getHiddenValidator() {
        return this.hiddenValidator;
    }

    /**
     * indicator, that this component is never visible / never renderd
     * @return true when hiddenValidator is set and no nested validator exists
     */
    public boolean isAlwaysHidden() {
        // A hidden validator with no nested validators, as created by setIsHidden(true), hides the
        // component in every case.
        return (this.hiddenValidator != null && !this.hiddenValidator.containsNestedValidator());
    }

    /**
     * retrieves the relevance validator of this component
     */
    public ValidationProcessor getRelevantValidator() {
        return this.relevantValidator;
    }

    /**
     * retrieves the read only validator of this component
     */
    public ReferredComponentValidator getReadonlyValidator() {
        return this.readonlyValidator;
    }

    /**
     * adds a required validator to the validator of this component
     */
    public void setRequired() {
        // The validator is created on first use. Each call adds another RequiredValidator, so
        // calling twice adds two.
        if (this.validator == null)
            this.validator = new ReferredComponentValidator(this.name);

        this.validator.addValidator(new RequiredValidator());
    }

    public boolean isRequired() {
        return this.validator != null &&  this.validator.containsRequiredValidator();
    }

    /**
     * sets the hide validator of this component
     * The component is hidden and will not be rendered, if validator returns true
     */
    public void setHiddenValidator(ReferredComponentValidator validator) {
        // The custom flag is set even for a null validator. setIsHidden does not set it, so hidden
        // states made there never count as a dynamic hidden validator.
        this.hiddenValidator = validator;
        this.hasCustomHiddenValidator = true;
    }

    public void setIsHidden(boolean hidden) {
        // A validator with no nested validators makes isAlwaysHidden() true. null removes hiding.
        if (hidden)
            this.hiddenValidator = new ReferredComponentValidator(this.name);
        else
            this.hiddenValidator = null;
    }

    /**
     * sets the relevance validator of this component
     */
    public void setRelevantValidator(ReferredComponentValidator validator) {
        this.relevantValidator = validator;
    }

    public void setIsRelevant(boolean relevant) {
        // null means relevant without condition. Not relevant is expressed by a FalseValidator,
        // not by null.
        if (relevant) {
            this.relevantValidator = null;
        }
        else
            this.relevantValidator = new FalseValidator();
    }

    /**
     * sets the readonly validator of this component
     * The component is readonly, if validator returns true
     */
    public void setReadonlyValidator(ReferredComponentValidator validator) {
        // Same rule as the hidden validator. Only this setter marks the readonly validator as
        // custom, and setIsReadonly does not.
        this.readonlyValidator = validator;
        this.hasCustomReadonlyValidator = true;
    }

    public void setIsReadonly(boolean readonly) {
        if (readonly)
            this.readonlyValidator = new ReferredComponentValidator(this.name);
        else
            this.readonlyValidator = null;
    }

    /**
     * Replaces any renderer for this type, whereas addRenderer chains onto an existing one. A null
     * renderer leaves everything unchanged.
     */
    public void setRenderer(RenderType forType, ComponentRenderer renderer) {
        if (renderer != null) {
            this.type2renderer.put(forType, renderer);
            this.formDefinition.registerRenderer(renderer);
        }
    }

    public void addRenderer(RenderType forType, ComponentRenderer renderer) {
        if (renderer == null)
            return;

        ComponentRenderer oldRenderer = type2renderer.get(forType);
        if (oldRenderer != null)
            oldRenderer.addRenderer(renderer);
        else
            type2renderer.put(forType, renderer);

        formDefinition.registerRenderer(renderer);
    }

    public <R extends ComponentRenderer> void addSubRenderer(RenderType<R,?> forType, R renderer) throws IllegalAccessException, InstantiationException, ClassNotFoundException {
        if (renderer == null)
            return;

        ComponentRenderer mainRenderer = this.type2renderer.get(forType);
        // If no main renderer exists for the type, a default one for this component type is
        // created. Only the sub renderer is registered with the form.
        if (mainRenderer == null) {
            mainRenderer = RendererFactory.createDefaultRenderer(forType, this.type);
            this.type2renderer.put(forType, mainRenderer);
        }

        mainRenderer.addRenderer(renderer);

        this.formDefinition.registerRenderer(renderer);
    }

    public <R extends ComponentRenderer> R getRenderer(RenderType<R,?> type) {
        return (R) type2renderer.get(type);
    }

    /**
     * keySet returns a live view of the map, so renderers added later show up in it.
     */
    public Set<RenderType> getRegisteredRendererTypes() {
        return this.type2renderer.keySet();
    }


    /**
     * The list is only created on the first add, so non-null here means at least one affected
     * component.
     */
    public boolean valueAffectsOtherValidation() {
        return this.getAffectedValidations() != null;
    }

    /**
     * A null flag means it was not set on this component, and the form-wide setting applies.
     */
    private boolean hasDynamicValidation() {
        if (this.dynamicValidation == null)
            return this.formDefinition.hasDynamicValidation();

        return this.dynamicValidation.booleanValue();
    }

    final boolean hasDynamicHidden() {
        if (this.dynamicHidden == null)
            return this.formDefinition.hasDynamicHidden();

        return this.dynamicHidden.booleanValue();
    }

    /**
     * True only for a hidden validator set through setHiddenValidator while dynamic hidden is
     * enabled here or on the form.
     */
    public boolean hasDynamicHiddenValidator() {
        return this.hasCustomHiddenValidator && hasDynamicHidden();
    }

    final boolean hasDynamicReadonly() {
        if (this.dynamicReadonly == null)
            return this.formDefinition.hasDynamicReadonly();

        return this.dynamicReadonly.booleanValue();
    }

    public boolean hasDynamicReadonlyValidator() {
        return this.hasCustomReadonlyValidator && hasDynamicReadonly();
    }

    public void setDynamicValidation(Boolean dynamicValidation) {
        this.dynamicValidation = dynamicValidation;
    }

    public void setDynamicHidden(Boolean dynamicHidden) {
        this.dynamicHidden = dynamicHidden;
    }

    public void setDynamicReadonly(Boolean dynamicReadonly) {
        this.dynamicReadonly = dynamicReadonly;
    }

    // TODO: consolidate:
    // depends on <=> triggered by list for dependence
    // affected <=> trigger list for dependence

    public List<HierarchicName> calculationDependsOn() {
        // Computed once, on the first call after a calculator exists. A calculator set later
        // through setCalculator does not refresh a list that is already cached.
        if (this.calculationDependsOn == null && this.calculator != null)
        	this.calculationDependsOn = convertToAbsoluteNames(CalculatorFactory.getComponentDependencies(Arrays.asList(this.calculator)));

        return this.calculationDependsOn;
    }

    /**
     * creates a list of all components which value changes change this components calculation value
     * these are all components directly of via options-list / -tree indirectly triggering this components value calculation
     * @param form FormDefinition is neccessary to get option-list - / tree factories from components
     * @return compned List of all components triggering this components value calculation or null if none
     */
    public List<HierarchicName> calculationTriggeredByValueChange(FormDefinition form) {
        // Starting from null makes addAllToList copy the first list, so the additions below never
        // go into the stored trigger matrix cell. The result stays null if nothing triggers this
        // calculation.
        List<HierarchicName> calcTriggeredOnValueChange = addAllToList(null, calculationTriggeredBy(FormDefinition.EventType.VALUE_CHANGED));

        // components optionList / -tree might trigger calculation
        List<HierarchicName> triggerComponents = calculationTriggeredBy(FormDefinition.EventType.OPTIONS_CHANGED);
        if (triggerComponents != null) {
            // check, if triggered on option-list- / tree-change triggers option-list- / tree-calculations and add them to the calculations
            for (HierarchicName triggerComponent : triggerComponents) {
                // Each trigger name must resolve to a component definition in the form. A missing
                // one throws a NullPointerException here.
                ComponentDefinition triggerdByDefinition = form.getComponentDefinition(triggerComponent);
                calcTriggeredOnValueChange = addAllToList(calcTriggeredOnValueChange, triggerdByDefinition.optionListDependsOn());
                calcTriggeredOnValueChange = addAllToList(calcTriggeredOnValueChange, triggerdByDefinition.optionTreeDependsOn());
            }
        }


        return calcTriggeredOnValueChange;
    }

    /**
     * The list from triggeredByMatrix is the stored cell itself, so this call turns the stored
     * names into absolute names in place rather than working on a copy.
     */
    List<HierarchicName> calculationTriggeredBy(FormDefinition.EventType eventType) {
        return this.convertToAbsoluteNames(this.triggeredByMatrix.get(FormDefinition.DependenceType.CALCULATION, eventType));
    }

    public void addCalculationTrigger(HierarchicName triggerComponent, FormDefinition.EventType eventType) {
        addActionTrigger(FormDefinition.DependenceType.CALCULATION, triggerComponent, eventType);
    }

    void addActionTrigger(FormDefinition.DependenceType actionType, HierarchicName triggerComponent, FormDefinition.EventType eventType) {
        List<HierarchicName> triggeredBy = this.triggeredByMatrix.getOrCreate(actionType, eventType);
        triggeredBy.add(triggerComponent);
    }

    public List<HierarchicName> exitCalculationDependsOn() {
        if (this.exitCalculationDependsOn == null && this.exitCalculator != null)
            this.exitCalculationDependsOn = convertToAbsoluteNames(CalculatorFactory.getComponentDependencies(Arrays.asList(this.exitCalculator)));

        return this.exitCalculationDependsOn;
    }

    List<HierarchicName> optionListDependsOn() {
        if (this.optionListDependsOn == null && this.optionsFactory != null)
            this.optionListDependsOn = convertToAbsoluteNames(this.optionsFactory.getComponentDependencies());

        return this.optionListDependsOn;
    }

    List<HierarchicName> optionTreeDependsOn() {
        if (this.optionTreeDependsOn == null && this.treeFactory != null)
            this.optionTreeDependsOn = convertToAbsoluteNames(this.treeFactory.getComponentDependencies());

        return this.optionTreeDependsOn;
    }

    /**
     * creates a list of all components which value changes change this components options calculation value
     * form option-list and / or option-tree
     * @return compned list of all components triggering this components options calculation or null if none
     */
    public List<HierarchicName> optionsDependsOn() {
        // Returns null when there is neither an option-list factory nor a tree factory, even with
        // static options. With factories that have no dependencies, the result is an empty list.
        if (!hasOptions())
            return null;

        List<HierarchicName> result = new ArrayList<HierarchicName>(4);
        // add optionList and Tree if they exist
        List<HierarchicName> nameList = optionListDependsOn();
        if (nameList != null)
            result.addAll(nameList);

        nameList = optionTreeDependsOn();
        if (nameList != null)
            result.addAll(nameList);

        return result;
    }

    public List<HierarchicName> validationDependsOn() {
        // The list is only built while hasDynamicValidation() is true. Otherwise this returns null
        // even when the validator has dependencies, and a later call that sees dynamic validation
        // fills the cache then.
        if (hasDynamicValidation() && this.validationDependsOn == null && this.validator != null)
            this.validationDependsOn = convertToAbsoluteNames(this.validator.dependsOnComponents(this.name));

        return this.validationDependsOn;
    }

    public final List<HierarchicName> hiddenDependsOn() {
        if (hasDynamicHidden() && this.hiddenDependsOn == null && this.hiddenValidator != null)
            this.hiddenDependsOn = convertToAbsoluteNames(this.hiddenValidator.dependsOnComponents(this.name));

        return this.hiddenDependsOn;
    }

    public final List<HierarchicName> readonlyDependsOn() {
        if (hasDynamicReadonly() && this.readonlyDependsOn == null && this.readonlyValidator != null)
            this.readonlyDependsOn = convertToAbsoluteNames(this.readonlyValidator.dependsOnComponents(this.name));

        return this.readonlyDependsOn;
    }

    /**
     * Rewrites the given list in place and returns that same list, so callers that pass a list
     * stored in a trigger matrix change the stored entries to absolute names. A null list passes
     * through as null.
     */
    List<HierarchicName> convertToAbsoluteNames(List<HierarchicName> dependsOn) {
        if (dependsOn != null)
            for (int i = 0; i < dependsOn.size(); i++) {
                HierarchicName hierarchicName = dependsOn.get(i);
                hierarchicName = this.getName().makeAbsoluteName(hierarchicName);
                dependsOn.set(i, hierarchicName);
            }
        return dependsOn;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;

        // An explicit NEVER is cleared once a default is set, so getDefaultActivation falls back
        // to the form-wide setting.
        if (this.defaultActivation == DefaultActivation.NEVER)
            this.defaultActivation = null;
    }

    public void overwriteWithDefaultValue(boolean overwriteValue) {
        this.overwriteValue = overwriteValue;
    }

    /**
     * if there is no specific calculator for a default value, it may be configured to be taken from
     * the components calculator, which is then called a YY time.
     * usefull vor e.g. date field, where actual date should be set as default value which needs
     * to be updated not only during page initiation but also on any other component value change on the
     * page.
     *
     * @param defaultFromCalculator true to use the calculator as default
     */
    public void setUseDefaultFromCalculator(boolean defaultFromCalculator) {
        this.useDefaultFromCalculator = defaultFromCalculator;
    }

    /**
     * When the default comes from the calculator, the component's calculator is evaluated on every
     * call. Without a calculator this logs a warning and returns null. component is only used on
     * the calculator paths; a plain default value is returned as is.
     */
    public Object getDefaultValue(FormComponent component) {
        if (isUseDefaultFromCalculator()) {
            
           Calculator calculator = getCalculator();
           
           if (calculator == null) {
                logger.warn("no calculator defined to be used as default value calculator for component " + getName());
                return null;
        	} else {
        		return calculator.getValue(component.getContext().getDataContext());
            }
        }
        else if (this.defaultValue instanceof Calculator ) {
            DataContext dataContext = component.getContext().getDataContext();

            return ((Calculator)this.defaultValue).getValue(dataContext);
        }
        else
            return this.defaultValue;
    }

    /**
     * retrieves DefaultActivation-setting, falling back to the forms setting if none is set
     */
    public DefaultActivation getDefaultActivation() {
        if (this.defaultActivation == null)
            return this.formDefinition.getDefaultActivation();
        else
            return this.defaultActivation;
    }

    public boolean overwriteInitialValue() {
        return overwriteValue;
    }

    /**
     * Set by the "default-from-calculator" tag. It then overrides any default value in
     * getDefaultValue.
     */
    private boolean isUseDefaultFromCalculator() {
        return this.useDefaultFromCalculator;
    }

    public void setOptionsFactory(OptionListFactory optionsFactory) {
        this.optionsFactory = optionsFactory;
    }

    public void setOptions(List<Option> options) {
        this.options = options;
    }

    public void setTreeFactory(TreeFactory treeFactory) {
        this.treeFactory = treeFactory;
    }

    boolean hasOptionList() {
        return this.optionsFactory != null;
    }

    boolean hasOptionTree() {
        return this.treeFactory != null;
    }

    boolean hasOptions() {
        return this.optionsFactory != null || this.treeFactory != null;
    }

    boolean hasStaticOptions() {
        return this.options != null;
    }

    /**
     * A factory takes precedence over static options. If neither is set, this returns null.
     */
    Iterable<Option> getOptions(RuntimeParameters parameters, ComponentContext cContext) {
        if (this.optionsFactory != null)
            return (Iterable<Option>) this.optionsFactory.getOptions(parameters, cContext.getDataContext());
        else
            return options;
    }

    TreeNodeFactory getOptionTree(RuntimeParameters parameters, ComponentContext cContext) {
        if (this.treeFactory != null)
            return this.treeFactory.getNodeFactory(parameters, cContext.getDataContext());
        else
            return null;
    }


    public RandomOptionAccess getRandomOptionAccess() {
        if (this.optionsFactory instanceof RandomOptionAccess)
            return (RandomOptionAccess) this.optionsFactory;

        return null;
    }

    void addAffectedValidation(HierarchicName affectedName) {
        this.affectedValidation = addAffectedComponentName(this.affectedValidation, affectedName);
    }

    void addAffectedHidden(HierarchicName affectedName) {
        this.affectedHidden = addAffectedComponentName(this.affectedHidden, affectedName);
    }

    void addAffectedReadonly(HierarchicName affectedName) {
        this.affectedReadonly = addAffectedComponentName(this.affectedReadonly, affectedName);
    }

    void addAffectedCalculation(HierarchicName affectedName) {
        addAffectedComponentAction(affectedName,  FormDefinition.DependenceType.CALCULATION, FormDefinition.EventType.VALUE_CHANGED);
    }

    void addAffectedExitCalculation(HierarchicName affectedName) {
        this.affectedExitCalculation = addAffectedComponentName(this.affectedExitCalculation, affectedName);
    }

    void addAffectedOptionListCalculation(HierarchicName affectedName) {
        this.affectedOptionListCalculation = addAffectedComponentName(this.affectedOptionListCalculation, affectedName);
    }

    void addAffectedOptionTreeCalculation(HierarchicName affectedName) {
        this.affectedOptionTreeCalculation = addAffectedComponentName(this.affectedOptionTreeCalculation, affectedName);
    }

    /**
     * The affected renderer ids are grouped by render type and affected component. The map is
     * created on the first call, and each id set starts with capacity 2.
     */
    void addAffectedRenderer(RenderType renderType, HierarchicName affectedName, int rendererId) {
        if (this.affectedRenderer == null) {
            this.affectedRenderer = new TwoKeyMap<RenderType, HierarchicName, IntSet>() {
                public IntSet createValue(RenderType key1, HierarchicName key2) {
                    return new IntArraySet(2);
                }
            };
        }

        IntSet affectedRendererIds = this.affectedRenderer.getOrCreate(renderType, affectedName);

        affectedRendererIds.add(rendererId);
    }

    private List<HierarchicName> addAffectedComponentName(List<HierarchicName> affectedComponents, HierarchicName affectedName) {
        if (affectedComponents == null)
            affectedComponents = new ArrayList<HierarchicName>();

        affectedComponents.add(affectedName);

        return affectedComponents;
    }

    private void addAffectedComponentAction(HierarchicName affectedName, FormDefinition.DependenceType affectedAction, FormDefinition.EventType triggerdByAction) {
        List<HierarchicName> affectedList = this.affectedMatrix.getOrCreate(affectedAction, triggerdByAction);
        affectedList.add(affectedName);
    }

    void addTriggeredComponentAction(HierarchicName affectedName, FormDefinition.DependenceType affectedAction, FormDefinition.EventType triggerdByAction)
    {
        List<HierarchicName> affectedList = this.triggerMatrix.getOrCreate(affectedAction, triggerdByAction);
        affectedList.add(affectedName);
    }

    public List<HierarchicName> getAffectedValidations() {
        return this.affectedValidation;
    }

    public List<HierarchicName> getAffectedHidden() {
        return this.affectedHidden;
    }

    public List<HierarchicName> getAffectedReadonly() {
        return this.affectedReadonly;
    }

    public List<HierarchicName> getAffectedCalculations() {
        return this.affectedMatrix.get(FormDefinition.DependenceType.CALCULATION, FormDefinition.EventType.VALUE_CHANGED);
    }

    public List<HierarchicName> getTriggeredComponents(FormDefinition.DependenceType affectedAction, FormDefinition.EventType triggeredByAction)
    {
        return this.triggerMatrix.get(affectedAction, triggeredByAction);
    }

    public boolean hasValueAffectedActions() {
        return hasAffectedActions(FormDefinition.EventType.VALUE_CHANGED);
    }

    private boolean hasAffectedActions(FormDefinition.EventType triggeredByAction)
    {
        // If either matrix holds any dependence for this event type, the answer is true without
        // checking the plain lists. Otherwise only a non-empty affected list counts.
        // affectedRenderer is not looked at here.
        if (!this.affectedMatrix.containsSecondKey(triggeredByAction)
                && !this.triggeredByMatrix.containsSecondKey(triggeredByAction))
            return
                   hasElement(this.affectedValidation) || hasElement(this.affectedHidden)
                || hasElement(this.affectedReadonly) || hasElement(this.affectedExitCalculation)
                || hasElement(this.affectedOptionListCalculation) || hasElement(this.affectedOptionTreeCalculation);

        return true;
    }

    private boolean hasElement(List<HierarchicName> affectedList) {
        return affectedList != null && !affectedList.isEmpty();
    }

    /**
     * retrieves all calculations that should be executed if this components value changes.
     * these are obiously all components calculators, which depend on this components value. But also
     * every components calculator which depend on other calculators with this components value as input.
     * So this method sums up all components and components calculators of this chain.
     *
     * @return all calculations that should be executed if this components value changes
     */
    public List<HierarchicName> getTriggeredCalculations()
    {
        // Copying first keeps the affectedMatrix cell unchanged when the triggerMatrix names are
        // appended. A name in both sources appears twice in the result.
        List<HierarchicName> componentNames = addAllToList(null, getAffectedCalculations());
        componentNames = addAllToList(componentNames, getTriggeredComponents(FormDefinition.DependenceType.CALCULATION, FormDefinition.EventType.VALUE_CHANGED));

        return componentNames;
    }

    /**
     * Merges addList into list and returns the list to keep using. A null list is replaced by a
     * new copy of addList, and a null addList leaves list unchanged, which may still be null.
     */
    private static <T> List<T> addAllToList(List<T> list, List<T> addList) {
        if (addList != null) {
            if (list == null)
                list = new ArrayList<T>(addList);
            else
                list.addAll(addList);
        }
        return list;
    }

    public List<HierarchicName> getAffectedExitCalculations() {
        return this.affectedExitCalculation;
    }

    public List<HierarchicName> getAffectedOptionListCalculations() {
        return this.affectedOptionListCalculation;
    }

    public List<HierarchicName> getAffectedOptionTreeCalculations() {
        return this.affectedOptionTreeCalculation;
    }

    public Map<HierarchicName, IntSet> getAffectedRenderer(RenderType renderType) {
        if (this.affectedRenderer == null)
            return null;

        return this.affectedRenderer.get(renderType);
    }

    /**
     * As in getCalculator, every type other than EXIT_CALCULATION maps to the normal calculation
     * list.
     */
    public List<HierarchicName> getAffectedCalculations(FormDefinition.DependenceType type) {
        if (type == FormDefinition.DependenceType.EXIT_CALCULATION)
            return getAffectedExitCalculations();
        else
            return getAffectedCalculations();
    }

    public String getCustomStyleClass() {
        return this.styleClass;
    }

    public void setCustomStyleClass(String styleClass) {
        this.styleClass = styleClass;
    }

    /**
     * Appends with one space in between. Example: "a" plus "b" gives "a b". An empty current value
     * is replaced.
     */
    public void addCustomStyleClass(String styleClass) {
        if (Strings.isEmpty(this.styleClass)) {
            this.styleClass = styleClass;
        }
        else
            this.styleClass = this.styleClass + " " + styleClass;
    }

    void setParentLayoutDefinition(LayoutDefinition inLayout) {
        this.parentLayoutDefinition = inLayout;

        // correct bound-to on direct parent
        if (this.parentLayoutDefinition != null && this.parentLayoutDefinition.isType(LayoutDefinition.LayoutType.CONTAINER)) {
            this.parentLayoutDefinition = new WrapperLayoutDefinition(this, this.parentLayoutDefinition);
        }
    }

    public LayoutDefinition getParentLayoutDefinition() {
        return this.parentLayoutDefinition;
    }


    /**
     * Two-key cache from dependence type and event type to component names. A cell is created on
     * the first getOrCreate, as a UniqueArrayList with initial capacity 2, and get returns the
     * stored list itself.
     */
    private static class TriggerMatrix extends TwoKeyMap<FormDefinition.DependenceType, FormDefinition.EventType,  List<HierarchicName>>
    {
        /**
         * Called by getOrCreate for a missing cell.
         */
        public List<HierarchicName> createValue(FormDefinition.DependenceType key1, FormDefinition.EventType key2) {
            return new UniqueArrayList<HierarchicName>(2);
        }
    }
}
