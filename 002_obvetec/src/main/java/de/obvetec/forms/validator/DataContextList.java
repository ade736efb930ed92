/*
 * Combines several data contexts into one so they can be validated together. Value queries return
 * a new list with one entry per directly added child, in insertion order. getAllData instead
 * flattens nested DataContextList children recursively. Runtime parameters and connector
 * configurations come from the base context. Locale is null, and the other component-level queries
 * throw UnsupportedOperationException.
 */
package de.obvetec.forms.validator;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.connector.ConnectorConfiguration;
import de.obvetec.forms.converter.ComponentConverter;
import de.obvetec.i18n.I18n;
import de.obvetec.util.naming.HierarchicName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * {@code DataContextList} holds a list of {@code DataContext} objects.
 */
public class DataContextList extends DataContext {
   private final List<DataContext> dataList = new ArrayList<>();
   private final DataContext baseDataContext;

   public DataContextList(DataContext baseDataContext) {
      this.baseDataContext = baseDataContext;
   }

   public final void add(DataContext dataContext) {
      dataList.add(dataContext);
   }

   /**
    * Recursive flattening: children [a, [b, c]] give [a, b, c], whereas getValue gives [va, [vb,
    * vc]].
    */
   public final List<DataContext> getAllData() {
      List<DataContext> allDataList = new ArrayList<>(dataList.size());
      for (DataContext dataContext : dataList) {
         if (dataContext instanceof DataContextList) {
            allDataList.addAll(((DataContextList) dataContext).getAllData());
         } else {
            allDataList.add(dataContext);
         }
      }
      return allDataList;
   }

   /**
    * Null child values are kept as entries, so the list size always equals size().
    */
   public Object getValue() {
      List<Object> allValues = new ArrayList<>(dataList.size());
      for (DataContext dataContext : dataList) {
         allValues.add(dataContext.getValue());
      }
      return allValues;
   }

   public int size() {
      return dataList.size();
   }

   public Iterator<DataContext> dataIterator() {
      return dataList.iterator();
   }

   public Object getFirstValue() {
      List<Object> allValues = new ArrayList<>(dataList.size());
      for (DataContext dataContext : dataList) {
         allValues.add(dataContext.getFirstValue());
      }
      return allValues;
   }

   public Object getOldValue() {
      List<Object> allValues = new ArrayList<>(dataList.size());
      for (DataContext dataContext : dataList) {
         allValues.add(dataContext.getOldValue());
      }
      return allValues;
   }

   /**
    * Empty only when no child was added, even if every child's value is null.
    */
   public boolean isEmpty() {
      return dataList.isEmpty();
   }

   public Object getRuntimeParameter(String key) {
      return baseDataContext.getRuntimeParameter(key);
   }

   public DataContext getDataContext(HierarchicName referredName) {
      throw new UnsupportedOperationException();
   }

   public HierarchicName getInstanceName() {
      throw new UnsupportedOperationException();
   }

   public Locale getLocale() {
      return null;
   }

   public I18n getI18nBundle() {
      throw new UnsupportedOperationException();
   }

   public ComponentConverter getConverter() {
      throw new UnsupportedOperationException();
   }

   public String getComponentType() {
      throw new UnsupportedOperationException();
   }

   public Class getComponentClass() {
      throw new UnsupportedOperationException();
   }

   public boolean isHidden() {
      throw new UnsupportedOperationException();
   }

   public boolean isReadonly() {
      throw new UnsupportedOperationException();
   }

   public ConnectorConfiguration getConnectorConfig(String configName) {
      return baseDataContext.getConnectorConfig(configName);
   }
}
