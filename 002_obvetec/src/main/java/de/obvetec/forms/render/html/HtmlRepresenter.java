package de.obvetec.forms.render.html;

/**
 * Concrete subclasses must be in this package because classHasMoved is package-private.
 */
public abstract class HtmlRepresenter
{
	/**
	 * Informs the current instance that the class details have changed.
	 */
	abstract void classHasMoved();
}
