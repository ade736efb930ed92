/*
 * Builds validator objects from XML definitions, runs them over form components, and checks
 * validator XML against a schema. Parsing walks an XMLStreamReader: createValidator wraps a
 * component in a ReferredComponentValidator, whose own parsing calls back into parseNextValidator
 * for each nested element. Each element becomes a validator through the name table, a naming
 * convention or an explicit class. Its XML attributes become String setter calls. Shared state
 * lives in the DefinitionContext, whose component-name stack is pushed and popped around referred
 * components. Validation walks component definitions and recurses into group and repeat values.
 */
package de.obvetec.forms.validator;

import de.obvetec.forms.ComponentDefinition;
import de.obvetec.forms.DataContext;
import de.obvetec.forms.DefinitionException;
import de.obvetec.forms.FormComponent;
import de.obvetec.forms.GroupComponent;
import de.obvetec.forms.GroupDefinition;
import de.obvetec.forms.RepeatComponent;
import de.obvetec.forms.type.Group;
import de.obvetec.forms.type.Repeat;
import de.obvetec.util.ReflectionHelper;
import de.obvetec.util.naming.HierarchicName;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class ValidatorFactory {
	
	private static final Logger logger = Logger.getLogger(ValidatorFactory.class);
	/**
	 * Ends with a dot so a class name can be appended directly to form a fully qualified name.
	 */
	private static final String DEFAULT_PACKAGE = ValidatorFactory.class.getPackage().getName() + '.';

	
	// tag to include and execute a custom validator class
	static final String VALI_CUSTOM = "custom";
	// tag to include a validator of another component, validation is deligated to that one
	private static final String VALI_REFERRED_COMPONENT = "referred-component";
	// attribute of VALI_CUSTOM, to get the validator class name
	private static final String VALI_ATTRIBUTE_CLASS = "class";
	/**
	 * Fixed element names whose classes don't follow the naming convention; any other element name
	 * is resolved by createValidatorByName from the name itself.
	 */
	private static final Map<String,Class<? extends Validator>> name2class = new HashMap<String,Class<? extends Validator>>();
	private static final String VALI_ATTRIBUTE_NAME = "name";
	static{
		name2class.put("and", BooleanValidator.AndValidator.class);
		name2class.put("or", BooleanValidator.OrValidator.class);
		name2class.put("when", ConditionalValidator.class);
		name2class.put("not-empty", RequiredValidator.class);
		name2class.put("equal", EqualsValidator.class);
	}
	
	/**
	 * creates a validator from the current definition state
	 * @param parser the parser, must have been stopped at the component node
	 */
	public static ReferredComponentValidator createValidator(XMLStreamReader parser, DefinitionContext definition) throws XMLStreamException, DefinitionException {
		// wrapper for component, to enable delegation of validation
		ReferredComponentValidator refValidator = new ReferredComponentValidator(definition.getCurrentComponentName());
		// create definition information
		refValidator.initFromXml(parser, definition);
		// The parser has consumed the component's content by now, so the caller resumes after it.
		return refValidator;
	}

	/**
	 * creates a validator from the parser, call with parser at the startelement event of type:component, type:reference or type:group, parses until the next endelement corresponding to the validator start
	 * @param definition defines state of the definition proccess, e.g. infos for the underlying component
	 * @return null, if the parser has already read the corresponding endElement, else the created validator 
	 */
	public static Validator parseNextValidator(XMLStreamReader parser, DefinitionContext definition) throws XMLStreamException, DefinitionException {
		Validator validator = null;
		
		// Loops over events until one validator element is complete or the enclosing element
		// closes; text events before the start tag are ignored because no validator exists yet.
		while(parser.hasNext()){
			int event = parser.next();
			switch(event){
			case XMLStreamReader.START_ELEMENT:
				{
				// process the start tag of validator
				String elementName = parser.getLocalName();
				// A custom element takes its class from the class attribute; that attribute is
				// skipped in the loop below so it isn't sent to a setter.
				if(VALI_CUSTOM.equals(elementName)){
					String className = parser.getAttributeValue(null, VALI_ATTRIBUTE_CLASS);
					validator = createValidatorByClassName(className);
					}else if(VALI_REFERRED_COMPONENT.equals(elementName)){
						String nameAttr = parser.getAttributeValue(null, VALI_ATTRIBUTE_NAME);
						// The name is pushed so the nested definition is parsed as that component,
						// and it is popped in finally so the stack stays balanced even when
						// parsing throws.
						definition.pushNewComponentName(nameAttr);
						try{
							// message and message-key may be defined in the start tag of the referredcomponentvalidator, but must not be defined inside the included component
							String message = parser.getAttributeValue(null, "message");
							String messageKey = parser.getAttributeValue(null, "message-key");
							ReferredComponentValidator componentValidator = createValidator(parser, definition);
							// Applied after parsing so the start tag's message overrides anything
							// set while building the referred validator.
							setValidatorMessage(componentValidator, message, messageKey, definition);
							// Returns at once, so the referred-component attributes never reach
							// the generic setter loop.
							return componentValidator;
						}finally{
							definition.removeTopComponentName();
						}
				}else{
					validator = createValidatorByName(elementName, definition);
				}
				
				// Every attribute other than message, message-key and class must have a matching
				// public setter taking a String, or a DefinitionException is raised.
				int attrCount = parser.getAttributeCount();
				for(int i=0; i < attrCount; i++){
					String attrName = parser.getAttributeLocalName(i);
					String attrValue = parser.getAttributeValue(i);
					if("message".equals(attrName)){
						// means the message is not localized
						validator.setMessage(null, attrValue);
					}else if("message-key".equals(attrName)){
						setValidatorMessage(validator, null, attrValue, definition);
					}else if(!VALI_ATTRIBUTE_CLASS.equals(attrName)){
						setAttributeValue(validator, attrName, attrValue);
					}
				}
				
				// Complex validators read their own child elements up to their end tag and are
				// returned at once.
				if(validator instanceof ComplexValidator){
					((ComplexValidator)validator).initFromXml(parser, definition);
				}else{
					// This breaks out of the switch only, so a simple validator keeps reading:
					// text goes to a ComponentValidator and its end tag returns it.
					break;
				}
				return validator;
				}
			// An end tag seen before any start tag is the enclosing element's, so null is returned
			// to mean no more validators.
			case XMLStreamReader.END_ELEMENT:
				// process the end tag
				return validator;
			case XMLStreamReader.END_DOCUMENT:
				// process end of document
				throw new DefinitionException("unexpected end of document");
			case XMLStreamReader.CHARACTERS:
				// Whitespace-only text such as indentation is skipped.
				if(!parser.isWhiteSpace() && validator instanceof ComponentValidator){
					String text = parser.getText();
					((ComponentValidator)validator).setValue(text);
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Either argument may be null, and then it is ignored. The key is resolved through the
	 * definition's i18n bundle, so with no definition only a warning is logged and the key is
	 * dropped.
	 */
	static void setValidatorMessage(Validator validator, String message, String messageKey, DefinitionContext definition){
		if(message != null){
			validator.setMessage(null, message);
		}
		if(messageKey != null){
			if(definition == null){
				logger.warn("got no formDefinition to set i18n bundle");
			}else{
				validator.setMessageKey(messageKey, definition.getI18nBundle());
			}
		}
		
	}

	private static Validator createValidatorByName(String validatorName, DefinitionContext definition) throws XMLStreamException, DefinitionException {
		Class<? extends Validator> clazz = name2class.get(validatorName);
		if(clazz == null){
			// Unknown names fall back to a class in this package named from the element name in
			// camel case with the suffix Validator.
			String className = DEFAULT_PACKAGE + ReflectionHelper.splitAndMakeCamelHumps(null,validatorName) + "Validator";
			try {
				clazz = (Class<? extends Validator>) Class.forName(className);
			} catch (ClassNotFoundException e) {
				logger.error(e.getMessage(),e);
				throw new DefinitionException("cound not load class for validator "+validatorName);
			}
		}
		
		try {
			// Dynamic-state validators need the definition context in their constructor; all other
			// validators need a public no-argument one.
			if(DynamicStateValidator.class.isAssignableFrom(clazz)){
				return (Validator) ReflectionHelper.executeMatchingConstructor(clazz, new Object[]{definition});
			}
			return clazz.newInstance();
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			throw new DefinitionException("could not create instance for element "+validatorName);
		}
		
	}

	/**
	 * Any failure, from a missing or null class name to a failing constructor, is reported as a
	 * DefinitionException with the cause kept.
	 */
	private static Validator createValidatorByClassName(String className) throws XMLStreamException, DefinitionException {
		Class clazz;
		try {
			clazz = Class.forName(className);
			return (Validator) clazz.newInstance();
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			throw new DefinitionException("could not create instance for validator "+className,e);
		}
	}

	private static void setAttributeValue(Validator validator, String attrName, String attrValue) throws DefinitionException {
		// getMethod finds only public setters, inherited ones included, whose single parameter is
		// String.
		String methodName = ReflectionHelper.splitAndMakeCamelHumps("set",attrName);
		DefinitionException error = null;
		try {
			Method setter = validator.getClass().getMethod(methodName, new Class[]{String.class});
			setter.invoke(validator, new Object[]{attrValue});
		} catch (NoSuchMethodException nsme) {
			error = new DefinitionException("the validator "+validator.getClass().getName()+" has no setter for attribute '"+attrName+"'",nsme);
		}catch (InvocationTargetException ite) {
			error = new DefinitionException("could not call setter "+methodName+" for validator "+validator.getClass().getName(),ite);
		}catch (IllegalAccessException iae) {
			error =  new DefinitionException("could not call setter "+methodName+" for validator "+validator.getClass().getName(),iae);
		}
		// The exception is built inside the catches and thrown here, so that it is logged only
		// once.
		if(error != null){
			logger.error(error.getMessage(), error.getCause());
			throw error;
		}
	}

	/**
	 * appends the component names the validator depends on to result
	 */
	static void appendComponentDependencies(Validator validator, List<HierarchicName> result){
		List<HierarchicName> componentNames;
		if(validator instanceof ComplexValidator){
			componentNames = ((ComplexValidator)validator).dependsOnComponents();
			addAllSafe(result, componentNames);
		}
		if(validator instanceof DynamicStateValidator){
			componentNames = ((DynamicStateValidator)validator).dependsOnComponents();
			addAllSafe(result, componentNames);
		}
		if(validator instanceof ReferredComponentValidator){
			result.add(((ReferredComponentValidator)validator).getReferredComponentName());
		}
	}

	private static void addAllSafe(List<HierarchicName> result, List<HierarchicName> componentNames) {
		if(componentNames != null){
			result.addAll(componentNames);
		}
	}

	/**
	 * applies all defined validators to its components
	 * if the exception is not thrown, all validators are valid
	 * @throws ValidatorException
	 */
	public static void validateAllComponents(Iterator<ComponentDefinition> definitions, Map<String,FormComponent> name2component, boolean stopAtError, List<ValidatorException> allExceptions) throws ValidatorException{
		// Walks definitions in iterator order; the component is found by the definition's local
		// name.
		while(definitions.hasNext()){
			ComponentDefinition cDef = definitions.next();
			ReferredComponentValidator validator = cDef.getValidator();
			FormComponent component = name2component.get(cDef.getLocalName());
			if(validator != null){
				try{
					validator.processValidation(component.getContext().getDataContext());
				}catch(ValidatorException ve){
					// A failure counts only if the definition asks to validate hidden components
					// or the component is visible, so errors of hidden components are dropped by
					// default.
					if(cDef.validateIfHidden() || !component.getContext().isHidden()){
						// With stopAtError the first counted failure is thrown; otherwise all are
						// collected and the walk goes on.
						if(stopAtError){
							throw ve;
						}
						allExceptions.add(ve);
					}
				}
			}
			// Groups and repeats validate their nested components too, after the container's own
			// validator has run, using the same error mode and list.
			if(component instanceof GroupComponent){
				Group group = ((GroupComponent)component).getValue();
				if(group != null){
					group.validateAll((GroupDefinition)cDef, stopAtError, allExceptions);
				}
			}else if(component instanceof RepeatComponent){
				Repeat repeat = ((RepeatComponent)component).getValue();
				if(repeat != null){
					repeat.validateAll((GroupDefinition)cDef, stopAtError, allExceptions);
				}
			}
		}
	}

	public static ValidationProcessor createValidators(String validatorXml, DefinitionContext formDefinition) throws XMLStreamException, DefinitionException {
		// A wrapper root makes input with several top-level elements well-formed.
		validatorXml = "<validator>"+validatorXml+"</validator>";
		
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
		ByteArrayInputStream inStream;
		try {
			inStream = new ByteArrayInputStream(validatorXml.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException uee) {
			throw new RuntimeException(uee);
		}
		XMLStreamReader parser = factory.createXMLStreamReader(inStream, "UTF-8");
		// Skips to the first start tag, the wrapper, which acts as the component element that
		// createValidator expects.
		while(true){
			int event = parser.next();
			if(event == XMLStreamReader.START_ELEMENT){
				break;
			}
		}
		return createValidator(parser, formDefinition);
	}

	/**
	 * checks validity of the given string as the definition for one validator
	 * @param validatorXml validator definition without any wrapping element
	 * @throws DefinitionException if validation failed
	 * @throws SAXException if there such an error in the xsd
	 * @throws IOException if the xsd couldn't found -> server configuration error 
	 */
	public static void checkValidatorDefinition(String validatorXml) throws DefinitionException, SAXException, IOException {
		validatorXml = "<validator>"+validatorXml+"</validator>";
		
		URL xsdURL = ValidatorFactory.class.getResource("/de/obvetec/forms/schema/validator_standalone.xsd");
		if(xsdURL == null){
			throw new IOException("XML schema validator_standalone.xsd for schema validation not found.");
		}
		validateXml(validatorXml, xsdURL);
	}
	
	/**
	 * Only a ValidatorException means invalid; any other exception still propagates to the caller.
	 */
	public static boolean isValid(ValidationProcessor validator, DataContext dataContext){
		try{
			validator.processValidation(dataContext);
		}catch(ValidatorException ve){
			return false;
		}
		return true;
	}
	
	
	/**
	 * Schema violations become DefinitionExceptions, while an I/O failure while reading is only
	 * logged, so the check then passes silently.
	 */
	public static void validateXml(String xml, URL xsdURL) throws SAXException, DefinitionException {
		XMLReader xmlReader = getValidationReader(xsdURL, true);
		
		StringReader reader = new StringReader(xml);
		InputSource inputSource = new InputSource(reader);
		try {
			xmlReader.parse(inputSource);
		} catch (SAXParseException pe) {
			throw new DefinitionException(pe.getMessage(),pe);
		} catch (IOException e) {
			logger.warn(e.getMessage());
		}
	}
	
	public static XMLReader getValidationReader(URL xsdURL, boolean ignoreNamespace) throws SAXException{
		// Make a Reader that validates
		XMLReader xmlReader = XMLReaderFactory.createXMLReader();
		
		// Set the necessary features and properties
		String schemaLocation = xsdURL.toString();
		// These two features turn on XML Schema validation in addition to plain parser validation.
		xmlReader.setFeature("http://xml.org/sax/features/validation", true);
		xmlReader.setFeature("http://apache.org/xml/features/validation/schema", true);
		// do not resolve external entities of the parsed document
		xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// With ignoreNamespace the schema applies to elements without a namespace; otherwise it is
		// passed as the JAXP schema source.
		if(ignoreNamespace){
			xmlReader.setProperty("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation", schemaLocation);
		}else{
			xmlReader.setProperty("http://java.sun.com/xml/jaxp/properties/schemaSource", schemaLocation);
		}
		
		// Register an Error Handler
		xmlReader.setErrorHandler(new ErrorHandler() {
			// Warnings are thrown like errors, so any schema message at all stops the parse.
			public void warning(SAXParseException exception) throws SAXException {
				throw exception;
			}

			public void error(SAXParseException exception) throws SAXException {
				throw exception;
			}

			public void fatalError(SAXParseException exception) throws SAXException {
				throw exception;
			}
		});
		return xmlReader;
	}
}
