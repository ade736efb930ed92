package de.obvetec.forms.validator;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.calculator.Calculator;
import de.obvetec.forms.converter.ComponentConverter;
import de.obvetec.forms.serializer.Serializer;
import de.obvetec.forms.serializer.SerializerFactory;
import de.obvetec.i18n.I18n;

import java.text.ParseException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Checks that a component value lies between a start and an end border, including both borders
 * unless told otherwise. Each border comes from a calculator when one is set, otherwise from a
 * fixed object value. If that is still null, it is parsed from a string with the default
 * serializer for the component type. The static validateComparable holds the comparison, with
 * numbers compared by their double value and border values formatted by the component's converter
 * for error messages.
 */
public class BetweenValidator extends NamedCalculatorValidator
{
    private static final Logger logger = Logger.getLogger(BetweenValidator.class);
    
    static final I18n i18n = I18n.getInstance(BetweenValidator.class);
    
    /**
     * Textual borders, parsed only when neither a calculator nor a fixed value gives a non-null
     * border.
     */
    private String startString;
    private String endString;
    
    private Object startValue;
    private Object endValue;
    
    /**
     * Set through setInputCalculator from the "start" and "end" elements; they take priority over
     * the fixed values.
     */
    private Calculator startCalc;
    private Calculator endCalc;
    
    private boolean includeBorders = true;
    
    public BetweenValidator()
    {
    }
    
    public BetweenValidator(Object startValue, Object endValue)
    {
        this.startValue = startValue;
        this.endValue = endValue;
    }
    
    public void setStart(String startValue)
    {
        this.startString = startValue;
    }
    
    public void setStartValue(Object startValue)
    {
        this.startValue = startValue;
    }
    
    public void setEnd(String endValue)
    {
        this.endString = endValue;
    }
    
    public void setEndValue(Object endValue)
    {
        this.endValue = endValue;
    }
    
    @Override
    protected void setInputCalculator(String elementName, Calculator calculator)
    {
        // Element names other than "start" and "end" are ignored.
        if ("start".equals(elementName))
        {
            startCalc = calculator;
        }
        else if ("end".equals(elementName))
        {
            endCalc = calculator;
        }
    }
    
    public void setIncludeBorders(boolean includeBorders)
    {
        this.includeBorders = includeBorders;
    }
    
    public void setIncludeBorders(String includeBorders)
    {
        // Only the exact string "true" includes the borders; any other text, including null, makes
        // them exclusive.
        this.includeBorders = "true".equals(includeBorders);
    }
    
    @Override
    @SuppressWarnings("unchecked")
    protected void validate(DataContext component, List<Object> preconditions) throws ValidatorException
    {
        SerializerFactory serFactory = SerializerFactory.getInstance();
        
        Object startComp = startValue;
        // A calculator overrides a fixed value, and a null result still falls through to the
        // string parse below.
        if (startCalc != null)
        {
            startComp = startCalc.getValue(component);
        }
        
        Object endComp = endValue;
        if (endCalc != null)
        {
            endComp = endCalc.getValue(component);
        }
        try
        {
            // Both borders use the component type's default serializer, so the strings must be in
            // that type's serialized form.
            if (startComp == null)
            {
                @SuppressWarnings("rawtypes")
                Serializer serializer = serFactory.getDefaultSerializer(component.getComponentType());
                startComp = serializer.deserialize(startString); 
            }
            if (endComp == null)
            {
                @SuppressWarnings("rawtypes")
                Serializer serializer = serFactory.getDefaultSerializer(component.getComponentType());
                endComp = serializer.deserialize(endString); 
            }
        }
        catch (ParseException e)
        {
            // A border string that cannot be parsed is reported as a validation error for the
            // component, not as a definition error.
            throw new ValidatorException(component, i18n.message("parseError"), e);
        }        
        Object value = null;
        if (component != null)
        {
            value = component.getValue();
        }
        if ((value != null && !(value instanceof Comparable)) || 
            (startComp != null && !(startComp instanceof Comparable)) ||
            (endComp != null && !(endComp instanceof Comparable)))
        {
            throw new ClassCastException("values are not comparable");
        }
        validateComparable((Comparable)value, (Comparable)startComp, (Comparable)endComp, includeBorders, component, this);
    }
    
    /**
     * Package-level and static, so the failure can be attributed to whichever validator is passed
     * in. Inclusive example: start 1, end 10, value 10 gives compare 0, which is not below 0, so
     * it passes; with exclusive borders the same 0 raises greaterOrEqualThanEnd.
     */
    static void validateComparable(Comparable value, Comparable startComp, Comparable endComp, boolean includeBorders, DataContext component, Validator currentValidator) throws ValidatorException
    {
        // A missing value fails only when a start border exists, and the message then names that
        // border.
        if (value == null)
        {
            if (startComp == null)
            {
                return;
            }
            throw new ValidatorException(currentValidator, component, 
                i18n.message("lessThanStart", convertBorderValue(component,startComp)));    
        }
        if (includeBorders)
        {
            if (startComp != null && compare(startComp, value) > 0)
            {
                throw new ValidatorException(currentValidator, component, 
                    i18n.message("lessThanStart", convertBorderValue(component,startComp)));    
            }
            if (endComp != null && compare(endComp ,value) < 0)
            {
                throw new ValidatorException(currentValidator, component, 
                    i18n.message("greaterThanEnd", convertBorderValue(component,endComp)));   
            }
        }
        else
        {
            if (startComp != null && compare(startComp ,value) >= 0)
            {
                throw new ValidatorException(currentValidator, component, 
                    i18n.message("lessOrEqualThanStart", convertBorderValue(component,startComp)));    
            }
            if (endComp != null && compare(endComp ,value) <= 0)
            {
                throw new ValidatorException(currentValidator, component, 
                    i18n.message("greaterOrEqualThanEnd", convertBorderValue(component,endComp)));   
            }
        }
    }
    
    @SuppressWarnings("unchecked")
    private static int compare(Comparable value1, Comparable value2) 
    {
        // Two numbers are compared as doubles, so Integer 5 and Long 5 are equal and Integer 2 is
        // below Double 2.5; mixed numeric types would otherwise fail in compareTo.
        if ((value1 instanceof Number) && (value2 instanceof Number))
        {
            return new Double(((Number)value1).doubleValue())
                .compareTo(((Number)value2).doubleValue());
        }
        return value1.compareTo(value2);
    }
    
    private static String convertBorderValue(DataContext component, Comparable value)
    {
        // Integer and Long borders skip the converter and are shown as plain digits.
        if (value instanceof Integer || value instanceof Long)
        {
            return value.toString();
        }
        try
        {
            ComponentConverter converter = component.getConverter();
            return converter.convertToOutput(value, component.getLocale()).toString();
        }
        catch (Exception e)
        {
            // A failing converter only gets logged; the message then falls back to the border's
            // toString.
            logger.error(e.getMessage(),e);
        }
        return value.toString();
    }
}
