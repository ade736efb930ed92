/*
 * Submission that yields a result for a given hierarchic name.
 */
package de.obvetec.forms.connector;

import de.obvetec.util.naming.HierarchicName;

public interface NamedSubmission
{
	Object submitValues(HierarchicName test);
}
