/*
 * Turns data objects into Option objects, reading each object's label and extra field values
 * through a ReadConnector that the given ReadConnectable supplies for that object. Callers can
 * build an eager list with createOptionList or a lazy iterable with createOptionIterable. Each
 * element passes through createOption or the extended iterator, which choose between a plain
 * Option and a ConnectorOption carrying extra fields. Labels for extra fields come from
 * ParameterConfiguration entries named "label:" plus the field name, falling back to the field
 * name itself.
 */
package de.obvetec.forms.data;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.ParameterConfiguration;
import de.obvetec.forms.connector.ReadConnectable;
import de.obvetec.forms.connector.ReadConnector;
import de.obvetec.forms.render.html.ExtendedOutputRenderer;
import de.obvetec.forms.type.ExtendedOption;
import de.obvetec.forms.type.ExtendedOptionIterable;
import de.obvetec.forms.type.Option;
import de.obvetec.forms.type.SortableOptionIterable;
import de.obvetec.util.SeekableIterable;
import de.obvetec.util.Strings;
import de.obvetec.util.naming.HierarchicName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Generator of Option objects for Collections where the items offer a common read connector.
 */
public class ConnectorOptionGenerator {

    /**
     * Builds every option up front. A null collection throws, and each null element becomes an
     * Option with a null value.
     */
    public static List<Option> createOptionList(Collection dataList, String labelField, List<String> fieldNames,
                                                ReadConnectable readConnectable, ParameterConfiguration parameters,
                                                DataContext dataContext) {
        List<Option> options = new ArrayList<Option>(dataList.size());
        for (Object data : dataList) {
            options.add(createOption(data, labelField, fieldNames, readConnectable, parameters, dataContext));
        }
        return options;
    }

    public static Iterable<? extends Option> createOptionIterable(Iterable dataList, String labelField,
                                                     List<String> fieldNames, ReadConnectable readConnectable,
                                                     ParameterConfiguration parameters, DataContext dataContext) {
        // Non-empty field names select the extended iterable, whose options carry extra field
        // values; null or empty field names give plain options.
        if ((fieldNames != null) && !fieldNames.isEmpty()) {
            return new ExtendedConnectorOptionIterable<>(dataList, labelField, fieldNames, readConnectable, parameters, dataContext);
        } else {
            return new ConnectorOptionIterable<>(dataList, labelField, readConnectable, dataContext);
        }
    }

    /**
     * The option value is the object's string form. A ConnectorOption is made only when a
     * connector exists and field names are given. Otherwise a plain Option gets its label from the
     * connector's label field, rendered by ExtendedOutputRenderer, or a null label if no connector
     * is found.
     */
    public static Option createOption(Object data, String labelField, List<String> fieldNames,
                                      ReadConnectable readConnectable, ParameterConfiguration parameters,
                                      DataContext dataContext) {
        if (data == null) return new Option(null);
        ReadConnector dataConnector = readConnectable.getDataReadConnector(data, dataContext);
        if ((dataConnector != null) && (fieldNames != null) && !fieldNames.isEmpty()) {
            return new ConnectorOption(data, labelField, fieldNames, dataConnector, parameters);
        } else {
            String label = null;
            if (dataConnector != null) {
                label = ExtendedOutputRenderer.toValueString(getFieldFromConnector(labelField, dataConnector), null);
            }
            return new Option(Strings.toString(data), label);
        }
    }

    private static Object getFieldFromConnector(String labelField, ReadConnector dataConnector) {
        if (dataConnector == null) return null;
        // The null first argument is cast to select the HierarchicName constructor overload; the
        // field name is passed as the name.
        return dataConnector.getValue(new HierarchicName((HierarchicName) null, labelField));
    }

    /**
     * Option backed by a live connector. The label is read once at construction, while each
     * getFieldValue call reads the connector again.
     */
    private static class ConnectorOption extends ExtendedOption {
        private final ReadConnector connector;
        private final List<String> fieldNames;
        ParameterConfiguration parameters;

        public ConnectorOption(Object value, String labelField, List<String> fieldNames, ReadConnector dataConnector, ParameterConfiguration parameters) {
            super(Strings.toString(value), Strings.toString(ConnectorOptionGenerator.getFieldFromConnector(labelField, dataConnector)));
            this.connector = dataConnector;
            // Wrapping gives a read-only view, so callers cannot change the list through the
            // option; a null list throws here.
            this.fieldNames = Collections.unmodifiableList(fieldNames);
            this.parameters = parameters;
        }


        @Override
        public List<String> getAdditionalFieldNames() {
            return fieldNames;
        }

        @Override
        public String getFieldLabel(String fieldName, Locale locale) {
            return ConnectorOptionGenerator.getLabel(fieldName, parameters, locale);
        }

        @Override
        public Object getFieldValue(String fieldName, Locale locale) {
            return ConnectorOptionGenerator.getFieldFromConnector(fieldName, connector);
        }

    }

