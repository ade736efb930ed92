package de.obvetec.forms.webapp;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The form "contact": a table row read and written by the SQL connector through the JNDI DataSource. */
public class SqlConnectorTest extends WebAppTestBase {

	@Test
	public void editsARowAndAddsOne() throws Exception {
		String page = get("/form/contact?id=1").text();
		String id = formId(page);
		assertTrue(page, page.contains("name=\"fe:" + id + ":name:0\" value=\"Ada\""));
		String json = post("/Submission", "form_name", "f" + id, "submit_by", "", "fe:" + id + ":name:0", "Ada L",
				"fe:" + id + ":email:0", "ada@example.org").text();
		assertTrue(json, json.contains("\"target\"") && !json.contains("save_exception"));
		assertTrue(get("/form/contact?id=1").text().contains("value=\"Ada L\""));

		id = openForm("contact");
		post("/Submission", "form_name", "f" + id, "submit_by", "", "fe:" + id + ":name:0", "Bob");
		assertTrue(get("/form/contact?id=2").text().contains("value=\"Bob\""));
	}
}
