/*
 * Parses form XML into FormDefinition objects and caches them per file or per ResourceLoader path
 * together with the I18n bundle, reloading when the source reports a change. The public
 * loadDefinition overloads all end in a private overload that builds a StAX reader
 * (include-resolving for File and path sources, plain for streams). parseFormDefinition then walks
 * the events: form-level elements set properties directly, while component, group and repeat
 * elements descend through createAndParseComponentDefinition and parseComponent, which hand child
 * elements back to ComponentDefinition.handleElement. One ParseContext per parse carries the
 * layout and structure stacks, pushed on start tags and popped in checkForEndOfStructureElement.
 * completeDefinition runs only after the whole walk succeeds, and the parser is closed in every
 * case.
 */
package de.obvetec.forms;

import static javax.xml.stream.XMLStreamConstants.END_DOCUMENT;
import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

import de.obvetec.forms.calculator.Calculator;
import de.obvetec.forms.calculator.CalculatorFactory;
import de.obvetec.forms.connector.ConnectorConfiguration;
import de.obvetec.forms.connector.ConnectorConfigurationImpl;
import de.obvetec.forms.converter.ComponentConverter;
import de.obvetec.forms.converter.ConfigurableComponentConverter;
import de.obvetec.forms.converter.DefaultConverterFactory;
import de.obvetec.forms.render.ComponentRenderer;
import de.obvetec.forms.validator.DefinitionContext;
import de.obvetec.i18n.I18n;
import de.obvetec.util.ReflectionHelper;
import de.obvetec.util.ResourceLoader;
import de.obvetec.util.Strings;
import de.obvetec.util.TwoKeyMap;
import de.obvetec.util.concurrent.UniqueInstanceHolder;
import de.obvetec.util.naming.HierarchicName;
import de.obvetec.util.xml.xinclude.DataResource;
import de.obvetec.util.xml.xinclude.FileResource;
import de.obvetec.util.xml.xinclude.XIncludeStreamReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

/**
 * Factory to parse a <code>FormDefinition</code> from an xml file.
 * As caching buffer for reading xml files <code>TwoKeyMap</code>s
 * are used.
 */
public class DefinitionFactory {

    private static final Logger logger = Logger.getLogger(DefinitionFactory.class);

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static DefinitionFactory instance = null;


    /**
     * Attribute names read from the form XML. Where the parser passes both a hyphenated name and
     * its _OLD camelCase twin, the hyphenated one is tried first and the camelCase one only when
     * it is absent, via getAttributeValue or getBooleanAttribute.
     */
    public static final String XML_ATTR_VALUE        = "value";
    public static final String XML_ATTR_LABEL        = "label";
    public static final String XML_ATTR_LABELKEY_OLD = "labelKey";
    public static final String XML_ATTR_LABELKEY     = "label-key";
    static final       String XML_ATTR_INFO          = "info";
    static final       String XML_ATTR_INFOKEY_OLD   = "infoKey";
    static final       String XML_ATTR_INFOKEY       = "info-key";
    static final       String XML_ATTR_INFOTYPE_OLD  = "infoType";
    static final       String XML_ATTR_INFOTYPE      = "info-type";
    static final       String XML_ATTR_ADVICE           = "advice";
    static final       String XML_ATTR_ADVICEKEY_OLD    = "adviceKey";
    static final       String XML_ATTR_ADVICEKEY        = "advice-key";
    static final       String XML_ATTR_ADVICETYPE_OLD   = "adviceType";
    static final       String XML_ATTR_ADVICETYPE       = "advice-type";
    static final       String XML_ATTR_ADVICE_MODE      = "advice-mode";
    static final       String XML_ATTR_START_FOCUS      = "start-focus";
    public static final String XML_ATTR_STYLECLASS         = "style-class";
    static final       String XML_ATTR_STYLECLASS_OLD      = "styleClass";
    public static final String XML_ATTR_LOAD_FROM_CONNECTOR= "load-from-connector";

    private static final String XML_ATTR_SUBMISSION         = "submission";
    private static final String XML_ATTR_COMPONENT          = "component";
    private static final String XML_ATTR_NAME               = "name";

    private static final String XML_ATTR_DYNAMIC_VALIDATION_OLD = "dynamicValidation";
    private static final String XML_ATTR_DYNAMIC_VALIDATION     = "dynamic-validation";

    private static final String XML_ATTR_DYNAMIC_HIDDEN_OLD = "dynamicHidden";
    private static final String XML_ATTR_DYNAMIC_HIDDEN     = "dynamic-hidden";

    private static final String XML_ATTR_DYNAMIC_READONLY_OLD = "dynamicReadonly";
    private static final String XML_ATTR_DYNAMIC_READONLY     = "dynamic-readonly";

    public static final String XML_ATTR_I18N_BUNDLE = "i18n-bundle";
    public static final String XML_ATTR_I18N_BUNDLE_FILE = "i18n-bundle-file";
    public static final String XML_ATTR_APPEND_FORM_ID = "append-form-id";

    private static final String XML_ATTR_RESET_BUTTON = "reset-button";

    /**
     * Its start tag is skipped at form level, and its end tag never closes the enclosing group, so
     * included children parse as if written in place.
     */
    static final String XML_TAG_FORM_INCLUDE = "form-include";

    public static final String XML_CONNECTOR_CONFIG_ATTR_ON_SET_ERROR = "on-set-error";

    /**
     * Used for change detection and stream opening of path-based loads, and shared with every
     * ResourceDataResource created from such a load.
     */
    private final ResourceLoader                        resourceLoader;
    /**
     * Cache for path-based loads keyed by resource path and bundle; the single-argument
     * loadDefinition overloads use null as the bundle key.
     */
    private final TwoKeyMap<String, I18n, FormDefinition>       resource_i18n2definition   = new TwoKeyMap<String, I18n, FormDefinition>();
    /**
     * Hands out the ResourceLoader.FileResource kept for each File; its hasChanged result decides
     * whether a cached file definition must be parsed again.
     */
    private final UniqueInstanceHolder<File, ResourceLoader.FileResource>    file2resource   = new UniqueInstanceHolder<File, ResourceLoader.FileResource>() {
        @Override
        protected ResourceLoader.FileResource createInstance(File file) {
            // Called by the holder when a File has no tracked resource yet.
            return new ResourceLoader.FileResource(file);
        }
    };
    /**
     * Cache for file-based loads keyed by File and bundle, filled only by loadDefinition(File,
     * I18n).
     */
    private final TwoKeyMap<File, I18n, FormDefinition>         file_i18n2definition       = new TwoKeyMap<File, I18n, FormDefinition>();

