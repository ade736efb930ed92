/*
 * Posts to the Submission and SaveForm endpoints and checks the JSON answers. These cover
 * per-component conversion and validation results, the target of a successful save, confirmation
 * requests, recalculations and state changes. Posts that carry form_name and submit_by submit the
 * whole form, while a post of a single field only converts, validates and updates that field and
 * its dependants. Some tests look past the HTTP answer, at the LoggingConnector log or at the
 * FormContext the server holds.
 */
package de.obvetec.forms.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

import com.dordaLix.org.LoggingConnector;

import de.obvetec.forms.FormContext;
import de.obvetec.forms.connector.NameMapping;
import de.obvetec.util.naming.HierarchicName;

/** Full, partial and confirmed submissions of the example form "person" and what follows them; connectors. */
public class SubmissionTest extends WebAppTestBase {

	/**
	 * Builds the request name of a component's first field, fe:<form id>:<name>:0.
	 */
	private static String field(String id, String name) {
		return "fe:" + id + ":" + name + ":0";
	}

	@Test
	public void reportsConversionAndValidationErrors() throws Exception {
		String id = openForm("person");
		// Age cannot convert, the one-letter name fails the length rule and email converts but
		// fails validation, so the answer carries no target.
		String json = post("/form/Submission", "form_name", "f" + id, "submit_by", "", field(id, "name"), "A",
				field(id, "age"), "abc", field(id, "email"), "no mail").text();
		assertTrue(json, json.contains("\"fe:" + id + ":age\":{\"conversion\":\"error\""));
		assertTrue(json, json.contains("\"validation\":\"error\",\"message\":\"Please enter at least 2 characters.\""));
		assertTrue(json, json.contains("\"fe:" + id + ":email\":{\"conversion\":\"ok\",\"validation\":\"error\""));
		assertFalse(json, json.contains("target"));
	}

	@Test
	public void writesValidInputToTheConnectorAndAnswersTheTarget() throws Exception {
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		// An appender on the connector's logger captures what the connector receives. It is
		// removed in finally so the buffer does not keep collecting after this test.
		Logger.getLogger(LoggingConnector.class).addAppender(appender);
		try {
			String id = openForm("person");
			String json = post("/form/Submission", "form_name", "f" + id, "submit_by", "", field(id, "name"), "Anna",
					field(id, "age"), "21", field(id, "phones.0.number"), "123").text();
			assertTrue(json, json.contains("\"target\":\"/forms/thanks.jsp?fe_form_submission=" + id + "\""));
			assertTrue(log.toString(), log.toString().contains("got value for /name: Anna"));
			// Connector names use slashes, so the field phones.0.number arrives as
			// /phones/0/number, and the repeat's row count is reported on its own.
			assertTrue(log.toString(), log.toString().contains("got value for /phones/0/number: 123"));
			assertTrue(log.toString(), log.toString().contains("got repeat count for /phones: 1"));
		} finally {
			Logger.getLogger(LoggingConnector.class).removeAppender(appender);
		}
	}

	@Test
	public void writesUnderTheConnectorNamesOfTheFormsMapping() throws Exception {
		String id = openForm("person");
		// The live FormContext is fetched by its numeric id so its mapping can be replaced before
		// the submission.
		FormContext form = FormContext.getFormContext(Long.parseLong(id));
		form.setMapping(new NameMapping() {
			@Override
			public HierarchicName toConnectorName(HierarchicName name) {
				// Only /name is renamed, and every other name passes through unchanged.
				return "/name".equals(name.toString()) ? new HierarchicName("/fullName") : name;
			}
		});
		post("/form/Submission", "form_name", "f" + id, "submit_by", "", field(id, "name"), "Anna");
		// The submitted data is keyed by connector names, so the value sits under /fullName.
		assertEquals("Anna", ((Map<?, ?>) form.getSubmittedConnectorData()).get("/fullName"));
	}

	@Test
	public void makesTheBeanWithTheDataClassMethodOfAReflectionConnector() throws Exception {
		String page = get("/form/locale?id=de-CH").text();
		// For the id de-CH the page shows de and CH as separate values.
		assertTrue(page, page.contains("value=\"de\"") && page.contains("value=\"CH\""));
	}

