/*
 * Drives the FEAction endpoint through the base class's get and post helpers, addressing
 * components by ids built as fe:<form id>:<name>:<index>. Each test opens a fresh form instance.
 * Order inside a method matters: a submission changes what a later render returns, and each row
 * action shifts the positions that the next one refers to.
 */
package de.obvetec.forms.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The FEAction requests that ActionFilter hands to ActionHandler, and the renderers' own actions. */
public class ActionTest extends WebAppTestBase {

	/**
	 * Prefixes the action path so the tests pass only the query string.
	 */
	private static Response action(String query) throws Exception {
		return get("/FEAction?" + query);
	}

	@Test
	public void rendersComponentsAndFragments() throws Exception {
		String id = openForm("person");
		String content = action("action=renderComponentContent&componentId=fe:" + id + ":name").text();
		assertTrue(content, content.startsWith("<div id=\"fe:" + id + ":name:0:renderer\" class=\"fe_c_fields\"><input"));
		assertEquals("<input type=\"text\" id=\"fe:" + id + ":name:0\" name=\"fe:" + id + ":name:0\" onchange=\"ajaxSubmit(this)\"/>",
				action("action=renderFields&componentId=fe:" + id + ":name:0").text());
		// the city's suggestions, once the field is editable and rendered again
		post("/Submission", "fe:" + id + ":country:0", "de");
		assertTrue(action("action=renderComponentContent&componentId=fe:" + id + ":city").text().contains("Ajax.Autocompleter"));
		assertEquals("<ul><li>Berlin</li><li>Bern</li></ul>",
				action("action=updateFragment&componentId=fe:" + id + ":city:0&fragmentName=Ber").text());
	}

	@Test
	public void resetsCancelsAndLeavesForms() throws Exception {
		String id = openForm("person");
		post("/Submission", "fe:" + id + ":name:0", "Anna");
		String reset = action("action=resetForm&formId=" + id).text();
		// The reset answer is the form's markup rendered again, without the posted value.
		assertTrue(reset, reset.contains("id=\"fe:" + id + ":name:0\""));
		assertTrue(reset, !reset.contains("Anna"));
		// cancelled_by is sent empty. Both cancel and leave answer an empty JSON object.
		assertEquals("{}", action("action=cancelForm&formId=" + id + "&cancelled_by=").text());
		assertEquals("{}", action("action=leaveForm&formId=" + openForm("person")).text());
		assertEquals(200, action("action=alert&message=hello").status);
		// A request without an action parameter is answered with 404.
		assertEquals(404, action("componentId=x").status);
	}

	@Test
	public void insertsMovesAndDeletesRepeatRows() throws Exception {
		String id = openForm("person");
		String repeat = "componentId=fe:" + id + ":phones:0";
		// insertPosition=1 adds a second row, addressed as phones.1. The answer carries its HTML
		// inside a JSON string, so the quotes in the expected text are escaped.
		String json = action("action=newRow&insertPosition=1&" + repeat).text();
		assertTrue(json, json.contains("\"newRow\":\"<tr id=\\\"fe:" + id + ":phones.1:container\\\""));
		assertTrue(json, json.contains("\"newRowId\":\"fe:" + id + ":phones.1\""));
		// row=1 with dir=-1 moves that row up one place, and otherRow names the row it swapped
		// with, phones.0.
		json = action("action=moveRow&row=1&dir=-1&" + repeat).text();
		assertTrue(json, json.contains("\"otherRow\":\"fe:" + id + ":phones.0\""));
		// the last row is the one that was moved up from the first place
		json = action("action=deleteRow&deletePosition=-1&" + repeat).text();
		// deletedRowId holds the bare row index, not the full component id.
		assertTrue(json, json.contains("\"deletedRowId\":\"0\""));
		// min="1": the last row stays
		assertTrue(action("action=deleteRow&deletePosition=-1&" + repeat).text().contains("\"invalidAction\":\"\""));
		// After the refused delete one row remains, and these two inserts raise the count to
		// three.
		action("action=newRow&insertPosition=1&" + repeat);
		action("action=newRow&insertPosition=2&" + repeat);
		// max="3"
		assertTrue(json, action("action=newRow&insertPosition=3&" + repeat).text().contains("\"invalidAction\":\"\""));
	}

	@Test
	public void foldsAGroup() throws Exception {
		String id = openForm("person");
		// hide and show answer an empty object. The folded state stays on the server, so the next
		// render of the group's fields shows it through the fe_collapsed class.
		assertEquals("{}", action("action=hide&componentId=fe:" + id + ":address:0").text());
		assertTrue(action("action=renderFields&componentId=fe:" + id + ":address:0").text().contains("fe_collapsed"));
		assertEquals("{}", action("action=show&componentId=fe:" + id + ":address:0").text());
		assertTrue(!action("action=renderFields&componentId=fe:" + id + ":address:0").text().contains("fe_collapsed"));
		// collapsed but not foldable: no legend could open it, so the fields stay shown
		id = openForm("renderers");
		assertTrue(!action("action=renderFields&componentId=fe:" + id + ":closed:0").text().contains("display:none"));
	}
}
