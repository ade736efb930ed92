/*
 * Loads, updates, inserts and deletes contact rows and their link rows. Each write is a full
 * Submission post with form_name and submit_by, and the test checks the result by loading the page
 * again. All tests share one database and rely on rows that earlier methods wrote.
 */
package de.obvetec.forms.webapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The form "contact": a table row and its link rows, read, written and deleted by the SQL connector through the JNDI DataSource. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the rows' keys follow the order of the inserts
public class SqlConnectorTest extends WebAppTestBase {

	@Test
	public void editsARowAndAddsOne() throws Exception {
		String page = get("/form/contact?id=1").text();
		String id = formId(page);
		assertTrue(page, page.contains("name=\"fe:" + id + ":name:0\" value=\"Ada\""));
		// An empty submit_by submits the whole form. A target in the answer and no save_exception
		// mean the connector saved.
		String json = post("/Submission", "form_name", "f" + id, "submit_by", "", "fe:" + id + ":name:0", "Ada L",
				"fe:" + id + ":email:0", "ada@example.org").text();
		assertTrue(json, json.contains("\"target\"") && !json.contains("save_exception"));
		assertTrue(get("/form/contact?id=1").text().contains("value=\"Ada L\""));

		// A form opened without an id inserts a new row. deletesTheRowWithTheDeleteButton runs
		// earlier by name and used key 2, so this row is read back under key 3.
		id = openForm("contact");
		post("/Submission", "form_name", "f" + id, "submit_by", "", "fe:" + id + ":name:0", "Bob");
		assertTrue(get("/form/contact?id=3").text().contains("value=\"Bob\""));
	}

	@Test
	public void savesAndClearsTheTopicsOfTheLinkTable() throws Exception {
		String id = formId(get("/form/contact?id=1").text());
		String topic = "fe:" + id + ":topic:0";
		// Sending the same parameter twice submits a multiple selection, which is written as two
		// link rows.
		post("/Submission", "form_name", "f" + id, "submit_by", "", "fe:" + id + ":name:0", "Ada", topic, "1", topic, "2");
		assertTrue(get("/form/contact?id=1").text().contains("<option value=\"2\" selected=\"selected\">"));
		// The page is loaded again to get a new form id for the next submission.
		id = formId(get("/form/contact?id=1").text());
		// an empty selection: the browser sends one empty value
		String json = post("/Submission", "form_name", "f" + id, "submit_by", "", "fe:" + id + ":name:0", "Ada",
				"fe:" + id + ":topic:0", "").text();
		assertFalse(json, json.contains("save_exception"));
		assertFalse(get("/form/contact?id=1").text().contains("selected=\"selected\">News"));
	}

	@Test
	public void deletesTheRowWithTheDeleteButton() throws Exception {
		String id = openForm("contact");
		// This method runs first by name, so the inserted row is read back under key 2.
		post("/Submission", "form_name", "f" + id, "submit_by", "", "fe:" + id + ":name:0", "Carl");
		String page = get("/form/contact?id=2").text();
		assertTrue(page, page.contains("value=\"Carl\""));
		id = formId(page);
		// submit_by set to /delete makes the submission delete the row, and the answer sends the
		// browser to the index page.
		String json = post("/Submission", "form_name", "f" + id, "submit_by", "/delete", "fe:" + id + ":name:0", "Carl").text();
		assertTrue(json, json.contains("\"target\":\"/forms/index.jsp"));
		assertFalse(get("/form/contact?id=2").text().contains("Carl"));
	}
}
