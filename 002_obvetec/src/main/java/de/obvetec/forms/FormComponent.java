package de.obvetec.forms;

import de.obvetec.forms.type.CleanupCallback;
import de.obvetec.util.ReflectionHelper;
import de.obvetec.util.Strings;
import de.obvetec.util.UniqueArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * base class for all Form components.
 * The generic type specifies the type of the component value.
 *
 * @param <T> the generic value type
 */
public abstract class FormComponent<T> {

    /**
     * name of component (never null)
     */
    String localName;


    /**
     * current value of this component
     */
    protected T value = null;


    /**
     * old value before using default value (if defaultActivation is set to ON_INIT)
     */
    private boolean usedDefaultValue = false;
    /**
     * Holds the value that the default replaced. Once a default has been applied, getOldValue
     * returns this instead of the first history entry.
     */
    private T oldValueBeforeDefault = null;

    /**
     * history of values (excluding current value)
     */
    private final List<T> history = new ArrayList<>();

    /**
     * the context of the component including index
     */
    private ComponentContext componentContext;

    /**
     * cache for type of component
     */
    private static final Map<Class<? extends FormComponent>, Class> class2type = new HashMap<>();

    /**
     * Makes assureDefaultValue evaluate the default at most once per instance, even if the value
     * later becomes empty again.
     */
    private boolean defaultInitialized = false;

    /**
     * create new component
     *
     * @param localName name of component (not null)
     * @throws ComponentException if name is null
     */
    public FormComponent(String localName) {
        // getLocalName relies on this check, so the name is never null.
        if (localName == null) {
            throw new ComponentException("no name specified for new component");
        }
        this.localName = localName;
    }

    /**
     * set by the ComponentContext when instance gets assigned to context
     *
     * @param componentContext
     */
    @SuppressWarnings("SameParameterValue")
    void setComponentContext(ComponentContext componentContext) {
        this.componentContext = componentContext;
    }

    /**
     * get context of the component (including the context index)
     *
     * @return
     */
    public ComponentContext getContext() {
        return componentContext;
    }

    /**
     * get name of component (local name of context)
     *
     * @return
     */
    public String getLocalName() {
        return localName;
    }

    /**
     * get label of component
     *
     * @return
     */
    @SuppressWarnings("JavaDoc")
    public String[] getLabel() {
        return componentContext != null ? componentContext.getLabel() : null;
    }

    /**
     * get label of component as single String
     *
     * @return
     */
    public String getLabelString() {
        String[] labelRows = componentContext != null ? componentContext.getLabel() : null;
        if (labelRows == null) {
            return null;
        }
        return Strings.toString(' ', labelRows);
    }

    /**
     * set value of Component
     *
     * @param value
     */
    public void setValue(T value) {
        // Only non-null values that cannot be assigned to the type argument go through
        // convertToValue. Null and compatible values are stored as given.
        if (value != null && !ReflectionHelper.isCompatibleWith(value.getClass(), getComponentValueClass())) {
            this.value = convertToValue(value);
        } else {
            this.value = value;
        }
    }

    /**
     * set default value
     *
     * @param value
     */
    private void setDefaultValue(T value) {
        // Keep the pre-default value so getOldValue can still report what was there before the
        // default was applied.
        oldValueBeforeDefault = this.value;
        setValue(value);
        usedDefaultValue = true;
    }

    /**
     * makes sure the default value is set if defaultActivation = ON_INIT
     */
    void assureDefaultValue() {
        if (!defaultInitialized) {
            // The flag is set before the definition is read. Any call back into getValue or
            // isEmpty from getDefaultValue(this) then skips this block instead of recursing.
            defaultInitialized = true;

            // Needs a context. getValue, isEmpty and the other readers therefore fail before
            // setComponentContext has been called.
            ComponentDefinition cDef = getContext().getComponentDefinition();
            // The default applies only with ON_INIT. It also needs an empty current value, unless
            // overwriteInitialValue forces it.
            if (cDef.getDefaultActivation() == ComponentDefinition.DefaultActivation.ON_INIT && (isEmpty() || cDef.overwriteInitialValue())) {
                Object value = cDef.getDefaultValue(this);
                // A null default replaces an existing value only when overwriteInitialValue is
                // set.
                if (value != null || cDef.overwriteInitialValue()) {
                    setDefaultValue((T) value);
                }
            }
        }
    }

    /**
     * convert Object to generic type of Component
     * object == null does not occur
     *
     * @param value
     * @return converted value
     */
    protected T convertToValue(Object value) {
        // The base class accepts no other types. Subclasses convert what they can and delegate the
        // rest here. setValue never passes null.
        throw new IllegalArgumentException("illegal value " + value.getClass() + " for " + getClass() + " in " + getContext().getInstanceName());
    }

