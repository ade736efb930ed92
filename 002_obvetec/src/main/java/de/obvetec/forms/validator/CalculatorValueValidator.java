/*
 * Checks a value computed from the form data rather than the component's own value. initFromXml
 * first reads one calculator element, then lets the inherited parsing collect the validator
 * elements that follow it. At validation time process runs that calculator on the incoming
 * context, wraps the result in a CalculatedValueContext and hands it to the inherited processing.
 * The embedded validators therefore see the calculated value, while name lookups, locale, flags,
 * runtime parameters and connector settings still come from the original context. The component
 * dependencies are those of the embedded validators plus those of the calculator.
 */
package de.obvetec.forms.validator;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.DefinitionException;
import de.obvetec.forms.calculator.Calculator;
import de.obvetec.forms.calculator.CalculatorFactory;
import de.obvetec.forms.connector.ConnectorConfiguration;
import de.obvetec.forms.converter.ComponentConverter;
import de.obvetec.i18n.I18n;
import de.obvetec.util.naming.HierarchicName;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Validates the value derived by an calculator. If the calculator element has a child calculator element another calculator can be embedded.
 * Within this element several validator elements can be embedded. They will be handled like validator elements of root validator element.
 * Example:
 * <pre>
 * &lt;calculatorValue&gt;
 *    &lt;hashCalculator&gt;
 *        &lt;componentValue name="password"/&gt;
 *    &lt;/hashCalculator&gt;
 *    &lt;regExp pattern="^[0-9a-z]{12}$"/&gt;
 * &lt;/calculatorValue&gt;
 *
 * </pre>
 */
public class CalculatorValueValidator extends BooleanValidator.AndValidator{
   private Calculator valueCalculator;

   @Override
   public void initFromXml(XMLStreamReader parser, DefinitionContext definition) throws XMLStreamException, DefinitionException {
      // The calculator must be parsed first, because it is the first child element;
      // super.initFromXml then reads the remaining sibling validator elements from the current
      // parser position.
      valueCalculator = CalculatorFactory.parseNextCalculator(parser, definition);
      super.initFromXml(parser, definition);
   }

   @Override
   public List<HierarchicName> dependsOnComponents() {
      // The list returned by the inherited validators is extended in place; Arrays.asList only
      // wraps the single calculator so the factory method's list parameter can be used.
      List<HierarchicName> depends = super.dependsOnComponents();
      depends.addAll(CalculatorFactory.getComponentDependencies(Arrays.asList(valueCalculator)));
      return depends;
   }

   @Override
   protected void process(DataContext dataContext) throws ValidatorException {
      Object value = valueCalculator.getValue(dataContext);
      // A null type makes getComponentType fall back to the parent context's type.
      DataContext calculatedDataContext = new CalculatedValueContext(value, null, dataContext);
      super.process(calculatedDataContext);
   }

   /**
    * Adapter that exposes the calculated value as the context's value and forwards every other
    * query to the wrapped parent context.
    */
   private class CalculatedValueContext extends DataContext {
      private final Object value;
      private final DataContext parentDataContext;
      private final String type;

      public CalculatedValueContext(Object value, String type, DataContext dataContext) {
         this.value = value;
         this.type = type;
         this.parentDataContext = dataContext;
      }

      @Override
      public DataContext getDataContext(HierarchicName referredName) {
         return parentDataContext.getDataContext(referredName);
      }

      @Override
      public HierarchicName getInstanceName() {
         return null;
      }

      /**
       * getValue, getFirstValue and getOldValue all return the same calculated object.
       */
      @Override
      public Object getValue() {
         return value;
      }

      @Override
      public Object getFirstValue() {
         return value;
      }

      @Override
      public Object getOldValue() {
         return value;
      }

      @Override
      public Object getRuntimeParameter(String key) {
         return parentDataContext.getRuntimeParameter(key);
      }

      @Override
      public Locale getLocale() {
         return parentDataContext.getLocale();
      }

      @Override
      public boolean isEmpty() {
         // Empty only when the calculator returned null, so validators that skip empty input also
         // skip a null calculation.
         return value == null;
      }

      @Override
      public ComponentConverter getConverter() {
         return ComponentConverter.DUMMY_CONVERTER;
      }

      /**
       * The parent's type is used whenever no type was given, as in process.
       */
      @Override
      public String getComponentType() {
         if (type == null) {
            return parentDataContext.getComponentType();
         }
         return type;
      }

      @Override
      public Class getComponentClass() {
         // A null value yields a null class instead of an exception.
         if (value == null) {
            return null;
         }
         return value.getClass();
      }

      @Override
      public boolean isHidden() {
         return parentDataContext.isHidden();
      }

      @Override
      public boolean isReadonly() {
         return parentDataContext.isReadonly();
      }

      @Override
      public ConnectorConfiguration getConnectorConfig(String configName) {
         return parentDataContext.getConnectorConfig(configName);
      }

      @Override
      public I18n getI18nBundle() {
         return parentDataContext.getI18nBundle();
      }
   }
}