	@Test
	public void asksForConfirmationThenSaves() throws Exception {
		String id = openForm("person");
		String json = post("/form/Submission", "form_name", "f" + id, "submit_by", "", field(id, "name"), "Anna",
				field(id, "vip"), "true").text();
		// vip=true makes the submission stop with a confirmation message instead of saving.
		assertTrue(json, json.contains("\"confirm_message\":\"Save this VIP person?\",\"send_confirmation\":\"true\""));
		// saveSubmission with only form_name completes the pending save, and no field values are
		// sent again.
		json = post("/form/Submission", "action", "saveSubmission", "form_name", "f" + id).text();
		assertTrue(json, json.contains("\"target\":\"/forms/thanks.jsp?fe_form_submission=" + id + "\""));
	}

	@Test
	public void savesWithoutValidators() throws Exception {
		String id = openForm("person");
		// SaveForm accepts the one-letter name that Submission refuses, and answers with a target.
		String json = post("/form/SaveForm", "form_name", "f" + id, "submit_by", "", field(id, "name"), "A").text();
		assertFalse(json, json.contains("validation"));
		assertTrue(json, json.contains("\"target\""));
	}

	@Test
	public void recalculatesAndChangesStatesOnAFieldSubmission() throws Exception {
		String id = openForm("person");
		assertEquals("{\"fe:" + id + ":age\":{\"conversion\":\"ok\"},\"fe:" + id + ":doubleAge\":{\"updateFields\":{\"0\":\"v:42\"}}}",
				post("/form/Submission", field(id, "age"), "21").text());
		String json = post("/form/Submission", field(id, "name"), "A").text();
		assertTrue(json, json.contains("\"fe:" + id + ":name\":{\"conversion\":\"ok\",\"validation\":\"error\""));
		json = post("/form/Submission", field(id, "vip"), "true").text();
		// Setting vip reveals vipNote by removing its hidden class.
		assertTrue(json, json.contains("\"fe:" + id + ":vipNote\":{\"removeclass\":\"fe_cattr_hidden\""));
		json = post("/form/Submission", field(id, "country"), "de").text();
		// Choosing a country asks the client to render city again and removes city's read-only
		// class.
		assertTrue(json, json.contains("\"fe:" + id + ":city\":{\"renderContent\""));
		assertTrue(json, json.contains("\"removeclass\":\"fe_cattr_readonly\""));
		// a divisor of zero, typed into a text field, gives no result
		id = openForm("renderers");
		// With 5 the share is 2. With 0 the answer carries an empty value instead of an error.
		assertTrue(post("/form/Submission", field(id, "name"), "5").text().contains("\"fe:" + id + ":share\":{\"updateFields\":{\"0\":\"v:2\"}}"));
		json = post("/form/Submission", field(id, "name"), "0").text();
		assertTrue(json, json.contains("\"fe:" + id + ":share\":{\"updateFields\":{\"0\":\"v:\"}}"));
	}

	@Test
	public void showsTheSubmittedFormAsXmlOnTheLandingPage() throws Exception {
		String id = openForm("person");
		post("/form/Submission", "form_name", "f" + id, "submit_by", "", field(id, "name"), "Anna", field(id, "age"), "21");
		String page = get("/thanks.jsp?fe_form_submission=" + id).text();
		// The landing page prints the submitted form as escaped XML, and email appears as an empty
		// element although it was not posted.
		assertTrue(page, page.contains("<pre>&lt;form id=\"" + id + "\"&gt;&lt;name&gt;Anna&lt;/name&gt;&lt;email/&gt;&lt;age&gt;21&lt;/age&gt;"));
	}

	@Test
	public void answersPingsAndClosesTheFormOnTheLandingPage() throws Exception {
		String id = openForm("person");
		// A ping answers an empty JSON object.
		assertEquals("{}", post("/Submission", "action", "ping:" + id).text());
		// The first view of the landing page closes the form.
		assertEquals(200, get("/thanks.jsp?fe_form_submission=" + id).status);
		// closed: the id is unknown now
		String json = get("/thanks.jsp?fe_form_submission=" + id).text();
		assertTrue(json, json.startsWith("{\"exception\":\""));
		assertTrue(json, json.contains(id));
	}
}