    /**
     * The form element's value for this attribute is split on single spaces before it reaches
     * setFormCss.
     */
    public static final String XML_ATTR_CSS = "css";

    /** get singleton instance */
    public static DefinitionFactory getInstance() {
        // Lazy creation on first use; later calls return the same factory and therefore the same
        // caches.
        if (instance == null) {
            instance = new DefinitionFactory();
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain a factory and its caches.
     */
    private DefinitionFactory() {
        resourceLoader = new ResourceLoader();
    }


    public FormDefinition loadDefinition(File file) throws XMLStreamException, FileNotFoundException, DefinitionException {
        // Same as the two-argument form with a null bundle, which is a cache key of its own.
        return loadDefinition(file, null);
    }

    public FormDefinition loadDefinition(File file, I18n i18nBundle) throws XMLStreamException, FileNotFoundException, DefinitionException {
        // The change-tracking resource is fetched before the cache check so that it exists for
        // this File whether or not a definition is cached yet.
        ResourceLoader.FileResource resource = file2resource.get(file);
        FormDefinition definition = file_i18n2definition.get(file, i18nBundle);
        // Because of the short-circuit, hasChanged is only asked when a cached definition exists;
        // a missing entry always triggers a parse.
        if (definition == null || resource.hasChanged()) {
            // This xinclude FileResource is what the parser reads; it is separate from the
            // ResourceLoader.FileResource used only for change detection.
            FileResource fileResource = new FileResource(file);
            try {
                definition = loadDefinition(fileResource, i18nBundle);
                // Replaces any stale entry; on an exception this line is skipped, so the previous
                // entry, if any, stays in the cache.
                file_i18n2definition.put(file, i18nBundle, definition);
            }
            catch (XMLStreamException xse) {
                logger.error(xse.getMessage(), xse);
                throw xse;
            }
            catch (DefinitionException de) {
                logger.error(de.getMessage(), de);
                throw de;
            }
        }
        return definition;
    }

    /**
     * Bypasses both caches: each call parses the file again and the result is not stored.
     */
    public FormDefinition loadNewDefinition(File file, I18n i18nBundle) throws XMLStreamException, FileNotFoundException, DefinitionException {
        FileResource resource = new FileResource(file);
        try {
            return loadDefinition(resource, i18nBundle);
        }
        catch (XMLStreamException xse) {
            logger.error(xse.getMessage(), xse);
            throw xse;
        }
        catch (DefinitionException de) {
            logger.error(de.getMessage(), de);
            throw de;
        }
    }

    public FormDefinition loadDefinition(String resourcePath) throws XMLStreamException, FileNotFoundException, DefinitionException {
        return loadDefinition(resourcePath, null);
    }

    /**
     * Path-based counterpart of the file loader: change detection is asked of the ResourceLoader
     * for this path instead of a per-file resource.
     */
    public FormDefinition loadDefinition(String resourcePath, I18n i18nBundle) throws XMLStreamException, FileNotFoundException, DefinitionException {
        FormDefinition definition = resource_i18n2definition.get(resourcePath, i18nBundle);
        if (definition == null || resourceLoader.hasChanged(resourcePath)) {
            // The wrapper also derives the parent directory that relative includes inside this
            // resource are resolved against.
            DataResource dataResource = new ResourceDataResource(resourcePath, resourceLoader);
            definition = loadDefinition(dataResource, i18nBundle);
            resource_i18n2definition.put(resourcePath, i18nBundle, definition);
        }
        return definition;
    }

    public static FormDefinition loadDefinition(InputStream inStream) throws XMLStreamException, DefinitionException {
        // The cast is needed because a private overload with the same stream parameter takes a
        // FormDefinition, which would make a bare null ambiguous.
        return loadDefinition(inStream, (I18n) null);
    }

    public static FormDefinition loadDefinition(InputStream inStream, I18n i18nBundle) throws XMLStreamException, DefinitionException {
        try {
            // A fresh definition per call; nothing is cached on the stream path.
            FormDefinition formDefinition = new FormDefinition(i18nBundle);
            loadDefinition(inStream, formDefinition);
            return formDefinition;
        }
        finally {
            try {
                // The stream is always closed here, so callers must not use it afterwards; per the
                // StAX contract, closing the reader in parseFormDefinition does not close the
                // underlying stream.
                inStream.close();
            }
            catch (Exception e) {
                // A close failure is only logged, so an exception from parsing is the one that
                // reaches the caller.
                logger.warn("error while closing input stream", e);
            }
        }
    }

    private static FormDefinition loadDefinition(DataResource dataResource, I18n i18nBundle) throws XMLStreamException, DefinitionException {
        // Always a new instance, so a reload never alters a definition already handed out from a
        // cache.
        FormDefinition formDefinition = new FormDefinition(i18nBundle);
        loadDefinition(dataResource, formDefinition);
        return formDefinition;
    }

    private static void loadDefinition(InputStream inStream, FormDefinition definition) throws XMLStreamException, DefinitionException {
        XMLInputFactory xmlFactory = getXMLInputFactory();
        // Plain reader without the include handling of the DataResource path.
        XMLStreamReader parser = xmlFactory.createXMLStreamReader(inStream);
        parseFormDefinition(parser, definition);
    }

    private static void loadDefinition(DataResource dataResource, FormDefinition definition) throws XMLStreamException, DefinitionException {
        XMLInputFactory xmlFactory = getXMLInputFactory();
        XMLStreamReader parser;
        try {
            // The include-resolving reader receives the factory so it can create readers for
            // included resources with the same settings.
            parser = new XIncludeStreamReader(xmlFactory, dataResource);
        }
        catch (IOException e) {
            logger.error(e.getMessage(), e);
            // IOException is not in this method's signature, so opening failures are wrapped as
            // DefinitionException.
            throw new DefinitionException(e.getMessage(), e);
        }

        parseFormDefinition(parser, definition);
    }

    private static void parseFormDefinition(XMLStreamReader parser, FormDefinition definition) throws XMLStreamException, DefinitionException {
        // A new ParseContext per parse keeps layout and structure stacks from leaking between
        // loads.
        ParseContext parseContext = new ParseContext(definition);
        try {
            parseFormDefinition(parser, definition, parseContext);
            // Runs only when the walk finished without an exception; a failed parse never reaches
            // completeDefinition.
            definition.completeDefinition();
        }
        finally {
            try {
                // Closed on success and on failure alike; a close error is logged and does not
                // replace the original exception.
                parser.close();
            }
            catch (Exception e) {
                logger.warn("error while closing xml parser", e);
            }
        }

    }


    private static XMLInputFactory getXMLInputFactory() {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // Coalescing makes adjacent text chunks arrive as a single characters event.
        factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
        // External entities are not resolved, so DOCTYPE entity references cannot pull in outside
        // content.
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        return factory;
    }

    /**
     * Form-level event loop. Matched start tags end with continue, which in this switch continues
     * the while loop. For elements like form and title, whose content is not consumed here, their
     * end tags arrive in the END_ELEMENT branch, where the return value of
     * checkForEndOfStructureElement is ignored at this level.
     */
    private static void parseFormDefinition(XMLStreamReader parser, FormDefinition definition, ParseContext parseContext) throws XMLStreamException, DefinitionException {
        while (parser.hasNext()) {
            int event = parser.next();
            switch (event) {
                case START_ELEMENT: {
                    String elementName = parser.getLocalName();
                    if ("form".equals(elementName)) {
                        // Absent attributes reach the setters as null; the setters decide how null
                        // is handled.
                        definition.setFormName(parser.getAttributeValue(null, XML_ATTR_NAME));
                        definition.setInfoType(getAttributeValue(parser, XML_ATTR_INFOTYPE, XML_ATTR_INFOTYPE_OLD));
                        definition.setAdviceType(getAttributeValue(parser, XML_ATTR_ADVICETYPE, XML_ATTR_ADVICETYPE_OLD));
                        definition.setAdviceMode(FormDefinition.AdviceMode.getInstance(parser.getAttributeValue(null, XML_ATTR_ADVICE_MODE)));
                        definition.setStartFocus(parser.getAttributeValue(null, XML_ATTR_START_FOCUS));
                        definition.setDynamicValidation(getBooleanAttribute(parser, XML_ATTR_DYNAMIC_VALIDATION, XML_ATTR_DYNAMIC_VALIDATION_OLD));
                        definition.setDynamicHidden(getBooleanAttribute(parser, XML_ATTR_DYNAMIC_HIDDEN, XML_ATTR_DYNAMIC_HIDDEN_OLD));
                        definition.setHideEffect(getAttributeValue(parser, "hide-effect", "hideEffect"));
                        definition.setShowEffect(getAttributeValue(parser, "show-effect", "showEffect"));
                        definition.setDynamicReadonly(getBooleanAttribute(parser, XML_ATTR_DYNAMIC_READONLY, XML_ATTR_DYNAMIC_READONLY_OLD));
                        String bundleFileName = parser.getAttributeValue(null, XML_ATTR_I18N_BUNDLE_FILE);
                        // The file-based bundle is set first and the named bundle setter runs
                        // after it, even when the i18n-bundle attribute is absent and null is
                        // passed.
                        if (bundleFileName != null) {
                            I18n fileI18n = I18n.getInstance(new File(bundleFileName));
                            definition.setI18nBundle(fileI18n);
                        }
                        definition.setI18nBundle(parser.getAttributeValue(null, XML_ATTR_I18N_BUNDLE));
                        definition.setDefaultRenderType(parser.getAttributeValue(null, "render-type"));
                        definition.setFormCss(Strings.split(parser.getAttributeValue(null, XML_ATTR_CSS), ' '));
                        definition.setStyleClass(parser.getAttributeValue(null, XML_ATTR_STYLECLASS));
                        definition.setSubmitTarget(parser.getAttributeValue(null, "submit-target"));
                        definition.setSubmitToParentComponent(parser.getAttributeValue(null, "submit-to-parent"));
                        definition.setSubmitTargetWithFormId(parser.getAttributeValue(null, XML_ATTR_APPEND_FORM_ID));
                        definition.setSubmitLabel(null, parser.getAttributeValue(null, "submit-label"));
                        definition.setSubmitLabelKey(parser.getAttributeValue(null, "submit-label-key"));
                        definition.setSubmitOnEnter(parser.getAttributeValue(null, "submit-on-enter"));
                        definition.setOnSaveError(parser.getAttributeValue(null, "on-save-error"));
                        // Only applied when the attribute is present, so the definition's own
                        // default stays otherwise.
                        Boolean showReset = getBooleanAttribute(parser, XML_ATTR_RESET_BUTTON);
                        if (showReset != null) {
                            definition.showResetButton(showReset);
                        }
                        definition.setResetLabel     (null, parser.getAttributeValue(null, "reset-label"));
                        definition.setResetLabelKey  (    parser.getAttributeValue(null, "reset-label-key"));
                        definition.setCancelTarget(parser.getAttributeValue(null, "cancel-target"));
                        definition.setCancelLabel(null, parser.getAttributeValue(null, "cancel-label"));
                        definition.setCancelLabelKey(parser.getAttributeValue(null, "cancel-label-key"));
                        definition.setUnsubmittedMessage(parser.getAttributeValue(null, "unsubmitted-message"));
                        definition.setUnsubmittedMessageKey(parser.getAttributeValue(null, "unsubmitted-message-key"));
                        // True unless the attribute equals "false" ignoring case: absent gives
                        // true, "FALSE" gives false, "no" gives true.
                        definition.setCloseOnSubmit(!"false".equalsIgnoreCase(parser.getAttributeValue(null, "close-on-submit")));

                        continue;
                    }
                    if ("title".equals(elementName)) {
                        definition.setTitle(null, parser.getAttributeValue(null, XML_ATTR_LABEL));
                        // The key is only set when present so an absent key does not clear one set
                        // by other means.
                        String labelKey = getAttributeValue(parser, XML_ATTR_LABELKEY, XML_ATTR_LABELKEY_OLD);
                        if (labelKey != null) {
                            definition.setTitleKey(labelKey);
                        }
                        continue;
                    }
                    if ("connector".equals(elementName)) {
                        // Unlike confirm-message and the other submission-keyed elements, the raw
                        // attribute is used without the slash normalisation of
                        // getSubmissionAttribute.
                        String submission = parser.getAttributeValue(null, XML_ATTR_SUBMISSION);
                        // createConnectorConfiguration consumes the connector's parameter children
                        // up to its end tag.
                        ConnectorConfiguration cConfig = createConnectorConfiguration(parser, definition);
                        definition.setConnectorConfiguration(submission, cConfig);
                        continue;
                    }
                    if ("connector-config".equals(elementName)) {
                        // Named configurations are keyed by the name attribute instead of a
                        // submission.
                        String submission = parser.getAttributeValue(null, XML_ATTR_NAME);
                        ConnectorConfiguration cConfig = createConnectorConfiguration(parser, definition);
                        definition.addNamedConnectorConfiguration(submission, cConfig);
                        continue;
                    }
                    if ("confirm-message".equals(elementName)) {
                        // Submission key normalised through getSubmissionAttribute; null when the
                        // element has no submission attribute.
                        String submission   = getSubmissionAttribute(parser);
                        Calculator calculator = CalculatorFactory.createCalculator(parser, definition.getDefinitionContext(), null);
                        definition.setConfirmMessageCalculator(submission, calculator);
                        continue;
                    }
                    if ("submit-target".equals(elementName)) {
                        String submission   = getSubmissionAttribute(parser);
                        Calculator calculator = CalculatorFactory.createCalculator(parser, definition.getDefinitionContext(), null);
                        definition.setSubmitTargetCalc(submission, calculator);
                        continue;
                    }
                    if ("submit-to-parent".equals(elementName)) {
                        String submission   = getSubmissionAttribute(parser);
                        Calculator calculator = CalculatorFactory.createCalculator(parser, definition.getDefinitionContext(), null);
                        definition.setSubmitToParentCalc(submission, calculator);
                        continue;
                    }
                    if ("cancel-target".equals(elementName)) {
                        // The target is keyed by the component attribute, normalised the same way
                        // as submission keys.
                        String cancelName = getAbsoluteComponentAttribute(parser);
                        Calculator calculator = CalculatorFactory.createCalculator(parser, definition.getDefinitionContext(), null);
                        definition.setCancelTargetCalc(cancelName, calculator);
                        continue;
                    }
                    if ("component".equals(elementName) || "group".equals(elementName) || "repeat".equals(elementName)) {
                        // Top-level components get the root as parent name; the helper parses the
                        // whole element including its children.
                        createAndParseComponentDefinition(parser, elementName, HierarchicName.ROOT, definition, parseContext);
                        continue;
                    }
                    if ("layout-renderer".equals(elementName)) {
                        // Layout renderers are parsed by GroupDefinition with the shared parse
                        // context.
                        GroupDefinition.parseLayoutRenderer(parseContext, parser);
                        continue;
                    }
                    if (XML_TAG_FORM_INCLUDE.equals(elementName)) {
                        // handled elsewhere
                        continue;
                    }
                    // Layout elements push onto the parse context; any other unknown element is
                    // ignored and its children are processed at form level.
                    parseIfLayoutElement(parser, elementName, parseContext);
                    break;
                }
                case END_ELEMENT: {
                    // Pops the layout or structure stack for layout, group and repeat end tags;
                    // otherwise nothing happens here.
                    checkForEndOfStructureElement(parser, parseContext);
                    break;
                }
                case END_DOCUMENT: {
                    // The loop also ends when hasNext turns false without an END_DOCUMENT event.
                    return;
                }
                default: {
                    // do nothing, e.g. comments
                    break;
                }
            }
        }
    }

    /**
     * Opens a layout-container or layout-group by pushing a new LayoutDefinition onto the parse
     * context; the matching pop happens when checkForEndOfStructureElement sees the end tag.
     * Returns whether the element was one of these two. Label key and style class are read under
     * their hyphenated names only.
     */
    static boolean parseIfLayoutElement(XMLStreamReader parser, String elementName, ParseContext parseContext) {
        LayoutDefinition.LayoutType layoutType = null;
        if ("layout-container".equals(elementName)) {
            layoutType = LayoutDefinition.LayoutType.CONTAINER;
        }
        else if ("layout-group".equals(elementName)) {
            layoutType = LayoutDefinition.LayoutType.GROUP;
        }

        if (layoutType != null) {
            String name       = parser.getAttributeValue(null, "name");
            LayoutDefinition layoutDefinition = parseContext.pushNewLayoutContainder(name, layoutType);
            String label      = parser.getAttributeValue(null, XML_ATTR_LABEL);
            String labelKey   = parser.getAttributeValue(null, XML_ATTR_LABELKEY);
            layoutDefinition.setLabel(null, label);
            layoutDefinition.setLabelKey(labelKey);
            String styleClass = parser.getAttributeValue(null, XML_ATTR_STYLECLASS);
            layoutDefinition.setCustomStyleClass(styleClass);

            return true;
        }
        return false;
    }

    /**
     * Tells the caller's loop whether this end tag closes the element that loop is parsing. Layout
     * ends pop the layout stack and return false, group and repeat ends pop the structure stack
     * and return true, form-include returns false, and any other end tag returns true. Example:
     * inside a group, a nested layout-group end returns false and parsing continues, while the
     * group's own end returns true and parseComponent returns.
     */
    private static boolean checkForEndOfStructureElement(XMLStreamReader parser, ParseContext parseContext) {
        String endElementName = parser.getLocalName();
        if ("layout-container".equals(endElementName) || "layout-group".equals(endElementName)) {
            parseContext.popLayoutDefinition();
            // the end of a layout element does not end the enclosing structure element
            return false;
        }
        if ("group".equals(endElementName) || "repeat".equals(endElementName)) {
            parseContext.popStructureContainer();
            return true;
        }
        else if (XML_TAG_FORM_INCLUDE.equals(endElementName)) {
            // the included content continues the enclosing element
            return false;
        }
        return true;
    }

    /**
     * Null when absent; otherwise passed through Strings.assurePrefix with "/" so submission keys
     * share one form.
     */
    private static String getSubmissionAttribute(XMLStreamReader parser) {
        String submission = parser.getAttributeValue(null, XML_ATTR_SUBMISSION);
        if (submission != null) {
            submission = Strings.assurePrefix("/", submission);
        }
        return submission;
    }

    /**
     * Same normalisation as getSubmissionAttribute, applied to the component attribute.
     */
    private static String getAbsoluteComponentAttribute(XMLStreamReader parser) {
        String componentName = parser.getAttributeValue(null, XML_ATTR_COMPONENT);
        if (componentName != null) {
            componentName = Strings.assurePrefix("/", componentName);
        }
        return componentName;
    }

    private static ConnectorConfiguration createConnectorConfiguration(XMLStreamReader parser, FormDefinition formDefinition)  throws DefinitionException, XMLStreamException {
        String className = parser.getAttributeValue(null, "class");
        // The connector class is mandatory; a connector or connector-config element without it
        // aborts the whole parse.
        if (className == null) {
            throw new DefinitionException("no class name for connector specified");
        }
        ConnectorConfigurationImpl cConfig = new ConnectorConfigurationImpl(className);

        String dataClassName = parser.getAttributeValue(null, "data-class");
        String factoryMethod = parser.getAttributeValue(null, "factory-method");
        String methodName = parser.getAttributeValue(null, "method");
        String onSetError = parser.getAttributeValue(null, XML_CONNECTOR_CONFIG_ATTR_ON_SET_ERROR);
        cConfig.setFactoryMethod(factoryMethod);
        cConfig.setMethodName(methodName);
        cConfig.setOnSetError(onSetError);
        cConfig.setDataClass(dataClassName);

        String readData = parser.getAttributeValue(null, "read");
        String writeData = parser.getAttributeValue(null, "write");
        // Reading and writing default to enabled: only an absent value or exactly "true" enables
        // them, so "TRUE" or "yes" disables.
        cConfig.setReadData((readData == null || "true".equals(readData)));
        cConfig.setWriteData((writeData == null || "true".equals(writeData)));

        // Consumes parameter children up to the connector's end tag; with no renderer given, a
        // converter child is rejected as an undefined element.
        parseParameters(parser, cConfig, null, formDefinition.getDefinitionContext());
        return cConfig;
    }


    /**
     * Creates a ComponentDefinition of the given type (group, repeat or plain component).
     * If a surrounding layout is given, it is registered for the parent container of the
     * component, or checked against it if it is already registered.
     */
    static ComponentDefinition createComponentDefinition(HierarchicName componentName, String componentType, FormDefinition formDefinition, LayoutDefinition inLayout) throws DefinitionException {

        // The first component inside a not yet registered layout registers it under the
        // component's parent container name; later components in the same layout are checked
        // against that parent by assertParentGroup.
        if (inLayout != null) {
            HierarchicName parentContainerName = componentName.getParentName();

            if (inLayout.isRegistered()) {
                inLayout.assertParentGroup(parentContainerName, formDefinition);
            }
            else {
                formDefinition.addLayoutDefinition(parentContainerName, inLayout);
            }
        }

        ComponentDefinition componentDef;
        // The type comes from the type attribute or falls back to the element name, so for example
        // a component element with type="group" also yields a GroupDefinition.
        if ("group".equals(componentType)) {
            componentDef = new GroupDefinition(componentName, componentType, formDefinition);
        }
        else if ("repeat".equals(componentType)) {
            componentDef = new RepeatDefinition(componentName, componentType, formDefinition);
        }
        else {
            componentDef = new ComponentDefinition(componentName, componentType, formDefinition);
        }
        componentDef.setParentLayoutDefinition(inLayout);
        return componentDef;
    }

    /**
     * Creates a ComponentDefinition within the current layout of the parse context
     * and parses its attributes and child elements.
     */
    private static ComponentDefinition createComponentDefinition(XMLStreamReader parser, HierarchicName componentName, String componentType, FormDefinition formDefinition, ParseContext parseContext) throws XMLStreamException, DefinitionException {

        // The current layout, if the innermost open element is one, becomes the component's
        // surrounding layout.
        ComponentDefinition cDefinition = createComponentDefinition(componentName, componentType, formDefinition, parseContext.getCurrentElementIfLayout());
        if (cDefinition instanceof GroupDefinition) {
            // Groups are pushed before children are parsed so nested components resolve inside
            // them; the pop happens at the group or repeat end tag in
            // checkForEndOfStructureElement.
            parseContext.pushStructureContainder(componentName);
        }
        // Attributes must be read while the parser is still on the start tag; parseComponent then
        // advances through the children up to the closing end tag.
        cDefinition.parseComponentAttributes(parser);
        parseComponent(parser, cDefinition, parseContext);
        return cDefinition;
    }

    static void createAndParseComponentDefinition(XMLStreamReader parser, String elementName, HierarchicName parentName, DefinitionContainer definitionContainer, ParseContext parseContext) throws XMLStreamException, DefinitionException {
        // All attributes are captured up front because createComponentDefinition advances the
        // parser past this element, after which the start tag's attributes are no longer
        // available.
        String localComponentName = parser.getAttributeValue(null, XML_ATTR_NAME);
        String componentType      = parser.getAttributeValue(null, "type");
        String label              = parser.getAttributeValue(null, XML_ATTR_LABEL);
        String labelKey           = getAttributeValue(parser, XML_ATTR_LABELKEY, XML_ATTR_LABELKEY_OLD);
        String        info        = parser.getAttributeValue(null, XML_ATTR_INFO);
        String        infoKey     = getAttributeValue(parser, XML_ATTR_INFOKEY, XML_ATTR_INFOKEY_OLD);
        String        infoType    = getAttributeValue(parser, XML_ATTR_INFOTYPE, XML_ATTR_INFOTYPE_OLD);
        String        advice      = parser.getAttributeValue(null, XML_ATTR_ADVICE);
        String        adviceKey   = getAttributeValue(parser, XML_ATTR_ADVICEKEY, XML_ATTR_ADVICEKEY_OLD);
        String        adviceType  = getAttributeValue(parser, XML_ATTR_ADVICETYPE, XML_ATTR_ADVICETYPE_OLD);
        String        adviceMode  = parser.getAttributeValue(null, XML_ATTR_ADVICE_MODE);
        String        styleClass  = getAttributeValue(parser, XML_ATTR_STYLECLASS, XML_ATTR_STYLECLASS_OLD);
        String        loadFromConnector  = parser.getAttributeValue(null, XML_ATTR_LOAD_FROM_CONNECTOR);
        // Example: a group element named g gets type "group", while a component element with
        // type="text" keeps "text".
        if (componentType == null) {
            componentType = elementName;
        }
        if (localComponentName == null) {
            // The name is required because it forms the component's hierarchic name and its key in
            // the container.
            throw new DefinitionException("no name specified for component");
        }
        // The repeat flag is passed to HierarchicName when the resolved type is repeat.
        HierarchicName componentName = new HierarchicName(parentName, localComponentName, "repeat".equals(componentType));
        ComponentDefinition definition = createComponentDefinition(parser, componentName, componentType, definitionContainer.getFormDefinition(), parseContext);
        definition.setLabel(null, label);
        definition.setLabelKey(labelKey);
        definition.setInfo(null, info);
        definition.setInfoKey(infoKey);
        definition.setInfoType(infoType);
        definition.setAdviceType(adviceType);
        definition.setAdvice(null, advice);
        definition.setAdviceKey(adviceKey);
        definition.setAdviceMode(FormDefinition.AdviceMode.getInstance(adviceMode));
        definition.setCustomStyleClass(styleClass);
        // Only applied when given: "TRUE" sets true, any other non-empty value such as "yes" sets
        // false, and absent or empty leaves the default.
        if (!Strings.isEmpty(loadFromConnector)) {
            definition.setLoadFromConnector("true".equalsIgnoreCase(loadFromConnector));
        }

        // Inserted last, after children and attributes are applied; if parsing throws, the
        // container never receives the definition.
        definitionContainer.insertComponentDefinition(localComponentName, definition);
    }

    /**
     * The function is run recursively for components which act as containers.
     * The component definition which needs to parse its children is given as argument.
     */
    protected static void parseComponent(XMLStreamReader parser, ComponentDefinition cDefinition, ParseContext parseContext) throws XMLStreamException, DefinitionException {

        // Child start tags go to the definition's handleElement, which may recurse for nested
        // containers, so the same parse context is shared at every depth.
        while (parser.hasNext()) {
            int event = parser.next();

            switch (event) {
                case START_ELEMENT: {
                    String elementName = parser.getLocalName();
                    cDefinition.handleElement(elementName, parser, parseContext);
                    break;
                }
                case END_ELEMENT: {
                    // Returns at the first end tag reported as closing this element; layout and
                    // form-include ends keep the loop running.
                    if (checkForEndOfStructureElement(parser, parseContext)) {
                        return;
                    }
                    break;
                }
                case END_DOCUMENT: {
                    // shouldn't happen as the surrounding group element is missing
                    throw new DefinitionException("unexpected end of document");
                }
                default: {
                    // do nothing, e.g. comments or characters
                    break;
                }
            }

        }
    }


    /**
     * jump to the end of the current element.
     * Can only be used for leaf-elements without child elements.
     */
    public static void jumpToElementEnd(XMLStreamReader parser) throws XMLStreamException {

        // Returns at the first end tag of any element, or silently when the stream runs out.
        while (parser.hasNext()) {
            int event = parser.next();


            if (END_ELEMENT == event) {
                return;
            }
        }
    }

    /**
     * Skips any nested content by counting depth. Example: positioned on a p start tag with
     * content of an empty a and a b element, the a start sets depth 1, its end 0, b start 1, b end
     * 0, and the p end at depth 0 returns.
     */
    public static void jumpToCurrentElementEnd(XMLStreamReader parser) throws XMLStreamException {
        int depth = 0;
        while (parser.hasNext()) {
            int event = parser.next();
            if (START_ELEMENT == event) {
                depth ++;
            }
            else if (END_ELEMENT == event) {
                if (depth == 0) {
                    return;
                }
                depth --;
            }
        }
    }

    /**
     * Parses the parameter elements and, for a renderer, an optional converter element
     * until the end of the enclosing element.
     */
    static void parseParameters(XMLStreamReader parser, ParameterConfiguration paramConfig, ComponentRenderer forRenderer, DefinitionContext definition) throws XMLStreamException, DefinitionException {

        // Parameter children are applied at once. A converter child is accepted only when a
        // renderer is given. Any other element is an error. The first end tag reached is the
        // enclosing element's, because each child handler consumes its own end tag.
        while (parser.hasNext()) {
            int event = parser.next();

            switch (event) {
                case START_ELEMENT: {
                    String elementName = parser.getLocalName();
                    ParameterDefinition paramDef = parseIfParameterDefinition(parser, elementName, paramConfig, definition);
                    if (paramDef != null) {
                        setParameterDefinition(paramConfig, paramDef, definition);
                        continue;
                    }
                    else if ("converter".equals(elementName) && forRenderer != null) {
                        // set converter
                        String className = parser.getAttributeValue(null, "class");
                        try {
                            ComponentConverter converter = createConverter(className);
                            // A converter that also takes parameters gets its attributes first,
                            // then its nested parameters; the recursive call consumes the
                            // converter's end tag and, without a renderer, rejects a nested
                            // converter.
                            if (converter instanceof ParameterConfiguration) {
                                if (converter instanceof ConfigurableComponentConverter) {
                                    setConverterParameterFromAttributes((ConfigurableComponentConverter) converter, parser);
                                }
                                parseParameters(parser, (ParameterConfiguration) converter, null, definition);
                            }
                            else if (converter instanceof ConfigurableComponentConverter) {
                                setConverterParameterFromAttributes((ConfigurableComponentConverter) converter, parser);
                                // Leaf converters are skipped to their end tag so the outer loop
                                // does not see it as the enclosing end.
                                jumpToElementEnd(parser);
                            }
                            else {
                                jumpToElementEnd(parser);
                            }
                            // Attached only after the converter element has been fully consumed
                            // and configured.
                            forRenderer.setConverter(converter);
                            continue;
                        }
                        catch (ClassNotFoundException e) {
                            logger.error(e.getMessage(), e);
                            throw new DefinitionException ("undefined converter class " + className, e);
                        }
                        catch (Exception e) {
                            logger.error(e.getMessage(), e);
                            throw new DefinitionException("could not create instance for converter class " + className, e);
                        }
                    }
                    // Reached for non-parameter elements and for converter elements when no
                    // renderer was given.
                    throw new DefinitionException("undefined element '"+elementName+"' in parameter configuration");
                }
                case END_ELEMENT: {
                    return;
                }
                case END_DOCUMENT: {
                    throw new DefinitionException("unexpected end of document");
                }
                default: {
                    // do nothing, e.g. comments or characters
                    break;
                }
            }
        }
    }


    /**
     * Like parseParameters, but collects the parameter definitions without applying them, and
     * accepts only parameter elements. Returns at the enclosing end tag, or with what was
     * collected if the stream ends without an END_DOCUMENT event.
     */
    static List<ParameterDefinition> parseParameterDefinitions(XMLStreamReader parser, ParameterConfiguration paramConfig, DefinitionContext definition) throws XMLStreamException, DefinitionException {

        List<ParameterDefinition> parameterDefinitions = new ArrayList<ParameterDefinition>(2);

        while (parser.hasNext()) {
            int event = parser.next();

            switch (event) {
                case START_ELEMENT: {
                    String elementName = parser.getLocalName();
                    ParameterDefinition paramDef = parseIfParameterDefinition(parser, elementName, paramConfig, definition);
                    if (paramDef != null) {
                        parameterDefinitions.add(paramDef);
                        continue;
                    }
                    throw new DefinitionException("undefined element '"+elementName+"' in parameter configuration");
                }
                case END_ELEMENT: {
                    return parameterDefinitions;
                }
                case END_DOCUMENT: {
                    throw new DefinitionException("unexpected end of document");
                }
                default: {
                    // do nothing, e.g. comments or characters
                    break;
                }
            }
        }
        return parameterDefinitions;
    }

    static void setParameterDefinition(ParameterConfiguration paramConfig, ParameterDefinition paramDef, DefinitionContext definition) throws DefinitionException {
        if (paramDef.paramCalculator != null) {
            ((DynamicParameterConfiguration)paramConfig).setParameter(paramDef.name, paramDef.paramCalculator);
        }
        else if (paramDef.lang == null && paramDef.type == null) {
            paramConfig.setParameter(paramDef.name, paramDef.value);
        }
        else if ("key".equals(paramDef.lang) && paramDef.value != null) {
            I18n bundle = definition.getI18nBundle();
            paramConfig.setParameter(paramDef.name, bundle.message(paramDef.value));
        }
        else {
            paramConfig.setParameter(paramDef.name, paramDef.lang, paramDef.type, paramDef.value);
        }
    }


    /**
     * Snapshot of one parameter element, taken while the parser is on its start tag; the
     * constructor then leaves the parser at the element's end tag unless calculator parsing
     * decides otherwise.
     */
    public static class ParameterDefinition {
        final String name;
        final String lang;
        final String type;
        final String value;
        /**
         * Null unless a dynamic configuration and a current component name allowed a calculator to
         * be parsed.
         */
        Calculator paramCalculator = null;

        public ParameterDefinition(XMLStreamReader parser, ParameterConfiguration paramConfig, DefinitionContext definition) throws XMLStreamException, DefinitionException {
            name  = parser.getAttributeValue(null, "name");
            lang  = parser.getAttributeValue(null, "lang");
            type  = parser.getAttributeValue(null, "type");
            value = parser.getAttributeValue(null, "value");

            boolean jumpToEnd = true;
            if (paramConfig instanceof DynamicParameterConfiguration && definition.getCurrentComponentName() != null) {
                paramCalculator = CalculatorFactory.parseNextCalculator(parser, definition);
                // When parseNextCalculator returns null, the constructor does not skip ahead
                // itself, so the position left by parseNextCalculator stands.
                jumpToEnd = paramCalculator != null;
            }

            if (jumpToEnd) {
                jumpToCurrentElementEnd(parser);
            }
        }
    }

    private static ParameterDefinition parseIfParameterDefinition(XMLStreamReader parser, String elementName, ParameterConfiguration paramConfig, DefinitionContext definition) throws XMLStreamException, DefinitionException {

        // Null signals the caller that the element is not a parameter and must be handled or
        // rejected by it.
        if ("parameter".equals(elementName)) {
            return new ParameterDefinition(parser, paramConfig, definition);
        }
        return null;
    }



    public static ComponentConverter createConverter(String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        // Resolution of short names is left to ReflectionHelper.getClassByName, given the default
        // converter package and the suffix "Converter".
        Class clazz = ReflectionHelper.getClassByName(className, DefaultConverterFactory.DEFAULT_PACKAGE, "Converter");
        // Class.newInstance needs an accessible no-argument constructor.
        return (ComponentConverter) clazz.newInstance();
    }




    /**
     * Every attribute except class becomes a converter parameter under its local name; for example
     * format="short" becomes setParameter("format", "short").
     */
    private static void setConverterParameterFromAttributes(ConfigurableComponentConverter configurableConverter, XMLStreamReader parser) throws DefinitionException {
        int count = parser.getAttributeCount();
        for (int i=0; i<count; i++) {
            String localName = parser.getAttributeLocalName(i);
            if (!"class".equals(localName)) {
                String value = parser.getAttributeValue(i);
                configurableConverter.setParameter(localName, value);
            }
        }
    }

    /** returns true or false for a boolean attribute, else null */
    static Boolean getBooleanAttribute(XMLStreamReader parser, String attrName, String ... alternativeNames) {
        // The first present name wins even when its value is not "true": dynamic-validation="yes"
        // yields FALSE and the camelCase alternative is not consulted. Boolean.valueOf accepts
        // "true" ignoring case.
        String value = parser.getAttributeValue(null, attrName);
        if (value != null) {
            return Boolean.valueOf(value);
        }
        else {
            for (String alternativeName : alternativeNames) {
                value = parser.getAttributeValue(null, alternativeName);
                if (value != null) {
                    return Boolean.valueOf(value);
                }
            }
        }
        // Null lets callers leave the property at its current value.
        return null;  // default value not to set property
    }

    /**
     * The primary name wins whenever present, even with an empty value; the secondary is tried
     * only when the primary is absent and a secondary name is given.
     */
    static String getAttributeValue(XMLStreamReader parser, String primaryAttributeName, String secondaryAttributeName) {
        String value = parser.getAttributeValue(null, primaryAttributeName);
        if (value == null && secondaryAttributeName != null) {
            return parser.getAttributeValue(null, secondaryAttributeName);
        }
        return value;
    }

    static XMLStreamReader getIncludeParser(XMLStreamReader parent, ResourceLoader resourceLoader) throws FileNotFoundException, XMLStreamException {

        // The url attribute is read from the reader's current element and opened through the given
        // ResourceLoader.
        String url = parent.getAttributeValue(null, "url");
        InputStream inStream = resourceLoader.getResourceAsStream(url);
        XMLInputFactory factory = getXMLInputFactory();
        // Neither the stream nor the reader is closed here, so the caller owns both.
        XMLStreamReader parser = factory.createXMLStreamReader(inStream);
        return parser;
    }

    /**
     * DataResource over a ResourceLoader path. It keeps the parent directory so that navigate can
     * resolve include paths relative to this resource.
     */
    private static class ResourceDataResource implements DataResource {
        private final String         resourcePath;
        private final ResourceLoader resourceLoader;
        private final String         parentPath;

        ResourceDataResource(String resourcePath, ResourceLoader resourceLoader) throws FileNotFoundException {
            this.resourcePath = resourcePath;
            this.resourceLoader = resourceLoader;
            // Example: "forms/a/main.xml" gives parent "forms/a", and "main.xml" gives an empty
            // parent.
            int lastSlashIndex = resourcePath.lastIndexOf('/');
            if (lastSlashIndex == -1) {
                parentPath = "";
            }
            else {
                parentPath = resourcePath.substring(0, lastSlashIndex);
            }
        }

        /**
         * Always true; a missing resource only shows up when openStream is called.
         */
        public boolean isAvailable() {
            return true;
        }

        public InputStream openStream() throws FileNotFoundException {
            return resourceLoader.getResourceAsStream(resourcePath);
        }

        /**
         * Always null; this resource is addressed only by its path.
         */
        public URL getUrl() throws FileNotFoundException {
            return null;
        }

        /**
         * Three cases: a leading "../" climbs up the parent path, a path starting with "/" is used
         * unchanged, and any other path is joined to the parent with "/". Example with parent
         * "forms/a/b": "../x.xml" gives "forms/a/x.xml", and "../../x.xml" gives "forms/x.xml".
         */
        public DataResource navigate(String resourcePath) throws FileNotFoundException {
            String parentDir = parentPath;
            if (resourcePath.startsWith("../")) {
                int count = 0;
                int index = 0;
                int parentIndex = parentDir.length();
                // Each "../" moves parentIndex to the slash before the current last segment: for
                // "forms/a/b" the first step finds the slash at 7 and leaves 6, the second finds 5
                // and leaves 4.
                while ((index = resourcePath.indexOf("../", index)) != -1) {
                    count ++;
                    index += 3;
                    // A "../" that ends the string is counted but stops the loop before a level is
                    // climbed.
                    if (index >= resourcePath.length()) {
                        break;
                    }
                    if (parentIndex < 0) {
                        throw new IllegalArgumentException("Invalid relative path \""+resourcePath+"\" according to base path \""+parentPath+"\"!");
                    }
                    parentIndex = parentDir.lastIndexOf('/', parentIndex);
                    // No slash left to climb to, for example "../x.xml" against an empty parent,
                    // is rejected.
                    if (parentIndex == -1) {
                        throw new IllegalArgumentException("Invalid relative path \""+resourcePath+"\" according to base path \""+parentPath+"\"!");
                    }
                    parentIndex--;
                }
                // Still true when no level was climbed, since parentIndex then equals the length,
                // so such a path is rejected.
                if (parentIndex + 2 > parentDir.length()) {
                    throw new IllegalArgumentException("Invalid relative path \""+resourcePath+"\" according to base path \""+parentPath+"\"!");
                }
                // Keeps the parent up to and including the slash that was reached, for example
                // "forms/a/" when parentIndex is 6.
                parentDir = parentDir.substring(0, parentIndex + 2);
                // Drops three characters per counted "../" from the front and appends the rest to
                // the shortened parent.
                resourcePath = parentDir + resourcePath.substring(count * 3);

            }
            else if (!resourcePath.startsWith("/")) {
                // Example: parent "forms/a" and "sub/x.xml" give "forms/a/sub/x.xml"; with an
                // empty parent the result is "/sub/x.xml".
                resourcePath = parentDir + "/" + resourcePath;
            }
            // The new resource derives its own parent path, so includes nested in it resolve
            // relative to that resource.
            return new ResourceDataResource(resourcePath, resourceLoader);
        }

        @Override
        public String toString() {
            // The path as given or as resolved by navigate.
            return resourcePath;
        }
    }

}
