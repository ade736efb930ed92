/*
 * Loads profile.jsp, which renders a form through the taglib. The tests check where components
 * land in the page and that submitted values come back on the next visit. The second test adds a
 * hobby row through FEAction before submitting, so the repeat has a row for the posted hobby.
 */
package de.obvetec.forms.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A JSP page that loads and renders a form through the taglib, with the session as its connector's data. */
public class TaglibTest extends WebAppTestBase {

	@Test
	public void rendersAComponentApartOutsideTheForm() throws Exception {
		String page = get("/profile.jsp").text();
		String input = "<input type=\"text\" id=\"fe:" + formId(page) + ":nickname:0\"";
		// The nickname input appears exactly once and before the form tag, so the component
		// rendered apart is not repeated inside the form.
		assertTrue(page, page.indexOf(input) >= 0 && page.indexOf(input) < page.indexOf("<form "));
		assertEquals(page, page.indexOf(input), page.lastIndexOf(input));
	}

	@Test
	public void rendersTheFormAndKeepsItsValuesInTheSession() throws Exception {
		String page = get("/profile.jsp").text();
		String id = formId(page);
		assertTrue(page, page.contains("/forms/IMX_RESOURCE?fe/js/engine.js"));
		assertTrue(page, page.contains("value=\"profile.jsp\""));
		get("/FEAction?action=newRow&insertPosition=0&componentId=fe:" + id + ":hobbies:0");
		String json = post("/Submission", "form_name", "f" + id, "submit_by", "", "fe:" + id + ":nickname:0", "Kim",
				"fe:" + id + ":hobbies.0.hobby:0", "chess").text();
		// The target leads back to the same JSP with the form id, and loading it shows the values
		// kept in the session.
		assertTrue(json, json.contains("\"target\":\"/forms/profile.jsp?fe_form_submission=" + id + "\""));
		page = get("/profile.jsp?fe_form_submission=" + id).text();
		assertTrue(page, page.contains("Nickname in the session: Kim"));
		assertTrue(page, page.contains("value=\"Kim\""));
		assertTrue(page, page.contains("value=\"chess\""));
	}
}
