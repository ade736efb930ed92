/*
 * Reads a validator's calculator inputs from XML, one child element at a time, and registers each
 * with addInputCalculator under a name. A parameter element is keyed by its name attribute, and
 * any other element by its own local name. Reading stops at the first end tag that no calculator
 * consumed; when every child yields a calculator, that is the validator's closing tag.
 */
package de.obvetec.forms.validator;

import de.obvetec.forms.DefinitionException;
import de.obvetec.forms.DefinitionFactory;
import de.obvetec.forms.calculator.Calculator;
import de.obvetec.forms.calculator.CalculatorFactory;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public abstract class NamedCalculatorValidator extends DependentValidator {

    /**
     * init with named parameters
     * @see de.obvetec.forms.validator.ComplexValidator#initFromXml(javax.xml.stream.XMLStreamReader, de.obvetec.forms.validator.DefinitionContext)
     */
    public void initFromXml(XMLStreamReader parser, DefinitionContext definition)
            throws XMLStreamException, DefinitionException {
        while (parser.hasNext()) {
            switch (parser.next()) {
            case XMLStreamConstants.START_ELEMENT:
                String elementName = parser.getLocalName();
                if ("parameter".equals(elementName)) {
                    elementName = parser.getAttributeValue(null, "name");
                }
                Calculator calculator = CalculatorFactory.parseNextCalculator(parser, definition);
                if (calculator != null) {
                    addInputCalculator(elementName, calculator);
                    // skip to the end of the current element
                    DefinitionFactory.jumpToElementEnd(parser);
                }
                continue;
            case XMLStreamConstants.END_ELEMENT:
                return;
            case XMLStreamConstants.END_DOCUMENT:
                throw new DefinitionException("unexpected end of document");
            default:
                continue;
            }
        }
    }
}
