package de.obvetec.forms.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * OptionLabel.
 * To be used to annotate a single method in the class that implements the interface de.obvetec.forms.type.Option or de.obvetec.forms.type.ExtendedOption that returns the label of the option.
 * The method can have an parameter with the java.util.Locale - Class in the case of i18n.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OptionLabel {

}
