package de.obvetec.forms.render.html;

/**
 * marker interface.
 *
 */
public interface ReadonlyRenderer {

}
