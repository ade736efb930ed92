/*
 * Implemented by calculators that read their own child XML. The factory calls initFromXml after
 * applying attributes, then checks the definition.
 */
package de.obvetec.forms.calculator;

import de.obvetec.forms.DefinitionException;
import de.obvetec.forms.validator.DefinitionContext;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public interface ComplexCalculator {

	void initFromXml(XMLStreamReader parser, DefinitionContext definitionContext)
			throws XMLStreamException, DefinitionException;
}
