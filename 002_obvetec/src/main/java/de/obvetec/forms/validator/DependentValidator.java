package de.obvetec.forms.validator;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.calculator.Calculator;
import de.obvetec.forms.calculator.CalculatorFactory;
import de.obvetec.forms.serializer.Serializer;
import de.obvetec.forms.serializer.SerializerFactory;
import de.obvetec.util.naming.HierarchicName;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * {@code DependentValidator} is a component validator that depends on input calculators.
 * The values of the unnamed calculators are passed as preconditions to the validation.
 *
 */
public abstract class DependentValidator extends ComponentValidator implements ComplexValidator {
   /**
    * Only unnamed calculators give preconditions, but named ones also count as dependencies.
    */
   private List<Calculator> unnamedCalculators = new ArrayList<>(2);
   private List<Calculator> allCalculators = new ArrayList<>(2);

   public final void addInputCalculator(String elementName, Calculator calculator) {
      if (elementName == null) {
         unnamedCalculators.add(calculator);
      }
      allCalculators.add(calculator);
      // The hook runs for every calculator; unnamed ones arrive with a null element name.
      setInputCalculator(elementName, calculator);
   }

   @SuppressWarnings("UnusedParameters")
   protected void setInputCalculator(String elementName, Calculator calculator) {
   }

   public List<HierarchicName> dependsOnComponents() {
      return CalculatorFactory.getComponentDependencies(allCalculators);
   }

   protected final void validate(DataContext component) throws ValidatorException {
      // There is one precondition per unnamed calculator, in add order, and entries may be null.
      List<Object> preconditions = new ArrayList<>(unnamedCalculators.size());
      for (Calculator inputCalc : unnamedCalculators) {
         preconditions.add(inputCalc.getValue(component));
      }
      validate(component, preconditions);
   }

   /**
    * Checks the validation of a component.
    *
    * @param component     the data of the checked form component
    * @param preconditions precondition calculated by unnamed calculators
    * @throws ValidatorException if check of component failed. The {@code getI18nMessage()} method
    *                            provides the internationalized error message.
    */
   protected abstract void validate(DataContext component, List<Object> preconditions) throws ValidatorException;

   /**
    * Precedence is calculated value, then given value, then the string. The string is deserialized
    * with the default serializer for the component's type, but only when no value exists. A parse
    * failure becomes a ValidatorException with the "parseError" message.
    */
   protected final <T> T getReferenceValue(T compareValue, T calcValue, String compareString, DataContext component) throws ValidatorException {
      if (calcValue != null) {
         return calcValue;
      }
      try {
         if (compareValue == null && compareString != null) {
            SerializerFactory serFactory = SerializerFactory.getInstance();
            Serializer serializer = serFactory.getDefaultSerializer(component.getComponentType());
            compareValue = (T) serializer.deserialize(compareString);
         }
         return compareValue;
      } catch (ParseException e) {
         throw new ValidatorException(component, BetweenValidator.i18n.message("parseError"), e);
      }
   }

   /**
    * A null calculator counts as no calculated value.
    */
   protected final <T> T getReferenceValue(T compareValue, Calculator<T> valueCalc, String valueAsString, DataContext dataContext) throws ValidatorException {
      return getReferenceValue(compareValue, valueCalc == null ? null : (T) valueCalc.getValue(dataContext), valueAsString, dataContext);
   }
}
