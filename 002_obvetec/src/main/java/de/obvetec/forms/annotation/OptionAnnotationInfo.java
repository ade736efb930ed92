/*
 * Reads the option annotations of a bean class once and keeps the results for repeated lookups.
 * The constructor scans every public method, including inherited ones. It picks the value and
 * label methods and builds one OptionFieldInfo per OptionField method, keyed by the field name
 * derived from that method. Field names are then exposed in two read-only lists: all fields sorted
 * by their order value, and the sortable ones in method scan order. Labels are resolved per locale
 * through the message bundle found on the class or one of its superclasses.
 */
package de.obvetec.forms.annotation;

import de.obvetec.i18n.I18n;
import de.obvetec.i18n.Message;
import de.obvetec.util.ReflectionHelper;
import de.obvetec.util.Strings;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Helper class for frequent access to the option information
 */
public class OptionAnnotationInfo {

    private static final Logger logger = Logger.getLogger(OptionAnnotationInfo.class);

    private Method valueMethod;
    private Method defaultLabelMethod;
    private Method i18nLabelMethod;
    /**
     * Keyed by the derived field name; a second method that maps to the same name replaces the
     * earlier entry.
     */
    private Map<String, OptionFieldInfo> field2info = new HashMap<String, OptionFieldInfo>(4);
    private List<String> allFieldNames;
    private List<String> sortableFieldNames;
    private I18n i18nBundle;
    /**
     * Identical to the default of OptionField.comparator, so an identity check against it tells
     * whether a comparator class was set at all.
     */
    public static final Class<? extends Comparator> UNUSED_DEFAULT_COMPARATOR = (Class<? extends Comparator>) Comparator.class;

    public OptionAnnotationInfo(Class beanClass) {
	// Must be resolved before the scan because each OptionFieldInfo looks up its label messages in
	// it; it stays null when no class in the hierarchy carries OptionMessageBundle.
	i18nBundle = getI18nBundle(beanClass);
	sortableFieldNames = new ArrayList<String>(4);
	// look for Option relevant annotated methods
	for (Method m : beanClass.getMethods()) {
	    if (m.isAnnotationPresent(OptionValue.class)) {
		// If several methods carry OptionValue, the last one returned by getMethods wins, and
		// getMethods returns methods in no defined order.
		valueMethod = m;
	    }
	    if (m.isAnnotationPresent(OptionLabel.class)) {
		Class<?>[] paramTypes = m.getParameterTypes();
		// A label method with no parameter serves as the default label and one taking only a
		// Locale serves i18n; any other signature is ignored.
		if (paramTypes.length == 0) {
		    defaultLabelMethod = m;
		} else if (paramTypes.length == 1 && Locale.class.equals(paramTypes[0])) {
		    i18nLabelMethod = m;
		}
	    }
	    OptionField annotation = m.getAnnotation(OptionField.class);
	    if (annotation != null) {
		OptionFieldInfo optionFieldInfo = new OptionFieldInfo(m, annotation, i18nBundle);
		field2info.put(optionFieldInfo.fieldName, optionFieldInfo);
		// A field counts as sortable when flagged so or when its comparator was instantiated; a
		// comparator class that failed to instantiate does not make it sortable.
		if (annotation.sortable() || optionFieldInfo.comparator != null) {
		    sortableFieldNames.add(optionFieldInfo.fieldName);
		}
	    }
	}
	List<OptionFieldInfo> allOptionFields = new ArrayList<OptionFieldInfo>(field2info.size());
	allOptionFields.addAll(field2info.values());
	// Sorts ascending by the annotation's order, e.g. orders 5, 1, 3 give the names in the
	// sequence 1, 3, 5; fields with equal order keep the HashMap's unspecified iteration order.
	Collections.sort(allOptionFields);
	allFieldNames = new ArrayList<String>(allOptionFields.size());
	for (OptionFieldInfo optionFieldInfo : allOptionFields) {
	    allFieldNames.add(optionFieldInfo.fieldName);
	}
	// Both lists are wrapped unmodifiable so callers cannot alter the shared scan result.
	allFieldNames = Collections.unmodifiableList(allFieldNames);
	sortableFieldNames = Collections.unmodifiableList(sortableFieldNames);
    }

