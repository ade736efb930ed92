/*
 * Connector that both reads values and accepts submissions.
 */
package de.obvetec.forms.connector;

public interface DataConnector extends SubmissionConnector, ReadConnector
{

}
