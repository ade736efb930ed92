/*
 * Callbacks for form lifecycle events (lost, regained, closed, removed and restored), each
 * receiving the affected form context.
 */
package de.obvetec.forms.connector;

import de.obvetec.forms.FormContext;

public interface FormStateListener
{
	void formLost(FormContext formContext);
	
	void formRegained(FormContext formContext);
	
	void formClosed(FormContext formContext);
	
	void formRemoved(FormContext formContext);
	
	void formRestored(FormContext formContext);
}