    /**
     * Walks from the class up through its superclasses and uses the first OptionMessageBundle
     * found, so a subclass annotation takes precedence over its parent's; interfaces are not
     * searched.
     */
    private static I18n getI18nBundle(Class beanClass) {
	I18n i18nBundle = null;
	Class clazz = beanClass;
	while (clazz != null) {
	    OptionMessageBundle i18nAnnotation = (OptionMessageBundle)clazz.getAnnotation(OptionMessageBundle.class);
	    if (i18nAnnotation != null) {
		i18nBundle = I18n.getInstance(i18nAnnotation.value());
		break;
	    }
	    clazz = clazz.getSuperclass();
	}
	return i18nBundle;
    }

    public Method getValueMethod() {
	return valueMethod;
    }

    public Method getDefaultLabelMethod() {
	return defaultLabelMethod;
    }

    public Method getI18nLabelMethod() {
	return i18nLabelMethod;
    }

    public List<String> getAllFieldNames() {
	return allFieldNames;
    }

    public List<String> getSortableFieldNames() {
	return sortableFieldNames;
    }

    public OptionFieldInfo getFieldInfo(String fieldName) {
	return field2info.get(fieldName);
    }

    /**
     * Returns null both for an unknown field name and for a field whose annotation has no label
     * key.
     */
    public String getFieldLabel(String fieldName, Locale locale) {
	OptionFieldInfo optionFieldInfo = getFieldInfo(fieldName);
	if (optionFieldInfo == null || optionFieldInfo.getLabelMsg() == null) {
	    return null;
	}
	return optionFieldInfo.getLabelMsg().toString(locale);
    }

    public String getFieldLabelAbbr(String fieldName, Locale locale) {
	OptionFieldInfo optionFieldInfo = getFieldInfo(fieldName);
	if (optionFieldInfo == null || optionFieldInfo.getLabelAbbrMsg() == null) {
	    return null;
	}
	return optionFieldInfo.getLabelAbbrMsg().toString(locale);
    }

    /**
     * Per-method data of one OptionField: the getter, the label messages, the derived field name,
     * the sort order and an optional comparator instance.
     */
    public static class OptionFieldInfo implements Comparable {

	private final Method fieldValueMethod;
	private Message labelMsg;
	private Message labelAbbrMsg;
	private final String fieldName;
	private final int order;

	private Comparator comparator;

	public OptionFieldInfo(Method m, OptionField fieldAnnotation, I18n i18nBundle) {
	    fieldValueMethod = m;
	    String labelKey = Strings.nullIfEmpty(fieldAnnotation.labelKey());
	    if (!Strings.isEmpty(labelKey)) {
		// Only reached with a non-empty key, and the lookup then uses the bundle resolved for the
		// bean class.
		labelMsg = i18nBundle.message(labelKey);
	    }
	    String labelAbbrKey = fieldAnnotation.labelAbbrKey();
	    if (!Strings.isEmpty(labelAbbrKey)) {
		labelAbbrMsg = i18nBundle.message(labelAbbrKey);
	    }
	    fieldName = ReflectionHelper.buildFieldNameFromMethodName(m);
	    order = fieldAnnotation.order();
	    Class<? extends Comparator> comparatorClass = fieldAnnotation.comparator();
	    // The comparator class needs an accessible no-argument constructor; on failure the error
	    // is logged and the field simply has no comparator.
	    if (comparatorClass != UNUSED_DEFAULT_COMPARATOR) {
		if (Comparator.class.isAssignableFrom(comparatorClass)) {
		    try {
			comparator = comparatorClass.newInstance();
		    } catch (Exception e) {
			logger.error(e.getMessage(), e);
		    }
		} else {
		    logger.error("No valid Comparator-Implementation specified for option field " +
				 fieldName + " in class " + fieldValueMethod.getDeclaringClass());
		}
	    }
	}

	public int compareTo(Object o) {
	    // Orders by the annotation's order value ascending; a negative result means this field
	    // comes first.
	    return order - ((OptionFieldInfo)o).order;
	}

	public Method getFieldValueMethod() {
	    return fieldValueMethod;
	}

	public Message getLabelMsg() {
	    return labelMsg;
	}

	public Message getLabelAbbrMsg() {
	    return labelAbbrMsg;
	}

	public Comparator getComparator() {
	    return comparator;
	}
    }
}
