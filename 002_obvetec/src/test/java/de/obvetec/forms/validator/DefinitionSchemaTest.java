/*
 * Runs the static check methods of ValidatorFactory and CalculatorFactory on small XML fragments.
 * One well-formed fragment per factory must pass without an exception, and each malformed fragment
 * must make the check throw DefinitionException.
 */
package de.obvetec.forms.validator;

import static org.junit.Assert.fail;

import org.junit.Test;

import de.obvetec.forms.DefinitionException;
import de.obvetec.forms.calculator.CalculatorFactory;

/** The shipped standalone schemas accept what the factories parse and refuse the rest. */
public class DefinitionSchemaTest {

	@Test
	public void validatorDefinitionsAreChecked() throws Exception {
		// The fragment has several top-level elements and no single root, so the check accepts a
		// sequence of definitions, including one nested under referred-component.
		ValidatorFactory.checkValidatorDefinition("<required/><length min=\"2\" max=\"40\"/>"
				+ "<referred-component name=\"vip\"><equal value=\"false\"/></referred-component>");
		assertRefused(true, "<length min=\"x\"/>");
		assertRefused(true, "<unknown/>");
	}

	@Test
	public void calculatorDefinitionsAreChecked() throws Exception {
		CalculatorFactory.checkCalculatorDefinition("<concat><value component=\"street\"/><constant> </constant>"
				+ "<round precision=\"2\"><value component=\"price\"/></round></concat>");
		assertRefused(false, "<round precision=\"x\"/>");
		assertRefused(false, "<unknown/>");
	}

	/**
	 * When validator is true the fragment goes to ValidatorFactory, otherwise to
	 * CalculatorFactory. The AssertionError from fail is not a DefinitionException, so it escapes
	 * the catch and fails the test.
	 */
	private static void assertRefused(boolean validator, String xml) throws Exception {
		try {
			if (validator) {
				ValidatorFactory.checkValidatorDefinition(xml);
			} else {
				CalculatorFactory.checkCalculatorDefinition(xml);
			}
			fail("accepted " + xml);
		} catch (DefinitionException expected) {
			// refused by the schema
		}
	}
}
