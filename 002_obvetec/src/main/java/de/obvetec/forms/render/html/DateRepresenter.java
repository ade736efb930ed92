/*
 * Reuses DateFieldPresenter unchanged under a name in this renderer package.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.render.html.presenter.DateFieldPresenter;

public class DateRepresenter extends DateFieldPresenter
{
}
