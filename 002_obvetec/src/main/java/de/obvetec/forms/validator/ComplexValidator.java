package de.obvetec.forms.validator;

import de.obvetec.forms.DefinitionException;
import de.obvetec.util.naming.HierarchicName;

import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * {@code ComplexValidator} is implemented by validators that handle input from xml not as simple
 * parameter elements but read all the needed information from the xml themselves.
 *
 */
public interface ComplexValidator {
   /**
    * Implementations read their child elements from the parser themselves, up to their own end
    * element.
    */
   void initFromXml(XMLStreamReader parser, DefinitionContext definition) throws XMLStreamException, DefinitionException;

   /**
    * Returns the names of the components whose values this validator reads.
    */
   List<HierarchicName> dependsOnComponents();
}
