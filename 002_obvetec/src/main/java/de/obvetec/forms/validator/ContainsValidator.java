/*
 * Checks that a component's List or String value contains a fixed value and the results of the
 * unnamed calculators. In the default all mode, contains throws mustContain at the first missing
 * value. In any mode (setAny true), a failure is reported only when neither the fixed value nor
 * any precondition is found, and the message lists all of them. List entries match by equality or
 * by string form, and String values match by substring.
 */
package de.obvetec.forms.validator;

import de.obvetec.forms.DataContext;
import de.obvetec.i18n.I18n;

import java.util.List;

/**
 * {@code ContainsValidator}checks if a given or calculated value is contained in the value or in the
 * values of the component. By default all given or calculated values must be contained in the
 * component.
 *
 * @see UnnamedCalculatorValidator
 */
public class ContainsValidator extends UnnamedCalculatorValidator {
   static final I18n i18n = I18n.getInstance(ContainsValidator.class);

   public static final String PARAM_ANY = "any";

   private Object value;
   /**
    * Default true means every value must be present; setAny flips it.
    */
   boolean containsAll = true;

   public void setValue(String value) {
      this.value = value;
   }

   public void setValue(Object value) {
      this.value = value;
   }

   /**
    * Only "true", in any letter case, switches to any mode; every other string keeps all mode.
    */
   public void setAny(String value) {
      setAny("true".equalsIgnoreCase(value));
   }

   public void setAny(boolean value) {
      containsAll = !value;
   }

   protected void validate(DataContext component, List<Object> preconditions) throws ValidatorException {
      final Object componentValue;
      if (component == null) {
         componentValue = null;
      } else {
         componentValue = component.getValue();
      }

      // Without a component value and without preconditions there is nothing to check. A list
      // holding null calculator results still counts as non-empty.
      if (componentValue == null && preconditions.size() == 0) {
         return;
      }

      // Example in any mode: value "a", preconditions ["b"], component "xyz": both checks return
      // false, so mustContainAny is thrown with "a, b". In all mode both checks always return
      // false, so this branch is never taken and failures come from contains instead.
      if (!checkValue(component, componentValue, value) && !checkValue(component, componentValue, preconditions) && !containsAll) {
         StringBuilder allValues = new StringBuilder();
         appendValue(allValues, value);
         appendValue(allValues, preconditions);

         throw new ValidatorException(this, component, i18n.message("mustContainAny", allValues.toString()));
      }
   }

   /**
    * Flattens nested lists, skips nulls and joins the values with ", ".
    */
   private void appendValue(StringBuilder allValues, Object value) {
      if (value instanceof List) {
         for (Object listElem : (List) value) {
            appendValue(allValues, listElem);
         }
      } else if (value != null) {
         if (allValues.length() > 0) {
            allValues.append(", ");
         }
         allValues.append(value.toString());
      }

   }

   private boolean checkValue(DataContext component, Object componentValue, Object checkValue) throws ValidatorException {
      if (checkValue instanceof List) {
         for (Object listElem : (List) checkValue) {
            if (checkValue(component, componentValue, listElem)) {
               return true;
            }
         }
         return false;
      } else {
         // The && !containsAll makes the result false in all mode, even for a match, so in that
         // mode only exceptions report a failure.
         return contains(component, componentValue, checkValue) && !containsAll;
      }
   }

   private boolean contains(DataContext component, Object componentValue, Object value) throws ValidatorException {
      if (value == null) {
         return false;
      }
      if (componentValue instanceof List) {
         // A non-String value also matches its toString form, e.g. Integer 5 matches a list entry
         // "5".
         if (((List) componentValue).contains(value) || (!(value instanceof String) && ((List) componentValue).contains(value.toString()))) {
            return true;
         } else if (containsAll) {
            throw new ValidatorException(this, component, i18n.message("mustContain", value));
         } else {
            return false;
         }
      } else if (componentValue instanceof String) {
         if (((String) componentValue).contains(value.toString())) {
            return true;
         } else if (containsAll) {
            throw new ValidatorException(this, component, i18n.message("mustContain", value));
         } else {
            return false;
         }
      } else if (componentValue != null) {
         throw new RuntimeException("Component " + component.getInstanceName() + "must be of type List or String for ContainsValidator");
      }
      return false;
   }
}
