/*
 * Chooses between two validator groups based on a third. validate runs the condition group; if it
 * throws, only the else group runs, otherwise the then group runs. A failure of the chosen group
 * is rethrown unchanged, or rewrapped under this validator when it has its own error message.
 * initFromXml fills the three groups from condition, then and else child elements, reading
 * validators into each until the factory returns null. The component dependencies are the three
 * groups' dependency lists joined.
 */
package de.obvetec.forms.validator;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.DefinitionException;
import de.obvetec.util.naming.HierarchicName;

import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * This validator combines "condition", "then" and "else" sub-validators. If the component passes the
 * condition validators, the validation continues with the "then" validators, otherwise with the "else"
 * validators.
 * If this validator has an error message of its own, a failure of an embedded validator is reported
 * as failure of this validator.
 *
 */

public class ConditionalValidator extends Validator implements ComplexValidator {
   private final BooleanValidator conditionValidator = new BooleanValidator.AndValidator();
   private final BooleanValidator thenValidator = new BooleanValidator.AndValidator();
   private final BooleanValidator elseValidator = new BooleanValidator.AndValidator();

   public void addCondition(Validator condition) {
      conditionValidator.addValidator(condition);
   }

   public void addThenValidator(Validator thenValidator) {
      this.thenValidator.addValidator(thenValidator);
   }

   public void addElseValidator(Validator elseValidator) {
      this.elseValidator.addValidator(elseValidator);
   }

   /**
    * The inner catch covers only the condition, so its exception is used purely as a branch signal
    * and its message is never reported. Failures of the else or then group escape to the outer
    * catch.
    */
   protected void validate(DataContext component) throws ValidatorException {
      try {
         try {
            conditionValidator.process(component);
         } catch (ValidatorException ve) {
            elseValidator.process(component);
            return;
         }
         thenValidator.process(component);
      } catch (ValidatorException ve) {
         // When rewrapping, the message of the failing embedded validator is kept but the failure
         // is attributed to this validator.
         if (hasErrorMessage()) {
            throw new ValidatorException(this, component, ve.getI18nMessage());
         } else {
            throw ve;
         }
      }
   }

   public void initFromXml(XMLStreamReader parser, DefinitionContext definition) throws XMLStreamException, DefinitionException {
      // The first END_ELEMENT seen here ends parsing, so each nested group must be consumed
      // completely by addValidatorFromXml before control returns to this loop.
      while (parser.hasNext()) {
         int event = parser.next();
         switch (event) {
            case XMLStreamConstants.END_ELEMENT:
               return;
            case XMLStreamConstants.END_DOCUMENT:
               throw new DefinitionException("unexpected end of document");
            case XMLStreamConstants.START_ELEMENT:
               String elementName = parser.getLocalName();
               if ("condition".equals(elementName)) {
                  addValidatorFromXml(conditionValidator, parser, definition);
               } else if ("then".equals(elementName)) {
                  addValidatorFromXml(thenValidator, parser, definition);
               } else if ("else".equals(elementName)) {
                  addValidatorFromXml(elseValidator, parser, definition);
               }
               break;
         }
      }
   }

   private void addValidatorFromXml(BooleanValidator container, XMLStreamReader parser, DefinitionContext definition) throws XMLStreamException, DefinitionException {
      // The attributes must be read while the parser is still on the condition, then or else start
      // tag, before parseNextValidator advances it.
      String message = parser.getAttributeValue(null, "message");
      String messageKey = parser.getAttributeValue(null, "message-key");
      ValidatorFactory.setValidatorMessage(container, message, messageKey, definition);

      // Validators keep being added to the group until the factory signals there are no more by
      // returning null.
      while (true) {
         Validator validator = ValidatorFactory.parseNextValidator(parser, definition);
         if (validator == null) {
            return;
         }
         container.addValidator(validator);
      }
   }

   public List<HierarchicName> dependsOnComponents() {
      List<HierarchicName> result = conditionValidator.dependsOnComponents();
      result.addAll(thenValidator.dependsOnComponents());
      result.addAll(elseValidator.dependsOnComponents());
      return result;
   }
}
