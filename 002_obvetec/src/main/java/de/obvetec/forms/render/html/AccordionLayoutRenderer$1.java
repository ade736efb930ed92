/*
 * Empty class with no members, fields or methods of its own.
 */
package de.obvetec.forms.render.html;

class AccordionLayoutRenderer$1 {
}
