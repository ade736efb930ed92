/*
 * Holds the runtime state of one form component instance. It finds the component's definition
 * through a definition name built from the parent chain, builds the instance name and client-side
 * id lazily, and caches options, option trees, render states and the first hidden/readonly
 * results. Hidden, readonly and relevance are worked out by running validators from the definition
 * against the inner ComponentDataContext. That inner context gives validators this component's
 * value, locale and referred components. Renderers and converters are taken from the definition
 * first, then from default factories. The reset methods clear cached names and option data so they
 * are rebuilt on the next access.
 */
package de.obvetec.forms;

import de.obvetec.forms.connector.ConnectorConfiguration;
import de.obvetec.forms.converter.ComponentConverter;
import de.obvetec.forms.converter.DefaultConverterFactory;
import de.obvetec.forms.render.ComponentRenderer;
import de.obvetec.forms.render.ElementPresenter;
import de.obvetec.forms.render.RenderType;
import de.obvetec.forms.render.RendererFactory;
import de.obvetec.forms.render.html.TableRenderer;
import de.obvetec.forms.type.Option;
import de.obvetec.forms.type.RandomOptionAccess;
import de.obvetec.forms.type.Repeat;
import de.obvetec.forms.type.TreeNodeFactory;
import de.obvetec.forms.validator.DataContextList;
import de.obvetec.forms.validator.ReferredComponentValidator;
import de.obvetec.forms.validator.ValidationProcessor;
import de.obvetec.forms.validator.ValidatorException;
import de.obvetec.i18n.I18n;
import de.obvetec.i18n.Message;
import de.obvetec.util.Strings;
import de.obvetec.util.UniqueArrayList;
import de.obvetec.util.naming.HierarchicName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * <p>Dies ist die Laufzeitinformation einer {@link FormComponent}-Instanz.</p>
 * <p>Es enthält neben einem Verweis auf die Form-Komponente und dessen {@link ComponentDefinition}
 * temporäre Informationen zur aktuellen Darstellung.</p>
 * <p>Die temporäre Datenhaltung in dieser Klasse wird je nach Verarbeitung gelöscht.</p>
 */
public class ComponentContext {

    /**
     * Used by getApprovedRenderer and by the data context's getConverter to log a loading failure
     * before rethrowing it as a RuntimeException.
     */
    private static final Logger logger = Logger.getLogger(ComponentContext.class);

    /**
     * Built once by getComponentId and cleared by resetInstanceName, because it is derived from
     * the instance name.
     */
    private String fullComponentId = null;

    private FormContext formContext;

    private final ComponentContainer parent;

    /**
     * Under a Repeat parent this equals the parent's definition name, so every row shares one
     * definition. The instance name differs per row.
     */
    private final HierarchicName definitionName;
    private final ComponentDefinition definition;

    /**
     * Built lazily by getInstanceName; null until first use or after resetInstanceName.
     */
    private HierarchicName instanceName = null;

    private FormComponent component;

    /**
     * Inner instance bound to this context; passed to every validator this class runs and returned
     * by getDataContext.
     */
    private final ComponentDataContext dataContext = new ComponentDataContext();

    /**
     * Free keyed storage for callers; nothing in this class reads it.
     */
    private final HashMap<Object, Object> runtimeData = new HashMap<Object, Object>();

    /**
     * Created on the first setRenderState call with capacity 2; getRenderState returns null while
     * it is still null.
     */
    private HashMap<de.obvetec.forms.render.ComponentRenderer, Object> renderStates = null;

    /**
     * Result of the first hidden/readonly evaluation; reused by later calls unless the definition
     * reports dynamic hidden/readonly.
     */
    private Boolean firstHiddenState   = null;
    private Boolean firstReadonlyState = null;

    /**
     * Written only by isHidden(true) and isReadonly(true); stays null otherwise.
     */
    private Boolean lastHiddenState   = null;
    private Boolean lastReadonlyState = null;

    /**
     * Cache filled by getOptions and cleared by resetOptions or resetData.
     */
    private Iterable<Option> currentOptions = null;
    /**
     * Maps option value to Option; created on demand by getUsedOptions.
     */
    private Map<String, Option> usedOptions;
    private TreeNodeFactory treeNodeFactory = null;

    private LayoutContext parentLayoutContext = null;


