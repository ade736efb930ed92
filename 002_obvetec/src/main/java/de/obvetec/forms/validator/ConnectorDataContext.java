/*
 * Reads component values from a ReadConnector, keyed by the instance name. Every value query goes
 * back to the connector on each call and nothing is cached. getDataContext creates a context of
 * the same class for another name and copies the locale and i18n bundle into it. Type, hidden,
 * readonly and runtime-parameter queries throw UnsupportedOperationException.
 */
package de.obvetec.forms.validator;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.connector.ConnectorConfiguration;
import de.obvetec.forms.connector.ReadConnector;
import de.obvetec.forms.converter.ComponentConverter;
import de.obvetec.i18n.I18n;
import de.obvetec.util.ReflectionHelper;
import de.obvetec.util.naming.HierarchicName;

import java.util.Locale;

import org.apache.log4j.Logger;

public class ConnectorDataContext extends DataContext {
   private static final Logger logger = Logger.getLogger(ConnectorDataContext.class);
   private final ReadConnector connector;
   private final HierarchicName instanceName;
   private Locale locale;
   private I18n i18nBundle;

   public ConnectorDataContext(HierarchicName instanceName, ReadConnector connector) {
      this.connector = connector;
      this.instanceName = instanceName;
   }

   public void setLocale(Locale locale) {
      this.locale = locale;
   }

   public void setI18nBundle(I18n i18nBundle) {
      this.i18nBundle = i18nBundle;
   }

   public DataContext getDataContext(HierarchicName referredName) {
      final ConnectorDataContext referredContext;
      // The plain class is built directly. A subclass is built by reflection with a constructor
      // matching (HierarchicName, ReadConnector), and must override this method if it has no such
      // constructor.
      if (ConnectorDataContext.class.equals(getClass())) {
         referredContext = new ConnectorDataContext(referredName, connector);
      } else {
         try {
            referredContext = (ConnectorDataContext) ReflectionHelper.executeMatchingConstructor(getClass(), new Object[]{referredName, connector});
         } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new UnsupportedOperationException("Could not create instance of " + getClass() + ".\nOverwrite getDataContext().");
         }
      }
      // The locale and bundle are set through setters, not the constructor, so they are copied
      // explicitly to keep the referred context localised like this one.
      referredContext.setLocale(getLocale());
      referredContext.setI18nBundle(getI18nBundle());
      return referredContext;
   }

   public HierarchicName getInstanceName() {
      return instanceName;
   }

   public Object getValue() {
      return connector.getValue(instanceName);
   }

   public Object getFirstValue() {
      return getValue();
   }

   /**
    * Connector data has no separate first or old state, so both return the current connector
    * value.
    */
   public Object getOldValue() {
      return getValue();
   }

   public boolean isEmpty() {
      return getValue() == null;
   }

   public String getComponentType() {
      throw new UnsupportedOperationException();
   }

   /**
    * Unlike isEmpty, a null value is an error here because no class can be derived from it.
    */
   public Class getComponentClass() {
      Object value = getValue();
      if (value != null) {
         return value.getClass();
      } else {
         throw new IllegalStateException("Could not detect component class, because value is null.");
      }
   }

   public ComponentConverter getConverter() {
      return ComponentConverter.DUMMY_CONVERTER;
   }

   public boolean isHidden() {
      throw new UnsupportedOperationException();
   }

   public boolean isReadonly() {
      throw new UnsupportedOperationException();
   }

   public ConnectorConfiguration getConnectorConfig(String configName) {
      return null;
   }

   public Object getRuntimeParameter(String key) {
      throw new UnsupportedOperationException();
   }

   public Locale getLocale() {
      return locale;
   }

   public I18n getI18nBundle() {
      return i18nBundle;
   }
}
