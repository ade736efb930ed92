/*
 * Supplies a fixed value in one of three ways. The value can be parsed once at construction from
 * the component type's default serializer. It can be kept as a raw string and parsed on every
 * getValue. Or it can be given as an object and returned unchanged.
 */
package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.DefinitionException;
import de.obvetec.forms.serializer.Serializer;
import de.obvetec.forms.serializer.SerializerFactory;

import java.text.ParseException;

import org.apache.log4j.Logger;

public class ConstantCalculator extends Calculator<Object> {
	
	private static final Logger logger = Logger.getLogger(ConstantCalculator.class);
	
	public static final String ATTR_TYPE = "type";

	public void setAttribute(String name, String value) throws DefinitionException {
		super.setAttribute(name, value);
		if(logger.isDebugEnabled()){
			logger.debug("constant " + name + " = " + value);
		}
		
		// Setting the type attribute picks a serializer that later overrides the component type
		// when a raw string is parsed.
		if(ATTR_TYPE.equals(name) && value != null){
			this.typeSerializer = SerializerFactory.getInstance().getDefaultSerializer(value);
		}
	}

	private Object value;
	private String valueString = null;
	private Serializer typeSerializer;
	
	/**
	 * A parse failure here is a definition error, reported when the calculator is built rather
	 * than when it is evaluated.
	 */
	public ConstantCalculator(String valueString, String componentType) throws DefinitionException{
		Serializer serializer = SerializerFactory.getInstance().getDefaultSerializer(componentType);
		try {
			this.value = serializer.deserialize(valueString);
		} catch (ParseException e) {
			throw new DefinitionException("could not parse default value '" + valueString + "' for type " + componentType);
		}
	}
	
	/**
	 * The string is kept unparsed, so the target type is decided on each call, from the type
	 * attribute or the current component.
	 */
	public ConstantCalculator(String valueString){
		this.valueString = valueString;
	}

	/**
	 * Constructor that can directly set the value of the component.
	 * @param value
	 */
	public ConstantCalculator(Object value){
		this.value = value;
	}
	
	/**
	 * Returns the constant value. 
	 * @param currentComponent The identifier of the component for which the value should be calculated.
	 */
	public Object getValue(DataContext currentComponent){
		// A non-null valueString takes precedence. Otherwise the stored value is returned, which
		// is null if the string constructor was given null.
		if (this.valueString != null) {
			
			Serializer serializer = this.typeSerializer;
			if(serializer == null){
				serializer = SerializerFactory.getInstance().getDefaultSerializer(currentComponent.getComponentType());
			}
			try {
				return serializer.deserialize(valueString);
			} catch (ParseException e) {
				// Because getValue cannot throw checked exceptions, a bad string only fails at
				// evaluation time, as an unchecked exception.
				throw new RuntimeException("could not parse default value '" + valueString + "' for type " + currentComponent.getComponentType(), e);
			}
		} else {
			return value;
		}
	}
}