    /**
     * The form context always comes from the parent. A parent that is the FormContext itself gives
     * a null parent definition name, so top-level names start at the root.
     */
    ComponentContext(ComponentContainer parent, FormComponent component) {
        this.formContext = parent.getFormContext();

        this.parent = parent;

        HierarchicName parentDefinitionName = null;
        if (!(parent instanceof FormContext))
            parentDefinitionName = parent.getContext().getDefinitionName();

        // A Repeat row reuses its parent's name, so all rows resolve to the same definition. A
        // RepeatComponent gets the constructor variant with the extra true flag; everything else
        // appends its local name.
        if (parent instanceof Repeat)
            this.definitionName = parentDefinitionName;
        else if (component instanceof RepeatComponent)
            this.definitionName = new HierarchicName(parentDefinitionName, component.getLocalName(), true);
        else
            this.definitionName = new HierarchicName(parentDefinitionName, component.getLocalName());

        // May yield null; getRenderer and validateComponent check for this, but other methods
        // dereference the definition directly.
        this.definition = formContext.getComponentDefinition(this.definitionName);
        this.component = component;
    }

    /**
     * Under a Repeat parent, the row's local name is parsed as an integer index and attached to
     * the parent's own local name under the grandparent. For example, parent instance a.list with
     * row "2" gives list index 2 under a. A non-numeric row name throws NumberFormatException.
     * Otherwise the local name is appended to the parent's instance name, which is null at top
     * level.
     */
    private HierarchicName buildInstanceName() {
        HierarchicName parentInstanceName = null;
        if (!(parent instanceof FormContext)) {
            parentInstanceName = parent.getContext().getInstanceName();
        }
        if (parent instanceof Repeat) {
            return new HierarchicName(parentInstanceName.getParentName(), parentInstanceName.getLocalName(),
                                      Integer.parseInt(component.getLocalName()),
                                      false);
        }
        return new HierarchicName(parentInstanceName, component.getLocalName());
    }

    /**
     * Result is the form's id base, a colon, then the client-side form of the instance name joined
     * with dots. For example, base f1 and name a.b give "f1:a.b". It is cached until
     * resetInstanceName.
     */
    public final String getComponentId() {
        if (fullComponentId == null) {
            HierarchicName instanceName = getInstanceName();
            instanceName = getParentForm().getClientSideComponentId(instanceName);
            fullComponentId = getParentForm().getComponentIdBase() + ":" + instanceName.toString(".");
        }
        return fullComponentId;
    }

    /**
     * Appends the renderer index, e.g. "f1:a.b" with index 0 gives "f1:a.b:0".
     */
    public final String getComponentRenderId(int rendererIndex) {
        return getComponentId() + ":" + rendererIndex;
    }

    public boolean hasLabel(RenderType renderType) {
        return getComponentDefinition().hasLabel(renderType);
    }

    /**
     * A label that the definition has is still suppressed when the parent component renders HTML
     * through a TableRenderer. Components with no parent context always show it.
     */
    public boolean showLabel(RenderType renderType) {
        boolean hasLabel = getComponentDefinition().hasLabel(renderType);
        if (!hasLabel)
            return false;

        ComponentContext parentContext = this.getParentContainer().getContext();
        // getApprovedRenderer throws a RuntimeException if the parent's renderer cannot be loaded.
        return parentContext == null || !(parentContext.getApprovedRenderer(RenderType.HTML) instanceof TableRenderer);
    }

    public String[] getLabel() {
        ComponentDefinition definition = getComponentDefinition();
        return definition.getLabel(formContext.getLocale());
    }

    public <P extends ElementPresenter> P getLabelPresenter(RenderType<?, P> renderType) {
        return getComponentDefinition().getLabelPresenter(renderType);
    }

    /**
     * Joins multi-row labels with single spaces, e.g. ["First", "name"] gives "First name";
     * returns null when there is no label.
     */
    public String getLabelString() {
        String[] labelRows = getLabel();
        if (labelRows == null)
            return null;
        return Strings.toString(' ', labelRows);
    }

    public String[] getInfo() {
        ComponentDefinition definition = getComponentDefinition();
        return definition.getInfo(formContext.getLocale());
    }

    public FormComponent getComponent() {
        return component;
    }

    public HierarchicName getDefinitionName() {
        return definitionName;
    }

    public ComponentDefinition getComponentDefinition() {
        return definition;
    }

    public HierarchicName getInstanceName() {
        if (this.instanceName == null)
            instanceName = buildInstanceName();
        return instanceName;
    }

