/*
 * Turns calculator XML into Calculator trees and recalculates form components whose calculations
 * depend on changed values. Parsing is a recursive pull loop. parseNextCalculator reads StAX
 * events, builds one calculator per start element and fills it from its attributes and children.
 * It returns null at the end tag of the enclosing element, which tells callers that a list of
 * children is finished. Recalculation collects the components reached through triggered
 * calculations and sorts them by calculator priority. It then keeps picking one whose dependencies
 * are no longer pending, computes its value and submits that value only when it differs.
 */
package de.obvetec.forms.calculator;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.DataContext;
import de.obvetec.forms.DefinitionException;
import de.obvetec.forms.DefinitionFactory;
import de.obvetec.forms.FormComponent;
import de.obvetec.forms.FormDefinition;
import de.obvetec.forms.FormDefinition.DependenceType;
import de.obvetec.forms.RepeatComponent;
import de.obvetec.forms.TriggerDefinition;
import de.obvetec.forms.type.AutomaticAction;
import de.obvetec.forms.type.RepeatModifier;
import de.obvetec.forms.validator.DefinitionContext;
import de.obvetec.forms.validator.ValidatorFactory;
import de.obvetec.util.ListMap;
import de.obvetec.util.Numbers;
import de.obvetec.util.ReflectionHelper;
import de.obvetec.util.Strings;
import de.obvetec.util.UniqueArrayList;
import de.obvetec.util.naming.HierarchicName;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public class CalculatorFactory {

	private static final Logger logger = Logger.getLogger(CalculatorFactory.class);

	/**
	 * Package prefix, ending in a dot, used to turn an element name into a calculator class name
	 * in this package.
	 */
	private static final String DEFAULT_PACKAGE=CalculatorFactory.class.getPackage().getName() + ".";

	private static final String CALC_ATTRIBUTE_NAME = "name";
	private static final String CALC_ATTRIBUTE_IGNORE_DEPENDENCIES = "ignore-dependencies";
	private static final String CALC_ATTRIBUTE_CLASS = "class";


	/**
	 * Holds the calculator parsed from the first child of a parameter element and delegates
	 * getValue to it. An enclosing InputCalculator unwraps it by name instead of evaluating it
	 * directly.
	 */
	private static class ParamCalculator extends Calculator {
		private Calculator inputCalculator;

		@Override
		public Object getValue(DataContext currentComponent) {
			return inputCalculator.getValue(currentComponent);
		}

		public void setInputCalculator(Calculator inputCalculator) {
			this.inputCalculator = inputCalculator;
		}

		public Calculator getInputCalculator() {
			return inputCalculator;
		}
	}


	/**
	 * The parser must be positioned on the start element that holds the calculators, because its
	 * priority attribute is read before any child is parsed. All children up to that element's end
	 * tag are consumed, but only the first one parsed is returned.
	 */
	public static Calculator createCalculator(XMLStreamReader parser,
			DefinitionContext definition, TriggerDefinition triggerDefinition) throws
													XMLStreamException,
													DefinitionException {
		// The -1 default passed to Numbers.parseInt marks a missing priority, so setPriority is
		// called only for values of 0 or more; for example, priority="3" gives setPriority(3).
		int prio = Numbers.parseInt(parser.getAttributeValue(null, "priority"), -1);
		Calculator result = null;
		Calculator calculator;


		// benutze den ersten gueltigen Calculator aus der Liste
		while((calculator = parseNextCalculator(parser, definition, false, triggerDefinition))!=null) {
			// Later calculators are still parsed so that the reader ends past the enclosing end
			// tag, but they are discarded.
			if( result == null) {
				result = calculator;
				if(prio>=0) {
					result.setPriority(prio);
				}
			}
		}
		return result;
	}

	/**
	 * Consumes and drops every remaining calculator until the enclosing end tag. Because no
	 * TriggerDefinition is passed, a trigger element met here throws.
	 */
	public static void ignoreNextCalculators(XMLStreamReader parser,
			DefinitionContext definition) throws XMLStreamException, DefinitionException {
		while(parseNextCalculator(parser, definition)!=null) ;
	}

	/**
	 * Passes a null TriggerDefinition, so trigger elements inside the parsed calculator raise a
	 * DefinitionException.
	 */
	public static Calculator parseNextCalculator(XMLStreamReader parser,
			DefinitionContext definition) throws XMLStreamException, DefinitionException {
		return parseNextCalculator(parser, definition, false, null);
	}

	/**
	 * Returns the next calculator found at the current nesting level, or null when the enclosing
	 * element's end tag comes first. inConstantTag affects only text read directly by this call;
	 * nested calls always pass false.
	 */
	static Calculator parseNextCalculator(XMLStreamReader parser,
			DefinitionContext definition, boolean inConstantTag,
			TriggerDefinition triggerDefinition)
				throws XMLStreamException, DefinitionException {

		Calculator calculator = null;

		while(parser.hasNext()) {
			int event = parser.next();
			switch(event) {
			case XMLStreamConstants.START_ELEMENT: {
				String name = parser.getLocalName();

				// A trigger element registers the component whose change fires this calculation,
				// and it yields no calculator itself.
				if( TriggerDefinition.TRIGGER_ELEMENT_LIST.contains(name)) {
					if( triggerDefinition==null ) {
						throw new DefinitionException("no triger elements allowed here");
					}
					String triggerComponent = parser.getAttributeValue(null, "component");
					// Without a component attribute, the component currently being defined is the
					// trigger.
					HierarchicName triggerName = (Strings.isEmpty(triggerComponent) ? definition.getCurrentComponentName() : new HierarchicName(triggerComponent));
					triggerDefinition.setTriggerComponent(triggerName, name);
					// The whole trigger element is skipped, and continue keeps looking for a
					// calculator at the same level.
					DefinitionFactory.jumpToCurrentElementEnd(parser);
					continue;
				} else if("parameter".equals(name)) {
					calculator = new ParamCalculator();
				} else if("constant".equals(name)) {
					String nameAttr = parser.getAttributeValue(null, "name");
					String typeAttr = parser.getAttributeValue(null, "type");

					// Parses the constant's content with inConstantTag set. A null result means
					// the constant closed with no content, and the constant becomes an
					// empty-string constant carrying the name.
					calculator = parseNextCalculator(parser, definition, true, null);
					if(calculator==null) {
						calculator = new ConstantCalculator("");
						calculator.setName(nameAttr);
						return calculator;
					}
					calculator.setName(nameAttr);
					calculator.setAttribute("type", typeAttr);
					// The inner call returns before the constant's own end tag is read, so the
					// loop goes on and the END_ELEMENT case consumes </constant> and returns this
					// calculator.
					continue;
				} else if("when".equals(name)) {
					calculator = new ConditionalCalculator<>();
				} else if("custom".equals(name)) {
					String className = parser.getAttributeValue(null, CALC_ATTRIBUTE_CLASS);
					calculator = createCalculatorByClassName(className);
				} else {
					// Any other element name is turned into a class in this package through camel
					// humps plus the suffix "Calculator", and that class is instantiated
					// reflectively with its no-argument constructor.
					String className = DEFAULT_PACKAGE + ReflectionHelper.splitAndMakeCamelHumps(null, name) + "Calculator";
					try {
						calculator = (Calculator) Class.forName(className).newInstance();
					} catch(Exception e) {
						logger.error(e.getMessage(), e);
						throw new DefinitionException("could not create calculator " + className);
					}
				}

				// The name attribute goes to setName and also to setAttribute. ignore-dependencies
				// applies only to DependentCalculator and otherwise just logs a warning. The class
				// attribute of a custom element is never passed on.
				int attrCount = parser.getAttributeCount();
				for(int i=0; i<attrCount; i++) {
					String attrName = parser.getAttributeLocalName(i);
					String attrValue = parser.getAttributeValue(i);
					if(CALC_ATTRIBUTE_NAME.equals(attrName)) {
						calculator.setName(attrValue);
					}

					if(CALC_ATTRIBUTE_IGNORE_DEPENDENCIES.equals(attrName)){
						if(calculator instanceof DependentCalculator){
							IgnoreDependency ignore = IgnoreDependency.valueByName(attrValue);
							((DependentCalculator)calculator).setIgnoreDependency(ignore);
						} else {
							logger.warn("Found ignore-dependencies definition for non-DependentCalculator "
									+ calculator.getClass());
						}

					 // "class"-Attribut nur im <custom>-Tag ist an dieser Stelle irreleant
					} else if(!CALC_ATTRIBUTE_CLASS.equals(attrName)) {
						calculator.setAttribute(attrName, attrValue);
					}

				}

				// A parameter uses only its first child calculator. If there is none, the
				// parameter can still be returned when it carries a value attribute; otherwise
				// null is returned, which the enclosing loop reads as the end of its children.
				if( calculator instanceof ParamCalculator ) {
					Calculator paramCalculator = parseNextCalculator(parser, definition);
					if(paramCalculator==null ) {
						if(calculator.getAttribute("value")!=null) {
							// the value attribute is taken over by the enclosing calculator
							return calculator;
						}
						logger.warn("missing calculator in parameter element " + calculator.getName()
								+ " (current component: " + definition.getCurrentComponentName() + ")");
						return null;
					}
					((ParamCalculator) calculator).setInputCalculator(paramCalculator);
					ignoreNextCalculators(parser, definition);
					return calculator;
				} else if( calculator instanceof InputCalculator ) {
					// Child calculators are read until the null that marks this element's end tag.
					while(true) {
						Calculator inputCalculator = parseNextCalculator(parser, definition);
						if(inputCalculator==null) {
							break;
						}

						// A named parameter copies its value attribute onto this calculator as an
						// attribute of that name, and adds its inner calculator as a named input.
						// Unnamed children become inputs with a null name.
						if(inputCalculator instanceof ParamCalculator) {
							String paramName = inputCalculator.getName();
							if( paramName==null ) {
								throw new DefinitionException("calculator parameter requires a name attribute");
							}
							String paramValue = inputCalculator.getAttribute("value");
							if( paramValue!=null) {
								calculator.setAttribute(paramName, paramValue);
							}

							Calculator dynamicInputCalc = ((ParamCalculator) inputCalculator).getInputCalculator();
							if(dynamicInputCalc!=null) {
								((InputCalculator) calculator).addInputCalculator(paramName, dynamicInputCalc);
							}
						} else {
							((InputCalculator) calculator).addInputCalculator(null, inputCalculator);
						}
					}
					// Validation runs only after all inputs and parameter attributes have been
					// applied.
					calculator.checkCalculatorDefinition();
					return calculator;
				} else if(calculator instanceof ComplexCalculator) {
					((ComplexCalculator) calculator).initFromXml(parser, definition);
					// The calculator reads its own body from the reader, and the result is
					// returned without further reading in this method.
					calculator.checkCalculatorDefinition();
					return calculator;
				}
				// A calculator with no child handling stays pending. The loop then returns it at
				// its own end tag, or returns a constant instead if non-blank text comes first.
				break;
			}
			// An end tag before any start element means the enclosing element has closed, so null
			// is returned.
			case XMLStreamConstants.END_ELEMENT:
					if(calculator!=null) {
						calculator.checkCalculatorDefinition();
					}
					return calculator;
			case XMLStreamConstants.CHARACTERS: {
					String value = parser.getText();
					// Text is trimmed unless it counts as white inside a constant, so a constant
					// can keep whitespace as its value; elsewhere, text that is empty after
					// trimming is skipped.
					if( !Strings.isWhite(value) || !inConstantTag ) {
						value = value.trim();
					}
					if(!Strings.isEmpty(value)) {
						return new ConstantCalculator(value);
					}
				}
				break;
			// Reaching the end of the document inside this loop means an element was never closed.
			case XMLStreamConstants.END_DOCUMENT:
					throw new DefinitionException("unexpected end of document");
			}
		}
		// Reached only when the reader has no more events before this loop reads one.
		if(calculator!=null) {
			calculator.checkCalculatorDefinition();
		}
		return calculator;
	}

	/**
	 * Loads the fully qualified class from a custom element's class attribute. Any loading,
	 * instantiation or cast failure is logged and rethrown as a DefinitionException that keeps the
	 * cause.
	 */
	private static Calculator createCalculatorByClassName(String className)
			throws DefinitionException {
		try {
		    Class clazz = Class.forName(className);
		    return (Calculator)clazz.newInstance();
		} catch(Exception e) {
 		    logger.error(e.getMessage(), e);
		    throw new DefinitionException("could not create instance for calculator " + className, e);
		}
	}


	/**
	 * Gathers the component names referenced by every DependentCalculator in the list. Other
	 * calculators add nothing, and duplicates are kept.
	 */
	public static List<HierarchicName> getComponentDependencies(List<Calculator> usedCalculators) {
		List<HierarchicName> depends = new ArrayList<>(usedCalculators.size());

		for(Calculator calculator : usedCalculators ) {
			if(calculator instanceof DependentCalculator) {
				depends.addAll(((DependentCalculator)calculator).dependsOn());
			}
		}

		return depends;
	}

	/**
	 * Recalculate all affected field definitions. All components that are affected
	 * by other components using a calculation (directly or recursively) will be
	 * recalculated. If <c>affectedOnly</c> is true, only cascading dependencies will
	 * be observed. If <c>affectedOnly</c> is false, all submitted components with
	 * calculations are observed as well.
	 * <p>
	 * Components whose readonly- or hidden-statements refer to recalculated
	 * components are added to <c>affectedReadonly</c> and <c>affectedHidden</c>.
	 * <p>
	 * Actions resulting from repeat modifications are added to <c>responseActions</c>.
	 * @param submittedComponents
	 * 		the components and their values submitted to the server
	 * @param affectedOnly
	 * 		true means only the affected components will be considered, false means
	 * 		all components
	 */
	public static List<FormComponent> recalcAffectedComponents(
			Collection<FormComponent> submittedComponents,
			boolean affectedOnly,
			Collection<FormComponent> affectedReadonly,
			Collection<FormComponent> affectedHidden,
			List<AutomaticAction> responseActions) {
		// Contains only components reached through triggers, never the submitted components
		// themselves.
		List<FormComponent> affectedComponents = findAffectedComponents(submittedComponents);

		// in erster Linie sortieren wir die von der aktion direkt betroffenen komponenten
		affectedComponents = sortByPriority(affectedComponents, FormDefinition.DependenceType.CALCULATION);

		// in zweiter Linie (so ferne all-mode aktiv ist) werden alle anderen felder mit kalkulation
		// also nach eingangs berechnet
		if(!affectedOnly) {

			// Submitted components that have their own calculation, except repeat components, are
			// computed first, sorted by priority. The triggered components follow in their own
			// priority order.
			List<FormComponent> fullList = new UniqueArrayList<>(submittedComponents.size()+affectedComponents.size());
			for(FormComponent component : submittedComponents) {
				if(!(component instanceof RepeatComponent) && component.getContext().getComponentDefinition().getCalculator()!=null) {
					fullList.add(component);
				}
			}
			// sortieren und dran haengen
			fullList = sortByPriority(fullList, FormDefinition.DependenceType.CALCULATION);
			fullList.addAll(affectedComponents);

			affectedComponents = fullList;
		}

		// The combined list is handed over and consumed during recalculation.
		return recalcComponents(affectedComponents, FormDefinition.DependenceType.CALCULATION,
				affectedReadonly, affectedHidden, responseActions);
	}

	/**
	 * Collects the closure of calculations triggered by the changed components, in breadth-first
	 * order.
	 */
	private static List<FormComponent> findAffectedComponents(
			Collection<FormComponent> changedComponents) {
		List<FormComponent> affectedComponents = new ArrayList<>();

		for(FormComponent changedComponent : changedComponents) {
			// zuerst staende geaenderten Komponenten identifizieren
			ComponentContext context = changedComponent.getContext();
			List<HierarchicName> affectedNames = context.getComponentDefinition().getTriggeredCalculations();
			List<FormComponent> directAffected = context.getReferredComponents(affectedNames);
			for(FormComponent component : directAffected) {
				addToAffectedComponents(affectedComponents, component, changedComponents);
			}
		}

		// jetzt auf diesen neuen Liste (die auch growable ist) weiter machen
		for(int i=0; i<affectedComponents.size(); i++) {
			// Because size() is re-read on every turn, components appended during this loop are
			// visited as well. For example, if A triggers B and B triggers C, changing A gives [B,
			// C].
			ComponentContext context = affectedComponents.get(i).getContext();
			List<FormComponent> directAffected = context.getReferredComponents(context.getComponentDefinition().getTriggeredCalculations());
			for(FormComponent component : directAffected) {
				addToAffectedComponents(affectedComponents, component, changedComponents);
			}
		}
		return affectedComponents;
	}

	/**
	 * Skipping components already listed keeps triggers that loop back from growing the list
	 * forever. Skipping changed components keeps submitted values from being recalculated.
	 */
	private static void addToAffectedComponents(List<FormComponent> affectedComponents,
			FormComponent component, Collection<FormComponent> changedComponents) {

		if(!affectedComponents.contains(component) && !changedComponents.contains(component)) {
			affectedComponents.add(component);
		}
	}

	/**
	 * Evaluates the exit calculations of all components that define one, in priority and
	 * dependency order. The readonly and hidden collections may be null here because only
	 * CALCULATION uses them.
	 */
	public static void recalcOnExit(Set<FormComponent> allComponents) {
		List<FormComponent> affectedComponents = new ArrayList<>();
		for(FormComponent component : allComponents ) {
			if(component.getContext().getComponentDefinition().getExitCalculator()!=null) {
				affectedComponents.add(component);
			}
		}

		affectedComponents = sortByPriority(affectedComponents, FormDefinition.DependenceType.EXIT_CALCULATION);
		// Repeat modifications from exit calculations go into a fresh list that is dropped
		// afterwards.
		recalcComponents(affectedComponents, FormDefinition.DependenceType.EXIT_CALCULATION, null, null, new ArrayList<AutomaticAction>());
	}


	/**
	 * Removes components from affectedComponents one at a time until the list is empty, and
	 * returns those whose value changed, in processing order.
	 */
	private static List<FormComponent> recalcComponents(List<FormComponent> affectedComponents,
			FormDefinition.DependenceType type,
			Collection<FormComponent> affectedReadonly,
			Collection<FormComponent> affectedHidden,
			List<AutomaticAction> responseActions) {

		List<FormComponent> changedComponents = new ArrayList<>(affectedComponents.size());

		while(affectedComponents.size()>0) {
			// Taking a component only after its dependencies have left the list means it sees
			// values already recalculated in this pass.
			FormComponent component = getNextComponent(affectedComponents, type);

			ComponentContext context = component.getContext();

			Calculator calculator = context.getComponentDefinition().getCalculator(type);
			Object newValue = calculator.getValue(context.getDataContext());


			if(component instanceof RepeatComponent) {

				// A repeat component's value is not submitted. Each modification in a
				// RepeatModifier becomes an AutomaticAction for the client, and any other value is
				// ignored.
				if(newValue instanceof RepeatModifier) {

					RepeatModifier modifier = (RepeatModifier) newValue;
					for(RepeatModifier.Modifier mod : modifier.getModifications()) {
						AutomaticAction action = new AutomaticAction(component.getContext().getComponentId());
						action.setModifier(mod);
						responseActions.add(action);
					}
				}
			} else {
				// A null result counts as a change only if the component is not already empty;
				// otherwise equals decides.
				if( newValue==null ? !component.isEmpty() : !newValue.equals(component.getValue())) {
					// Readonly and hidden targets are gathered before submitValue, and only for
					// CALCULATION, so the other types may pass null collections.
					if(type==FormDefinition.DependenceType.CALCULATION) {
						context.addAffectedReadonlyComponents(affectedReadonly);
						context.addAffectedHiddenComponents(affectedHidden);
					}
					component.submitValue(newValue);
					changedComponents.add(component);
				}
			}
		}
		return changedComponents;
	}


	/**
	 * Orders components by the priority of their calculator for the given type, ascending.
	 * Components whose calculator has no priority come last; for example, priorities 5, none and 1
	 * give the order 1, 5, none.
	 */
	private static List<FormComponent> sortByPriority(
			List<FormComponent> affectedComponents, DependenceType type) {
		ListMap<Integer, FormComponent> prio2Components = new ListMap<>();
		for(FormComponent affectedComponent : affectedComponents) {
			Calculator calculator = affectedComponent.getContext().getComponentDefinition().getCalculator(type);
			Integer prio = calculator.getPriority();
			prio2Components.put(prio, affectedComponent);
		}
		List<FormComponent> result = new UniqueArrayList<>(affectedComponents.size());
		// The null key is taken out before the keys are sorted, because Collections.sort would
		// throw on a null Integer.
		List<FormComponent> withoutPrio = prio2Components.remove(null);

		List<Integer> sortedPrios = new ArrayList<>(prio2Components.keySet());
		Collections.sort(sortedPrios);
		for(Integer prio : sortedPrios) {
			result.addAll(prio2Components.get(prio));
		}
		if(withoutPrio!=null) {
			result.addAll(withoutPrio);
		}

		return result;
	}



	/**
	 * Removes and returns the first listed component that no longer waits on another listed
	 * component. For example, with [A, B] where A depends on B, B is taken first and A after it.
	 */
	private static FormComponent getNextComponent(List<FormComponent> affectedComponents, DependenceType type) {
		for(int i=0; i<affectedComponents.size(); i++) {
			FormComponent component = affectedComponents.get(i);
			if(!dependsOnAffectedComponent_2(component, affectedComponents, type)) {
				return affectedComponents.remove(i);
			}
		}

		// zirkulaere abhaengigkeiten - irgendeine nehmen
		return affectedComponents.remove(0);
	}

	// Diese Methode wurde durch dependsOnAffectedComponent_2 ersetzt.
	private static boolean dependsOnAffectedComponent(FormComponent component,
			List<FormComponent> affectedComponents, DependenceType type) {
		for(FormComponent affectedComponent : affectedComponents) {
			if(component==affectedComponent) {
				continue;
			}

			ComponentContext context = affectedComponent.getContext();
			List<FormComponent> directAffected = context.getReferredComponents(context.getComponentDefinition().getAffectedCalculations(type));
			if(directAffected.contains(component)) {
				return true;
			}
		}
		return false;
	}

	// Prueft anhand der Abhaengigkeiten der betrachteten Komponente, ob eine
	// der Komponenten, von denen sie abhaengt, noch in affectedComponents steht.
	private static boolean dependsOnAffectedComponent_2(FormComponent component,
			List<FormComponent> affectedComponents, DependenceType type) {

		ComponentContext cContext = component.getContext();
		List<HierarchicName> affectingComponentRefs;

		if (type == DependenceType.CALCULATION) {
			//Komponenten, die die betrachtete Komponente beeinflussen, finden:
			affectingComponentRefs = cContext.getComponentDefinition().calculationDependsOn();
		} else
			if (type == DependenceType.EXIT_CALCULATION) {
				affectingComponentRefs = cContext.getComponentDefinition().exitCalculationDependsOn();
			} else {
				throw new IllegalArgumentException("DependenceType " + type +
					" is not allowed as type-Parameter for dependsOnAffectedComponent_2()");
			}

		// A component whose calculation names itself is not blocked by its own presence in the
		// list.
		for (HierarchicName affectingComponentRef : affectingComponentRefs) {
			FormComponent affectingComponent = cContext.getReferredComponent(affectingComponentRef);
			if (component == affectingComponent) {
				continue;
			}

			//Die betrachtete Komponente hängt von einer anderen ab, wenn diese
			//noch in der Liste 'affectedComponents' auftaucht:
			if (affectedComponents.contains(affectingComponent)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Parses a standalone calculator string and returns the first calculator, starting from the
	 * document root.
	 */
	public static Calculator createCalculator(String calculatorXml,
			DefinitionContext formDefinition) throws DefinitionException {
		XMLInputFactory f = XMLInputFactory.newInstance();
        // Coalescing delivers the text of an element as one CHARACTERS event, so a constant value
        // is never split into several ConstantCalculators.
        f.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
        // DTDs and external entities are disabled, so no external content is resolved while
        // parsing.
        f.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
 		try {
			XMLStreamReader parser = f.createXMLStreamReader(new ByteArrayInputStream(calculatorXml.getBytes("UTF-8")), "UTF-8");
			return parseNextCalculator(parser, formDefinition);
		} catch (XMLStreamException e) {
		    logger.error(e.getMessage(), e);
		    throw new DefinitionException("could not parse calculator definition", e);
		} catch (UnsupportedEncodingException uee) {
			// UTF-8 support is required of every Java platform, so this path is not expected at
			// run time.
			throw new RuntimeException(uee);
		}
	}


	/**
	 * Validates a calculator fragment against the bundled standalone schema without building a
	 * calculator.
	 */
	public static void checkCalculatorDefinition(String calculatorXml) throws DefinitionException, SAXException, IOException {

		// Wrapping the fragment in a calculator root element turns sibling elements or plain text
		// into one well-formed document.
		calculatorXml = "<calculator>" + calculatorXml + "</calculator>";

		// The schema is looked up on the classpath, and a missing resource is reported as an
		// IOException before validation.
		URL xsdURL = CalculatorFactory.class.getResource("/de/obvetec/forms/schema/calculator_standalone.xsd");
		if(xsdURL==null) {
			throw new IOException("XML schema calculator_standalone.xsd for schema validation not found.");
		}

		ValidatorFactory.validateXml(calculatorXml, xsdURL);

	}

}
