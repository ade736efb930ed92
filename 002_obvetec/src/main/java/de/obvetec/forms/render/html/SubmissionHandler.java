/*
 * Declares the empty public class SubmissionHandler, with no members.
 */
package de.obvetec.forms.render.html;

public class SubmissionHandler {
}