    /**
     * Clears both the name and the id derived from it. If the value is a container, the reset
     * recurses so nested children also rebuild their names.
     */
    public void resetInstanceName() {
        instanceName = null;
        fullComponentId = null;
        Object cValue = component.getValue();
        if (cValue instanceof AbstractContainer)
            ((AbstractContainer)cValue).resetInstanceNames();
    }

    public ComponentContainer getParentContainer() {
        return parent;
    }

    public FormContext getParentForm() {
        return formContext;
    }

    /**
     * Tries the renderer's own converter, then a default for the component class and renderer
     * class pair, and finally DUMMY_CONVERTER. As a result this method never returns null.
     */
    @SuppressWarnings("unchecked")
    public <V, O> ComponentConverter<V, O> getConverter(ComponentRenderer<O, ?> forRenderer) {
        ComponentConverter<V, O> converter = (ComponentConverter<V, O>)forRenderer.getConverter();
        if (converter == null) {
            // try to get a default converter
            converter = DefaultConverterFactory.getDefaultConverter(component.getClass(), forRenderer.getClass());
        }
        if (converter == null)
            converter = (ComponentConverter<V, O>)ComponentConverter.DUMMY_CONVERTER;
        return converter;
    }

    public ComponentConverter getMainConverter(RenderType renderType) throws IllegalAccessException, ClassNotFoundException, InstantiationException {
        return getConverter(getRenderer(renderType));
    }

    /**
     * The definition's renderer for the type wins; otherwise the factory default for the render
     * type and the component's type name is used. Reflection exceptions from either source
     * propagate.
     */
    public <R extends ComponentRenderer> R getRenderer(RenderType<R, ?> type) throws IllegalAccessException, InstantiationException, ClassNotFoundException {
        R renderer = null;

        ComponentDefinition definition = getComponentDefinition();
        if (definition != null)
            renderer = definition.getRenderer(type);

        if (renderer == null)
            renderer = RendererFactory.getDefaultRenderer(type, getComponent().getType());

        return renderer;
    }

    /**
     * Wraps getRenderer's checked exceptions by logging each one and then throwing an unchecked
     * RuntimeException.
     */
    public <R extends ComponentRenderer> R getApprovedRenderer(RenderType<R, ?> type) {
        try {
            return getRenderer(type);
        }
        catch (IllegalAccessException e) {
            logger.error(e.getMessage(), e);
        } catch (InstantiationException e) {
            logger.error(e.getMessage(), e);
        } catch (ClassNotFoundException e) {
            logger.error(e.getMessage(), e);
        }
        throw new RuntimeException("could not load renderer");
    }

    /**
     * Passing true records the result for getLastHiddenState; false only evaluates.
     */
    public boolean isHidden(boolean updateLastState) {
        boolean hidden = isHidden();
        if (updateLastState)
            lastHiddenState = hidden;
        return hidden;
    }

    /**
     * Liefert den UI-Status aus der Komponentendefinition zurück und löst einen
     * Validator auf, falls notwendig.
     * @return true - Element soll im UI "hidden" sein, <br> false - Element soll im UI angezeigt werden
     */
    public boolean isHidden() {
        ComponentDefinition cDef = getComponentDefinition();
        // Without dynamic hidden, the first computed value is frozen. With it, the validator runs
        // on every call, but firstHiddenState still keeps the first result.
        if (firstHiddenState != null && !cDef.hasDynamicHidden())
            return firstHiddenState;

        ReferredComponentValidator hiddenValidator = cDef.getHiddenValidator();
        // Hidden means the hidden validator passed. isValid returns false for a missing validator,
        // so a definition without one is visible.
        boolean hidden = isValid(hiddenValidator);
        if (firstHiddenState == null) {
            firstHiddenState = hidden;
        }
        return hidden;
    }

    public boolean getLastHiddenState() {
        return lastHiddenState;
    }

    public boolean hasDynamicHidden() {
        return getComponentDefinition().hasDynamicHiddenValidator();
    }

    public boolean isAlwaysHidden() {
        return getComponentDefinition().isAlwaysHidden();
    }

    /**
     * Passing true records the result for getLastReadonlyState; false only evaluates.
     */
    public boolean isReadonly(boolean updateLastState) {
        boolean readonly = isReadonly();
        if (updateLastState)
            lastReadonlyState = readonly;
        return readonly;
    }