    /**
     * get type of value for current component
     *
     * @return
     */
    Class getComponentValueClass() {
        Class<? extends FormComponent> implementingClass = getClass();

        // The cache is shared by all instances, so lookup and insert happen under one lock. The
        // type argument is resolved once per concrete class.
        synchronized (class2type) {
            Class typeClass = class2type.get(implementingClass);
            if (typeClass == null) {
                typeClass = ReflectionHelper.getTypeArgument(implementingClass, 0);
                class2type.put(implementingClass, typeClass);
            }
            return typeClass;
        }
    }

    /**
     * submit new Value to field
     *
     * @param value
     */
    public void submitValue(T value) {
        // The current value is pushed before it is replaced. Example: value A, submit B, submit C
        // gives history [A, B] and value C; first value A, previous value B.
        history.add(this.value);
        setValue(value);
    }

    /**
     * get value of Component
     *
     * @return
     */
    public T getValue() {
        assureDefaultValue();
        return value;
    }

    /**
     * get old value of Component before it was changed
     *
     * @return
     */
    public T getOldValue() {
        assureDefaultValue();
        if (usedDefaultValue) {
            return oldValueBeforeDefault;
        }
        // When no default was applied, the old value is the first value.
        return getFirstValue();
    }

    /**
     * get original first value of Component (same as getValue() when no value has changed yet)
     *
     * @return
     */
    public T getFirstValue() {
        assureDefaultValue();
        if (history.size() > 0) {
            return history.get(0);
        }
        return value;
    }

    /**
     * get previous value, even if the value of the component did not change
     *
     * @return previous value or null if no previous value exists
     */
    public T getPreviousValue() {
        // Does not trigger the default. Returns null until the first submitValue.
        if (history.size() > 0) {
            return history.get(history.size() - 1);
        }
        return null;
    }

    /**
     * delete whole history except current value
     */
    public final void deleteHistory() {
        history.clear();
    }

    /**
     * get a copy of the history of values
     *
     * @return
     */
    protected List<T> getHistoryList() {
        return new ArrayList<>(history);
    }

    /**
     * reset the value of field to its first value
     */
    public void resetValue() {
        T old = getFirstValue();
        // This is a reference comparison. The reset goes through submitValue, so it adds a history
        // entry.
        if (old != value) {
            submitValue(old);
        }
    }

    /**
     * whether the value has changed since loading or update of the form
     *
     * @return
     */
    public boolean wasModified() {
        T old = getOldValue();
        // If both values are empty, this is false. Otherwise the references are compared, so an
        // equal but distinct object counts as modified.
        return (!isEmpty() || !isEmptyValue(old)) && old != value;
    }

    /**
     * whether this component has an empty value, e.g. null or an empty list
     *
     * @return
     */
    public final boolean isEmpty() {
        assureDefaultValue();
        return isEmptyValue(value);
    }

    /**
     * check if specified value is empty
     *
     * @param value
     * @return
     */
    protected boolean isEmptyValue(T value) {
        return value == null;
    }

    /**
     * get type String of component, e.g. TextComponent gets "Text"
     *
     * @return the component type name
     */
    public String getType() {
        EngineProperties properties = EngineProperties.getInstance();
        return properties.getComponentProperties(this).getType();
    }

    @Override
    public String toString() {
        String className = getClass().getName();
        // Requires a context, like getValue.
        return className.substring(className.lastIndexOf('.') + 1) + " " + getContext().getInstanceName().toString() + " = " + value;
    }

    /**
     * hook to clean up and remove all references
     */
    protected void cleanUp() {

    }

    /**
     * called before a component is frozen and deleted
     */
    public void cleanupAllAfterDelete() {
        cleanupAfterDelete();
    }

    /**
     * called before a component is frozen and deleted, not on inner components
     */
    protected void cleanupAfterDelete() {
        CleanupCallback.Helper.executeCallbacks(deleteCallbacks);
    }

    public void addDeleteCallback(CleanupCallback cleanupCallback) {
        getDeleteCallbacks().add(cleanupCallback);
    }

    /**
     * Created on the first add or remove. It stays null when neither happens.
     */
    private List<CleanupCallback> deleteCallbacks = null;

    private List<CleanupCallback> getDeleteCallbacks() {
        if (deleteCallbacks == null) {
            deleteCallbacks = new UniqueArrayList<>(2);
        }
        return deleteCallbacks;
    }

    public void removeDeleteCallback(CleanupCallback cleanupCallback) {
        // Removing also creates the list if none exists yet.
        getDeleteCallbacks().remove(cleanupCallback);
    }
}
