/*
 * Builds a selectable option from any bean whose option metadata is read from its class by
 * OptionAnnotationInfo. The value and default label are fetched by reflection once, in the
 * constructor, while localized labels and additional field values are fetched from the bean on
 * each call. Metadata is cached per class in a shared map, so all beans of one class reuse a
 * single OptionAnnotationInfo.
 */
package de.obvetec.forms.data;

import de.obvetec.forms.annotation.OptionAnnotationInfo;
import de.obvetec.forms.type.ExtendedOption;
import de.obvetec.util.Strings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Implementation of an option based on an object (e.g. Domain classes) which have annotations.
 */
public class AnnotatedBeanOption extends ExtendedOption {
    private static final Logger logger = Logger.getLogger(AnnotatedBeanOption.class);
    /**
     * Cache keyed by bean class, accessed only through the synchronized getAnnotationInfo; entries
     * are never removed.
     */
    private static Map<Class, OptionAnnotationInfo> class2info = new HashMap<Class, OptionAnnotationInfo>();

    private final Object data;
    private final OptionAnnotationInfo annotationInfo;


    public AnnotatedBeanOption(Object dataBean) {
        // Looks up or creates the cached metadata for the bean's runtime class; a null bean throws
        // NullPointerException here.
        this(dataBean, getAnnotationInfo(dataBean.getClass()));
    }

    public AnnotatedBeanOption(Object dataBean, OptionAnnotationInfo annotationInfo) {
        super(findValue(dataBean, annotationInfo), findLabel(dataBean, annotationInfo));
        this.data = dataBean;
        this.annotationInfo = annotationInfo;
    }

    private static String findValue(Object dataBean, OptionAnnotationInfo annotationInfo) {
        Method valueMethod = annotationInfo.getValueMethod();
        return Strings.toString(getReturnValue(valueMethod, dataBean));
    }

    private static String findLabel(Object dataBean, OptionAnnotationInfo annotationInfo) {
        Method labelMethod = annotationInfo.getDefaultLabelMethod();
        return Strings.toString(getReturnValue(labelMethod, dataBean));
    }

    /**
     * Also used by AnnotatedBeanOptionIterable's comparator. Returns null when the method or the
     * target is missing, or when the invoked getter throws or is inaccessible; those failures are
     * logged, not propagated.
     */
    static Object getReturnValue(Method valueMethod, Object obj) {
        try {
            if ((valueMethod == null) || (obj == null)) {
                return null;
            }
            return valueMethod.invoke(obj);
        } catch (InvocationTargetException e) {
            logger.error(e.getMessage(), e);
            return null;
        } catch (IllegalAccessException e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * @return true if the bean delivers internationalized labels or super class provides different labels.
     */
    @Override
    public boolean hasDifferentLabel() {
        return ((annotationInfo.getI18nLabelMethod() != null) || super.hasDifferentLabel());
    }

    @Override
    public String getLabel(Locale locale) {
        // The localized label method is called with the locale as its single argument. Any
        // failure, or a null result, falls back to the default label from the superclass.
        Method labelMethod = annotationInfo.getI18nLabelMethod();
        if (labelMethod != null) {
            String label = null;
            try {
                label = Strings.toString(labelMethod.invoke(data, locale));
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
            if (label != null) {
                return label;
            }
        }
        return super.getLabel(locale);
    }

    @Override
    public List<String> getAdditionalFieldNames() {
        return annotationInfo.getAllFieldNames();
    }

    @Override
    public Object getFieldValue(String fieldName, Locale locale) {
        // An unknown field name yields null rather than an error.
        OptionAnnotationInfo.OptionFieldInfo optionFieldInfo = annotationInfo.getFieldInfo(fieldName);
        if (optionFieldInfo != null)
            return getReturnValue(optionFieldInfo.getFieldValueMethod(), data);
        return null;
    }

    @Override
    public String getFieldLabel(String fieldName, Locale locale) {
        return annotationInfo.getFieldLabel(fieldName, locale);
    }

    @Override
    public String getFieldLabelAbbr(String fieldName, Locale locale) {
        return annotationInfo.getFieldLabelAbbr(fieldName, locale);
    }

    /**
     * Creates OptionAnnotationInfo at most once per class. The method is synchronized so that
     * concurrent first calls for the same class do not build two instances.
     */
    static synchronized OptionAnnotationInfo getAnnotationInfo(Class beanClass) {
        OptionAnnotationInfo annotationInfo = class2info.get(beanClass);
        if (annotationInfo == null) {
            annotationInfo = new OptionAnnotationInfo(beanClass);
            class2info.put(beanClass, annotationInfo);
        }
        return annotationInfo;
    }

}
