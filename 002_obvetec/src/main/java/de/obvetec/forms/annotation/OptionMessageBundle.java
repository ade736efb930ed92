/*
 * Names the message bundle, passed to I18n.getInstance, that supplies option labels for a class
 * and its subclasses.
 */
package de.obvetec.forms.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface OptionMessageBundle {

    public String value();
}
