/*
 * Form state listener that also supplies a lost timeout and ping behaviour.
 */
package de.obvetec.forms.connector;

public interface ConfigurableFormStateListener extends FormStateListener
{
	long getLostTimeOut();

	boolean keepSessionOnPing();

}
