package de.obvetec.forms.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * OptionValue.
 * To be used to annotate a single method in the class that implements the interface de.obvetec.forms.type.Option or de.obvetec.forms.type.ExtendedOption that returns the value of the option.
 * The method must return a String !!
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OptionValue {

}
