/*
 * Abstract base that reads its input calculators from XML definition content.
 */
package de.obvetec.forms.validator;

import de.obvetec.forms.DefinitionException;
import de.obvetec.forms.calculator.Calculator;
import de.obvetec.forms.calculator.CalculatorFactory;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public abstract class UnnamedCalculatorValidator
extends DependentValidator {

	public void initFromXml(XMLStreamReader parser, DefinitionContext definition) 
	throws XMLStreamException, DefinitionException {
		Calculator calculator;
		// Parses calculators one after another until the factory returns null, adding each under a
		// null name and keeping definition order.
		while ((calculator = CalculatorFactory.parseNextCalculator(parser, definition)) != null)
			addInputCalculator(null, calculator);
	}
}
