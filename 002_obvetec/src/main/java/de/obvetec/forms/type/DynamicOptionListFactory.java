package de.obvetec.forms.type;

/**
 * Factory für dynamische Option-Listen, welche Abhängig von anderen Feldern in einem Formular sind.
 *
 */
public abstract class DynamicOptionListFactory extends OptionListFactory {

}
