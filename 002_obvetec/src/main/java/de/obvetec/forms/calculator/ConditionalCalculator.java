package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.DefinitionException;
import de.obvetec.forms.validator.DefinitionContext;
import de.obvetec.forms.validator.ReferredComponentValidator;
import de.obvetec.forms.validator.Validator;
import de.obvetec.forms.validator.ValidatorException;
import de.obvetec.forms.validator.ValidatorFactory;
import de.obvetec.util.Pair;
import de.obvetec.util.naming.HierarchicName;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Specialization to define conditional dependent calculations. This calculator
 * maintains a list of conditions/calculator pairs and uses the calculator of the
 * last matching condition, or the else calculator if no condition matches. 
 * @param <R> the calculator result type
 */
public class ConditionalCalculator<R> extends Calculator<R> implements DependentCalculator, ComplexCalculator {
	
	private Calculator<R> elseCalculator = null;
	
	/**
	 * list of condition/calculator pairs. the list might be empty
	 */
	private final List<Pair<ReferredComponentValidator, Calculator<R>>> conditionThenPairs = new ArrayList<Pair<ReferredComponentValidator,Calculator<R>>>(1);
	
	private IgnoreDependency ignoreDependency;

	@Override
	public R getValue(DataContext component) {
		
		// The else calculator is the starting choice. Each matching pair replaces it and the loop
		// never breaks, so the last matching condition wins, not the first.
		Calculator<R> useCalculator = elseCalculator;
		for (Pair<ReferredComponentValidator, Calculator<R>> conditionThenPair : conditionThenPairs) {
			try {
				
				ReferredComponentValidator conditionValidator = conditionThenPair.getFirst();
				if(conditionValidator != null) {
					// A failed condition throws ValidatorException, which skips the assignment
					// below. A pair with a null condition always counts as matching.
					conditionValidator.process(component);
				}
				useCalculator = conditionThenPair.getSecond();
			} catch (ValidatorException ignore) {}
		}
		
		// Reached when no condition matched and no else calculator was set.
		if(useCalculator == null) {
			return null;
		}
		
		return useCalculator.getValue(component);
	}
	
	
	
	@Override
	public void setIgnoreDependency(IgnoreDependency ignore) {
		this.ignoreDependency = ignore;
	}

	/**
	 * collect all dependencies of all included calculators and validators
	 */
	@Override
	public List<HierarchicName> dependsOn() {
		// CHILDREN and ALL both suppress every dependency, including those of the conditions.
		if(this.ignoreDependency == IgnoreDependency.CHILDREN || this.ignoreDependency == IgnoreDependency.ALL) {
			return new ArrayList<HierarchicName>(0);
		}
		
		List<HierarchicName> result = new ArrayList<HierarchicName>(4);
		for (Pair<ReferredComponentValidator, Calculator<R>> conditionThenPair : conditionThenPairs) {
			// The condition is dereferenced here, so every pair needs a non-null validator when
			// dependencies are collected. Pairs built by initFromXml always have one. Duplicate
			// names are not removed.
			result.addAll(conditionThenPair.getFirst().dependsOnComponents());
			Calculator thenCalculator = conditionThenPair.getSecond();
			if(thenCalculator instanceof DependentCalculator) {
				result.addAll(((DependentCalculator)thenCalculator).dependsOn());
			}
		}
		
		if(elseCalculator instanceof DependentCalculator) {
			result.addAll(((DependentCalculator)elseCalculator).dependsOn());
		}
		
		return result;
	}



	@Override
	public void initFromXml(XMLStreamReader parser, DefinitionContext definition) throws XMLStreamException, DefinitionException {
		ReferredComponentValidator condition = null;
		// Any END_ELEMENT ends parsing, so each nested parser must leave the reader past its own
		// closing tag.
		while(parser.hasNext()) {
			int event = parser.next();
			switch (event) {
			case XMLStreamConstants.START_ELEMENT:
				String elementName = parser.getLocalName();
				if("condition".equals(elementName)) {
					
					// Two condition elements in a row are rejected; each condition must be
					// followed by its then element before the next one.
					if(condition != null) {
						throw new DefinitionException("Dublicate condition-element. A then-element is required. (" + definition.getCurrentComponentName() + ")");
					}
					
					condition = createValidatorFromXml(parser, definition);
					
				} else if("then".equals(elementName)) {
					
					// The then calculator is parsed before the missing-condition check, so the
					// reader is already past it when the exception is thrown.
					Calculator<R> then = CalculatorFactory.createCalculator(parser, definition, null);
					if(condition != null) {
						this.addConditionThenPair(condition, then);
						// Cleared so the next then element needs a fresh condition.
						condition = null;
					} else {
						throw new DefinitionException("No condition-element definied for then-element. (" + definition.getCurrentComponentName() + ")");
					}				
					
				} else if("else".equals(elementName)) {
					
					// A later else element replaces an earlier one.
					this.setElseCalculator(CalculatorFactory.createCalculator(parser, definition, null));
				}
				break;
				
			case XMLStreamConstants.END_ELEMENT:				
				return;
			case XMLStreamConstants.END_DOCUMENT:
				throw new DefinitionException("unexpected end of document");
			}
		}
	}
	
	
	/**
	 * add a new condition/then calculator pair to the conditional calculator.
	 * 
	 * @param validator the condition
	 * @param calculator the "then" calculator
	 */
	public void addConditionThenPair(ReferredComponentValidator validator, Calculator<R> calculator) {
		this.conditionThenPairs.add(new Pair<ReferredComponentValidator, Calculator<R>>(validator, calculator));
	}
	
	/**
	 * set the fallback (else) calculator to use, if none of the conditions match.
	 * @param calculator the fallback calculator
	 */
	public void setElseCalculator(Calculator<R> calculator) {
		this.elseCalculator = calculator;
	}
	


	/**
	 * Creates a ReferredComponentValidator from a condition element.
	 * The given XML reader must be positioned on the opening tag of a condition-element.
	 * The referred component is expected to be the current component.
	 * @param parser the XML parser positioned on a condition element
	 * @param definition the definition context
	 * @return the configured ReferredComponentValidator
	 * @throws XMLStreamException if an XML error occurs
	 * @throws DefinitionException if a configuration definition error occurs
	 */
	private static ReferredComponentValidator createValidatorFromXml(XMLStreamReader parser, DefinitionContext definition) throws XMLStreamException, DefinitionException {

		// The validator refers to the current component and collects validators until
		// parseNextValidator returns null.
		ReferredComponentValidator container = new ReferredComponentValidator(definition.getCurrentComponentName());
		while (true) {
			Validator validator = ValidatorFactory.parseNextValidator(parser, definition);
			if(validator == null) {
				break;
			}
			container.addValidator(validator);
		}
		return container;
	}

	
	


}
