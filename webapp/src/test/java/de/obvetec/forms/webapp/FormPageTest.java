/*
 * Requests form pages over HTTP and checks the markup: the XML prolog, script includes under
 * /forms/IMX_RESOURCE, field ids built from the form id, the hidden form_name field, the rich-text
 * editor's setup, the start page links and the error text. Every test reads the form id from the
 * page with formId, so it works with whatever id the server assigned.
 */
package de.obvetec.forms.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Rendering a form page: FormServlet loads the definition, creates the FormContext and renders it. */
public class FormPageTest extends WebAppTestBase {

	@Test
	public void rendersTheFormWithItsFieldsAndIncludes() throws Exception {
		Response response = get("/form/person");
		String page = response.text();
		// The id is generated per page load, and every expected id below is built from it.
		String id = formId(page);
		assertTrue(response.contentType, response.contentType.startsWith("text/html"));
		assertTrue(page.startsWith("<?xml"));
		assertTrue(page.contains("<script type=\"text/javascript\" src=\"/forms/IMX_RESOURCE/util/prototype.js\"></script>"));
		assertTrue(page.contains("/forms/IMX_RESOURCE/fe/js/engine.js"));
		assertTrue(page.contains("<input type=\"text\" id=\"fe:" + id + ":name:0\""));
		assertTrue(page.contains("<select id=\"fe:" + id + ":country:0\""));
		// A repeat row puts its index into the component name with dots: phones.0.number.
		assertTrue(page.contains("id=\"fe:" + id + ":phones.0.number:0\""));
		// form_name is the form id with an f in front, the same value the submission tests post
		// back.
		assertTrue(page.contains("<input type=\"hidden\" name=\"form_name\" value=\"f" + id + "\"/>"));
	}

	@Test
	public void rendersARichTextFieldWithItsScripts() throws Exception {
		String page = get("/form/person").text();
		String id = formId(page);
		assertTrue(page, page.contains("<textarea id=\"fe:" + id + ":notes:0\""));
		// The generated editor init script binds the editor to the textarea by that textarea's id.
		assertTrue(page, page.contains("elements : \"fe:" + id + ":notes:0\""));
		assertTrue(page, page.contains("src=\"/forms/IMX_RESOURCE/fe/js/tiny_mce/tiny_mce.js\""));
		// The editor scripts are also fetched directly, to check that the resource path the page
		// refers to is served.
		assertTrue(get("/IMX_RESOURCE/fe/js/tiny_mce/tiny_mce.js").text().contains("tinyMCE"));
		assertTrue(get("/IMX_RESOURCE/fe/js/tiny_mce/fe_tiny_mce.js").text().contains("function fe_tinymceOnInitHandler"));
	}

	@Test
	public void listsTheExamplesOnTheStartPage() throws Exception {
		String page = get("/").text();
		for (String link : new String[] { "form/person", "form/upload", "form/order", "form/contact?id=1", "profile.jsp" })
			assertTrue(link, page.contains("<a href=\"" + link + "\">"));
	}

	@Test
	public void takesTheNameFromTheFormParameter() throws Exception {
		// The form name can come from a form query parameter instead of the path.
		String page = get("/form?form=order").text();
		assertTrue(page.contains("id=\"fe:" + formId(page) + ":product:0\""));
	}

	@Test
	public void saysSoForAnUnknownForm() throws Exception {
		Response response = get("/form/nosuchform");
		// An unknown form is still answered with 200, and the failure is reported inside the page.
		assertEquals(200, response.status);
		assertTrue(response.text().contains("Could not load form 'nosuchform'"));
	}
}