    /**
     * Liefert den UI-Status aus der Komponentendefinition zurück und löst einen
     * Validator auf, falls notwendig.
     * @return true - Element soll im UI "readonly" sein, <br> false - Element soll im UI editierbar sein
     */
    public boolean isReadonly() {
        // A readonly form makes every component readonly and skips the cache entirely.
        if (formContext.isReadonly())
            return true;

        ComponentDefinition cDef = getComponentDefinition();
        // Same caching rule as isHidden: the first result is reused unless the definition marks
        // readonly as dynamic.
        if (firstReadonlyState != null && !cDef.hasDynamicReadonly())
            return firstReadonlyState;

        ReferredComponentValidator readonlyValidator = cDef.getReadonlyValidator();
        // Readonly means the readonly validator passed; with no validator the component is
        // editable.
        boolean readonly = isValid(readonlyValidator);
        if (firstReadonlyState == null) {
            firstReadonlyState = readonly;
        }
        return readonly;
    }

    public boolean getLastReadonlyState() {
        return lastReadonlyState;
    }

    public boolean isRelevant() {
        ComponentDefinition cDef = getComponentDefinition();
        ValidationProcessor relevantValidator = cDef.getRelevantValidator();
        // Unlike hidden and readonly, a missing relevant validator means relevant (true).
        return relevantValidator == null ? true : isValid(relevantValidator);
    }

    /**
     * A validator passes when processValidation returns normally; a ValidatorException or a null
     * validator yields false. Other exceptions propagate to the caller.
     */
    private boolean isValid(ValidationProcessor validator) {
        if (validator == null)
            return false;
        try {
            validator.processValidation(dataContext);
            return true;
        }
        catch (ValidatorException ve) {
            return false;
        }
    }

    /**
     * Computed from the form's runtime parameters and this context. If the definition returns
     * null, the cache stays null and the lookup repeats on each call.
     */
    public Iterable<Option> getOptions() {
        if (currentOptions == null)
            currentOptions = definition.getOptions(formContext.runtimeParameter, this);
        return currentOptions;
    }

    /**
     * Returns the cache without computing it, so it is null before getOptions or after a reset.
     */
    public Iterable<Option> getCurrentOptions() {
        return currentOptions;
    }

    public void resetOptions() {
        currentOptions = null;
    }

    /**
     * Same lazy rule as getOptions, for the tree form of the options.
     */
    public TreeNodeFactory getOptionTree() {
        if (treeNodeFactory == null)
            treeNodeFactory = definition.getOptionTree(formContext.runtimeParameter, this);
        return treeNodeFactory;
    }

    public TreeNodeFactory getCurrentOptionTree() {
        return treeNodeFactory;
    }

    public void resetOptionTree() {
        treeNodeFactory = null;
    }

    /**
     * Clears only the option and option-tree caches; used options, names and hidden/readonly
     * states are kept.
     */
    public void resetData() {
        resetOptions();
        resetOptionTree();
    }

    public FormComponent getReferredComponent(HierarchicName referredName) {
        // Relative names are resolved against this component's instance name before the form-wide
        // lookup.
        referredName = getInstanceName().makeAbsoluteName(referredName);
        return formContext.getComponent(referredName, false, false);
    }

    public List<FormComponent> getReferredComponents(List<HierarchicName> referredNames) {
        if (referredNames == null)
            return Collections.emptyList();

        // addToList flattens ComponentList results and drops nulls and duplicates, so the size
        // given here is only an initial capacity.
        List<FormComponent> result = new ArrayList(referredNames.size());
        for (HierarchicName referredName : referredNames) {
            FormComponent referredComponent = getReferredComponent(referredName);
            ComponentList.addToList(result, referredComponent);
        }

        return result;
    }

    public String getCustomStyleClass() {
        return definition.getCustomStyleClass();
    }

    public boolean startsInNewLine() {
        String style = definition.getCustomStyleClass();
        // Starts a new line unless the custom style class contains fe_same_line or
        // fe_additional_column; no style class means a new line.
        return style == null ||
               (!style.contains("fe_same_line") && !style.contains("fe_additional_column"));
    }

    public void addRuntimeData(Object key, Object data) {
        runtimeData.put(key, data);
    }

    public Object getRuntimeData(Object key) {
        return runtimeData.get(key);
    }

    public void setRenderState(ComponentRenderer renderer, Object stateObj) {
        if (renderStates == null)
            renderStates = new HashMap<ComponentRenderer, Object>(2);
        renderStates.put(renderer, stateObj);
    }

    public Object getRenderState(ComponentRenderer renderer) {
        if (renderStates == null)
            return null;
        return renderStates.get(renderer);
    }

