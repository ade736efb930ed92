/*
 * Presents a list of annotated beans as a seekable, sortable sequence of options. The beans are
 * copied into an internal list. Iteration wraps each bean lazily in a new AnnotatedBeanOption that
 * shares this object's OptionAnnotationInfo, and orderBy sorts the internal list in place by a
 * field getter found through that metadata. setData must run, directly or through the two-argument
 * constructor, before iterating or sorting.
 */
package de.obvetec.forms.data;

import de.obvetec.forms.annotation.OptionAnnotationInfo;
import de.obvetec.forms.type.ExtendedOptionIterable;
import de.obvetec.forms.type.SortableOptionIterable;
import de.obvetec.util.CollectionHelper;
import de.obvetec.util.SeekableIterable;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

public class AnnotatedBeanOptionIterable implements ExtendedOptionIterable<AnnotatedBeanOption>, SeekableIterable<AnnotatedBeanOption>, SortableOptionIterable {
    private static final Logger logger = Logger.getLogger(AnnotatedBeanOptionIterable.class);

    private final OptionAnnotationInfo annotationInfo;
    private List data;
    /**
     * Cached element count; -1 means it has not been computed yet. setData resets it because the
     * list is replaced.
     */
    private int sizeCache = -1;
    /**
     * The default order settings are only stored here and reported through their getters.
     */
    private boolean defaultOrderAscending = false;
    private String defaultOrderField = null;

    public AnnotatedBeanOptionIterable(Class beanClass) {
        this.annotationInfo = AnnotatedBeanOption.getAnnotationInfo(beanClass);
    }

    public AnnotatedBeanOptionIterable(Class beanClass, List dataList) {
        this(beanClass);
        setData(dataList);
    }

    @Override
    public List<String> getAdditionalFieldNames() {
        return annotationInfo.getAllFieldNames();
    }

    @Override
    public List<String> getSortableFieldNames() {
        return annotationInfo.getSortableFieldNames();
    }

    @Override
    public void orderBy(String fieldName, boolean ascending) {
        // Only fields that the metadata marks as sortable are accepted; any other name logs a
        // warning and leaves the order unchanged.
        if (getSortableFieldNames().contains(fieldName)) {
            OptionAnnotationInfo.OptionFieldInfo optionFieldInfo = annotationInfo.getFieldInfo(fieldName);
            Comparator comparator = new FieldValueComparator(optionFieldInfo.getFieldValueMethod(), optionFieldInfo.getComparator());
            // Descending order reverses the whole comparator. Without a custom comparator, nulls
            // that sort first in ascending order therefore sort last.
            if (!ascending) comparator = Collections.reverseOrder(comparator);
            // Collections.sort is stable, so beans with equal field values keep their previous
            // relative order.
            Collections.sort(data, comparator);
        } else {
            logger.warn("Field " + fieldName + " is not a sortable field for this options." + annotationInfo);
        }
    }

    @Override
    public String getFieldLabel(String fieldName, Locale locale) {
        return annotationInfo.getFieldLabel(fieldName, locale);
    }

    @Override
    public String getFieldLabelAbbr(String fieldName, Locale locale) {
        return annotationInfo.getFieldLabelAbbr(fieldName, locale);
    }

    @Override
    public boolean isDefaultOrderAscending() {
        return defaultOrderAscending;
    }

    public void setDefaultOrderAscending(boolean defaultOrderAscending) {
        this.defaultOrderAscending = defaultOrderAscending;
    }

    @Override
    public String getDefaultOrder() {
        return defaultOrderField;
    }

    public void setDefaultOrderField(String defaultOrderField) {
        this.defaultOrderField = defaultOrderField;
    }

    public void setData(List dataList) {
        // Copies the list so that sorting never reorders the caller's list; later changes to the
        // caller's list are not seen, and a null list throws.
        data = new ArrayList(dataList);
        sizeCache = -1;
    }

    @Override
    public Iterator<AnnotatedBeanOption> iterator() {
        return createIterator(data);
    }

    @Override
    public int size() {
        if (sizeCache < 0) {
            sizeCache = CollectionHelper.getSize(data);
        }
        return sizeCache;
    }

    @Override
    public Iterator<AnnotatedBeanOption> iterator(int startIndex) {
        return createIterator(data, startIndex);
    }

    private Iterator<AnnotatedBeanOption> createIterator(Iterable data) {
        return new BeanOptionIterator(data.iterator());
    }

    private Iterator<AnnotatedBeanOption> createIterator(Iterable data, int startIndex) {
        // Seekable sources start directly at the index, while other sources are advanced by
        // discarding elements. For example, a start of 3 on a two-element list stops when hasNext
        // is false and gives an empty iterator.
        if (data instanceof SeekableIterable) {// implementation of seekable iterable may be optimized
            return new BeanOptionIterator(((SeekableIterable) data).iterator(startIndex));
        }
        Iterator iterator = data.iterator();
        while ((startIndex-- > 0) && iterator.hasNext()) {
            iterator.next();
        }
        return new BeanOptionIterator(iterator);
    }

    /**
     * Creates a fresh option on each next call, so repeated iterations yield different option
     * objects for the same bean. Removal is unsupported.
     */
    private class BeanOptionIterator implements Iterator<AnnotatedBeanOption> {
        private final Iterator dataIterator;

        public BeanOptionIterator(Iterator iterator) {
            this.dataIterator = iterator;
        }


        public boolean hasNext() {
            return dataIterator.hasNext();
        }

        public AnnotatedBeanOption next() {
            return new AnnotatedBeanOption(dataIterator.next(), annotationInfo);
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Compares beans by the return value of one getter. With a custom comparator, the raw values,
     * including nulls, go straight to it. Otherwise null sorts before any value, Comparable values
     * use compareTo, and anything else counts as equal after a warning.
     */
    private static class FieldValueComparator implements Comparator {
        private final Comparator comparator;
        private final Method valueMethod;

        public FieldValueComparator(Method fieldValueMethod, Comparator comparator) {
            valueMethod = fieldValueMethod;
            this.comparator = comparator;
        }

        @Override
        public int compare(Object o1, Object o2) {
            Object value1 = AnnotatedBeanOption.getReturnValue(valueMethod, o1);
            Object value2 = AnnotatedBeanOption.getReturnValue(valueMethod, o2);
            if (comparator != null) {
                return comparator.compare(value1, value2);
            } else if (value1 == null) {
                return (value2 == null) ? 0 : -1;
            } else if (value2 == null) {
                return 1;
            } else if (value1 instanceof Comparable) {
                return ((Comparable) value1).compareTo(value2);
            } else {
                logger.warn("Return value of method " + valueMethod.getName() + " at object " + o1 + " is not comparable");
                return 0;
            }
        }
    }

}
