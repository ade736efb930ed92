/*
 * Marker type that connector configurations return when creating connectors.
 */
package de.obvetec.forms.connector;

public interface ConnectorBase
{
}