    /**
     * Lazy iterable that creates one plain option per element as it is iterated. The size is fixed
     * at construction: it is taken from a Collection directly, or counted by a full pass over any
     * other Iterable, which must then support being iterated again.
     */
    private static class ConnectorOptionIterable<T extends Option> implements Iterable<T>, SeekableIterable<T> {
        final Iterable dataList;
        final String labelField;
        final ReadConnectable readConnectable;
        final DataContext dataContext;
        final int size;


        public ConnectorOptionIterable(Iterable dataList, String labelField, ReadConnectable readConnectable, DataContext dataContext) {
            this.dataList = dataList;
            this.labelField = labelField;
            this.readConnectable = readConnectable;
            this.dataContext = dataContext;
            if (dataList instanceof Collection) {
                size = ((Collection) dataList).size();
            } else {
                int size = 0;
                for (Object tmp : dataList) {
                    size++;
                }
                this.size = size;
            }
        }


        @Override
        public Iterator<T> iterator() {
            return new ConnectorOptionIterator();
        }

        @Override
        public Iterator<T> iterator(int startIndex) {
            return new ConnectorOptionIterator(startIndex);
        }

        @Override
        public int size() {
            return size;
        }

        class ConnectorOptionIterator implements Iterator<T> {
            /**
             * The field initializer runs before either constructor body, so the skip loop already
             * has an iterator to advance.
             */
            protected Iterator dataIterator = dataList.iterator();

            public ConnectorOptionIterator() {
            }

            public ConnectorOptionIterator(int startIndex) {
                // Discards up to startIndex elements; a start past the end leaves an exhausted
                // iterator.
                while ((startIndex-- > 0) && dataIterator.hasNext()) {
                    dataIterator.next();
                }
            }

            @Override
            public boolean hasNext() {
                return dataIterator.hasNext();
            }

            @Override
            public T next() {
                Object dataObj = dataIterator.next();
                // Null field names and parameters make createOption return a plain Option, never a
                // ConnectorOption.
                return (T) createOption(dataObj, labelField, null, readConnectable, null, dataContext);
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("remove not allowed");
            }
        }
    }

    /**
     * Iterable variant whose options are ConnectorOptions exposing the given extra fields, with
     * labels from the parameters and no abbreviations. Sorting is not supported: no field is
     * sortable, orderBy does nothing and no default order is set.
     */
    private static class ExtendedConnectorOptionIterable<E extends ExtendedOption> extends ConnectorOptionIterable<E> implements ExtendedOptionIterable<E>, SortableOptionIterable {
        private final List<String> fieldNames;
        ParameterConfiguration parameters;

        public ExtendedConnectorOptionIterable(Iterable dataList, String labelField, List<String> fieldNames, ReadConnectable readConnectable, ParameterConfiguration parameters, DataContext dataContext) {
            super(dataList, labelField, readConnectable, dataContext);
            this.fieldNames = fieldNames;
            this.parameters = parameters;
        }

        @Override
        public List<String> getAdditionalFieldNames() {
            return fieldNames;
        }

        @Override
        public String getFieldLabel(String fieldName, Locale locale) {
            return ConnectorOptionGenerator.getLabel(fieldName, parameters, locale);
        }

        @Override
        public String getFieldLabelAbbr(String fieldName, Locale locale) {
            return null;
        }

        @Override
        public Iterator<E> iterator() {
            return new ExtendedConnectorOptionIterator();
        }

        @Override
        public Iterator<E> iterator(int startIndex) {
            return new ExtendedConnectorOptionIterator(startIndex);
        }

        class ExtendedConnectorOptionIterator extends ConnectorOptionIterator {
            public ExtendedConnectorOptionIterator() {
            }

            public ExtendedConnectorOptionIterator(int startIndex) {
                super(startIndex);
            }

            @Override
            public E next() {
                Object data = dataIterator.next();
                ReadConnector readConnector = null;
                // A null element gets no connector, so field lookups on its option return null.
                // Unlike in createOption, the element still becomes a ConnectorOption.
                if (data != null) {
                    readConnector = readConnectable.getDataReadConnector(data, dataContext);
                }
                return (E) new ConnectorOption(data, labelField, fieldNames, readConnector, parameters);
            }
        }

        @Override
        public List<String> getSortableFieldNames() {
            return new ArrayList<String>(0);
        }

        @Override
        public void orderBy(String fieldName, boolean ascending) {
        }

        @Override
        public String getDefaultOrder() {
            return null;
        }

        @Override
        public boolean isDefaultOrderAscending() {
            return true;
        }


    }

    /**
     * Looks up a localized label under "label:" plus the field name, for example "label:price".
     * With no parameters, or no such entry, the field name itself, here "price", is returned.
     */
    static String getLabel(String fieldName, ParameterConfiguration parameters, Locale locale) {
        if (parameters != null) {
            String label = parameters.getParameter("label:" + fieldName, locale);
            if (label != null) {
                return label;
            }
        }
        return fieldName;
    }

}