    /**
     * Creates the collection when null and adds this component if its hidden validator is dynamic,
     * then adds every listed affected component. It returns the collection so callers can gather
     * across several contexts.
     */
    public Collection<FormComponent> addAffectedHiddenComponents(Collection<FormComponent> affectedHidden) {
        List<HierarchicName> affectedHiddenNames = getComponentDefinition().getAffectedHidden();
        affectedHidden = initAffectedList(affectedHidden, affectedHiddenNames);
        if (getComponentDefinition().hasDynamicHiddenValidator())
            affectedHidden.add(getComponent());
        List<FormComponent> affectedComponents = getReferredComponents(affectedHiddenNames);
        affectedHidden.addAll(affectedComponents);
        return affectedHidden;
    }

    /**
     * Same as addAffectedHiddenComponents but driven by the readonly validator and the
     * affected-readonly names.
     */
    public Collection<FormComponent> addAffectedReadonlyComponents(Collection<FormComponent> affectedReadonly) {
        List<HierarchicName> affectedReadonlyNames = getComponentDefinition().getAffectedReadonly();
        affectedReadonly = initAffectedList(affectedReadonly, affectedReadonlyNames);
        if (getComponentDefinition().hasDynamicReadonlyValidator())
            affectedReadonly.add(getComponent());
        List<FormComponent> affectedComponents = getReferredComponents(affectedReadonlyNames);
        affectedReadonly.addAll(affectedComponents);
        return affectedReadonly;
    }

    /**
     * The capacity is the number of affected names, or 1 when there are none; a collection that
     * was passed in is returned unchanged.
     */
    private static Collection<FormComponent> initAffectedList(Collection<FormComponent> affectedList, List<HierarchicName> affectedNames) {
        if (affectedList == null)
            if (affectedNames == null)
                affectedList = new UniqueArrayList(1);
            else
                affectedList = new UniqueArrayList(affectedNames.size());
        return affectedList;
    }

    /**
     * Keyed by option value, so a later option with the same value replaces the earlier one; null
     * is ignored.
     */
    public void addUsedOption(Option option) {
        if (option != null)
            getUsedOptions().put(option.getValue(), option);
    }

    /**
     * Searches the options, computing them if getOptions() has not run yet. A field without
     * options records nothing. A null optionValue throws. Only the first match is recorded.
     */
    public void addUsedOption(String optionValue) {
        Iterable<Option> currentOptions = getOptions();
        if (currentOptions == null)
            return;
        for (Option option : currentOptions) {
            if (optionValue.equals(option.getValue())) {
                addUsedOption(option);
                break;
            }
        }
    }

    public Option getUsedOption(String optionValue) {
        return getUsedOptions().get(optionValue);
    }

    public Option removeUsedOption(String optionValue) {
        return getUsedOptions().remove(optionValue);
    }

    /**
     * The lookup order is: used options first, then random access, then the option tree, then a
     * linear scan of getOptions. Random access, when present, ends the search even when it returns
     * null. A definition with only static options goes straight to the linear scan.
     */
    public Option findOption(String optionValue) {
        Option usedOption = getUsedOption(optionValue);
        if (usedOption != null)
            return usedOption;

        if (definition.hasOptions()) {
            RandomOptionAccess optionAccess = definition.getRandomOptionAccess();
            if (optionAccess != null) {
                return optionAccess.getOption(optionValue, dataContext);
            }

            TreeNodeFactory optionTree = getOptionTree();
            if (optionTree != null) {
                Option node = optionTree.getNode(optionValue);
                if (node != null)
                    return node;
            }

            return findStaticOption(optionValue);
        }

        if (definition.hasStaticOptions())
            return findStaticOption(optionValue);

        return null;
    }

    /**
     * Consults only random access; returns null when the definition has no options or no random
     * access.
     */
    public Option getDirectOption(String optionValue) {
        if (definition.hasOptions()) {
            RandomOptionAccess optionAccess = definition.getRandomOptionAccess();
            if (optionAccess != null) {
                return optionAccess.getOption(optionValue, dataContext);
            }
        }

        return null;
    }

    /**
     * Linear scan of getOptions, computing them if needed; the first option whose value matches
     * per Strings.equals wins.
     */
    private Option findStaticOption(String optionValue) {
        Iterable<Option> options = getOptions();
        if (options != null) {
            for (Option nextOption : options) {
                if (Strings.equals(nextOption.getValue(), optionValue)) {
                    return nextOption;
                }
            }
        }

        return null;
    }

