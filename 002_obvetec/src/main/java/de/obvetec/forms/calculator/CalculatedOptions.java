/*
 * Builds an option list from a parsed definition that may mix Option objects and Calculators. At
 * the top level, Options are added and each Calculator is evaluated. A calculator's result is then
 * flattened: nested iterables and enumerations are walked, Options are kept, and any other
 * non-null value becomes an Option built from its string form. The result is a plain list, an
 * ExtendedOptionArrayList, or an ExtendedOptionIterable returned by a calculator and reused
 * unchanged. Dependencies are reported for the calculators in the definition.
 */
package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.type.ExtendedOption;
import de.obvetec.forms.type.ExtendedOptionArrayList;
import de.obvetec.forms.type.ExtendedOptionIterable;
import de.obvetec.forms.type.Option;
import de.obvetec.forms.type.OptionListFactory;
import de.obvetec.forms.type.RuntimeParameters;
import de.obvetec.util.naming.HierarchicName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Option List given by a static list witch could contain Option- and Calculator-Objects
 */
public class CalculatedOptions extends OptionListFactory {

    private static final Logger logger = Logger.getLogger(CalculatedOptions.class);
    private final List options;

    public CalculatedOptions(List parsedOption) {
        options = parsedOption;
    }

    public Iterable<Option> getOptions(RuntimeParameters parameters, DataContext dataContext) {
        // An empty definition leaves the result null, which is replaced by an empty list.
        Iterable<Option> dynamicOptions = addOptions(null, options, true, dataContext);
        if (dynamicOptions == null) {
            dynamicOptions = new ArrayList<Option>(0);
        }
        return dynamicOptions;
    }

    private static Iterable<Option> addOptions(Iterable<Option> dynamicOptions, Iterable optionList, boolean acceptCalculators, DataContext componentContext) {
        for (Object option : optionList) {
            dynamicOptions = addOption(dynamicOptions, option, acceptCalculators, componentContext);
        }

        return dynamicOptions;
    }

    private static Iterable<Option> addOption(Iterable<Option> resultList, Object optionObj, boolean acceptCalculators, DataContext componentContext) {
        if (optionObj instanceof Option) {
            resultList = addOptionInstance(resultList, optionObj);
        } else if (acceptCalculators) {
            if (optionObj instanceof Calculator) {
                optionObj = ((Calculator)optionObj).getValue(componentContext);
                resultList = addOption(resultList, optionObj, false, componentContext);
            } else {
                logger.error("invalid option object "+ optionObj.getClass().getName());
            }
        } else if (optionObj instanceof Iterable) {
            // A calculator's ExtendedOptionIterable is reused as the result only when nothing was
            // collected before it; otherwise its elements are added one by one.
            if (resultList == null && optionObj instanceof ExtendedOptionIterable) {
                resultList = (ExtendedOptionIterable)optionObj;
            } else {
                resultList = addOptions(resultList, (Iterable)optionObj, false, componentContext);
            }
        } else if (optionObj instanceof Enumeration) {
            while (((Enumeration)optionObj).hasMoreElements()) {
                Object o = ((Enumeration)optionObj).nextElement();
                resultList = addOption(resultList, o, false, componentContext);
            }
        } else if (optionObj != null) {
            // Dates matching the component's class are formatted with the component's converter
            // and locale, so the option value reads as the component would show it.
            if (optionObj instanceof Date && componentContext.getComponentClass().isAssignableFrom(optionObj.getClass())) {
                optionObj = componentContext.getConverter().convertToOutput(optionObj, componentContext.getLocale());
            }
            String optionValue = optionObj.toString();

            Option option = new Option(optionValue);
            resultList = addOption(resultList, (Option)option, false, componentContext);
        }

        return resultList;
    }

    /**
     * Appends one Option and returns the list, which may be a new one. A missing or non-List
     * result is first replaced by a new list, an extended one if the new option is extended, and
     * any earlier ExtendedOptionIterable contents are copied over. Adding a plain option to an
     * ExtendedOptionIterable list copies that list into a plain ArrayList first, e.g. two extended
     * options followed by a plain "x" give a three-element ArrayList.
     */
    private static Iterable<Option> addOptionInstance(Iterable<Option> resultList, Object newOption) {
        if (!(resultList instanceof List)) {
            List<Option> newResultList;
            if (newOption instanceof ExtendedOption) {
                newResultList = new ExtendedOptionArrayList();
            } else {
                newResultList = new ArrayList<Option>();
            }
            if (resultList instanceof ExtendedOptionIterable) {
                for (Option tmpOption : resultList) {
                    newResultList.add((Option)tmpOption);
                }
            }
            resultList = newResultList;
        }
        if (resultList instanceof ExtendedOptionIterable) {
            if (!(newOption instanceof ExtendedOption)) {
                resultList = new ArrayList<Option>((List<Option>)resultList); 
            }
        }
        ((List)resultList).add((Option)newOption);
        return resultList;
    }

    @Override
    public List<HierarchicName> getComponentDependencies() {
        List<HierarchicName> dependencies = new ArrayList<HierarchicName>(2);
        for (Object option : options) {
            if (option instanceof Calculator) {
                dependencies.addAll(CalculatorFactory.getComponentDependencies(Arrays.asList((Calculator)option)));
            }
        }
        return dependencies;
    }
}
