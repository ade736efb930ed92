/*
 * Marker interface with no methods; implementers share only this type.
 */
package de.obvetec.forms.render;

public interface ElementPresenter
{

}