    private Map<String, Option> getUsedOptions() {
        if (usedOptions == null)
            usedOptions = new HashMap<String, Option>();
        return usedOptions;
    }

    /**
     * Does nothing without a definition or validator. Hidden components are skipped unless the
     * definition sets validateIfHidden. A ValidatorException from the validator reaches the
     * caller.
     */
    public void validateComponent() throws ValidatorException {
        if (definition != null)
            if (definition.getValidator() != null)
                if (definition.validateIfHidden() || !isHidden())
                    definition.getValidator().processValidation(dataContext);
    }

    /**
     * Looks the key up in the form definition's i18n bundle with the given parameters.
     */
    public Message getMessage(String key, Object... parameters) {
        return getParentForm().getDefinition().getI18nBundle().message(key, parameters);
    }

    @Override
    public String toString() {
        return "ComponentContext@" + Integer.toHexString(this.hashCode()) + " " + definitionName.toString();
    }

    public DataContext getDataContext() {
        return dataContext;
    }

    public void setParentLayoutContext(LayoutContext layoutContext) {
        parentLayoutContext = layoutContext;
    }

    public LayoutContext getParentLayoutContext() {
        return parentLayoutContext;
    }


    /**
     * A non-static inner class, so each instance reads the enclosing context's component, names
     * and form. Each ComponentContext owns exactly one instance.
     */
    public class ComponentDataContext extends DataContext {

        @Override
        public DataContext getDataContext(HierarchicName referredName) {
            // The name is used as given (the base class's getReferredDataContext makes it absolute
            // first); an unknown component yields null.
            FormComponent referredComponent = formContext.getComponent(referredName, false, false);
            if (referredComponent == null)
                return null;
            return getDataContext(referredComponent);
        }

        /**
         * A ComponentList yields a DataContextList built recursively from each element's context;
         * any other component yields its own context's data context.
         */
        private DataContext getDataContext(FormComponent referredComponent) {
            if (referredComponent instanceof ComponentList) {
                DataContextList dataList = new DataContextList(dataContext);
                for (FormComponent formComponent : ((ComponentList)referredComponent).getValue()) {
                    dataList.add(getDataContext(formComponent));
                }
                return dataList;
            }
            return referredComponent.getContext().dataContext;
        }

        public HierarchicName getDefinitionName() {
            return ComponentContext.this.definitionName;
        }

        @Override
        public HierarchicName getInstanceName() {
            return ComponentContext.this.getInstanceName();
        }

        @Override
        public Object getValue() {
            return component.getValue();
        }

        @Override
        public Object getFirstValue() {
            return component.getFirstValue();
        }

        @Override
        public Object getOldValue() {
            return component.getOldValue();
        }

        @Override
        public Object getRuntimeParameter(String key) {
            return getParentForm().getRuntimeParameter(key);
        }

        @Override
        public Locale getLocale() {
            return getParentForm().getLocale();
        }

        public I18n getI18nBundle() {
            return getParentForm().getDefinition().getI18nBundle();
        }

        @Override
        public boolean isEmpty() {
            return component.isEmpty();
        }

        /**
         * Always uses the HTML main converter; any failure is logged and rethrown as a
         * RuntimeException.
         */
        @Override
        public ComponentConverter getConverter() {
            try {
                return getMainConverter(RenderType.HTML);
            }
            catch (Exception e) {
                logger.error(e.getMessage(), e);
                throw new RuntimeException("could not get main converter for component", e);
            }
        }

        @Override
        public String getComponentType() {
            return component.getType();
        }

        @Override
        public Class getComponentClass() {
            return component.getComponentValueClass();
        }

        @Override
        public boolean isHidden() {
            return ComponentContext.this.isHidden();
        }

        @Override
        public boolean isReadonly() {
            return ComponentContext.this.isReadonly();
        }

        public FormContext getParentForm() {
            return ComponentContext.this.getParentForm();
        }

        @Override
        public ConnectorConfiguration getConnectorConfig(String configName) {
            return getParentForm().getDefinition().getNamedConnectorConfig(configName);
        }

        public ComponentContext getComponentContext() {
            return ComponentContext.this;
        }

        @Override
        public String toString() {
            return "ComponentDataContext@" + Integer.toHexString(this.hashCode()) + " " + ComponentContext.this.definitionName.toString();
        }
    }
}
