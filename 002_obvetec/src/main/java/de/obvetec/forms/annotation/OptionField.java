/*
 * Runtime-visible marker for getter methods exposed as option fields, carrying message keys for
 * full and abbreviated labels, sortability, an optional comparator class and the display order.
 */
package de.obvetec.forms.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Comparator;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OptionField {

    public String labelKey() default "";

    public String labelAbbrKey() default "";

    public boolean sortable() default false;

    public Class<? extends Comparator> comparator() default Comparator.class;

    public int order() default 0;
}
