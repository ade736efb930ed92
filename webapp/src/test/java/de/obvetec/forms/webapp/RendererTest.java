/*
 * Loads or opens the "renderers" test form and checks each renderer through one of several
 * outputs: the page markup, the JSON answer of a Submission post, the resetForm action or the
 * FEDialog frame. Each test opens its own form instance.
 */
package de.obvetec.forms.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The test form "renderers": renderers, layouts and option lists that the example forms do not use. */
public class RendererTest extends WebAppTestBase {

	@Test
	public void rendersOptionTablesLayoutsAndBusinessCalendars() throws Exception {
		String page = get("/form/renderers").text();
		String id = formId(page);
		assertTrue(page, page.contains("<table id=\"fe:" + id + ":pick:0:table\" class=\"fe_option_table\">"));
		// Splitting with limit -1 and subtracting one counts occurrences, so exactly one element
		// carries the inner box's id and the layout does not write it twice.
		assertEquals(1, page.split("id=\"fe:" + id + ":layout:box.inner\"", -1).length - 1);
		assertTrue(page, page.contains("<option value=\"shop\">Shop (Monday to Saturday)</option>"));
	}

	@Test
	public void addsValuesBeforeTheOptionsWereRead() throws Exception {
		String id = openForm("renderers");
		// A post to the :add sub-field of tags or more answers only a conversion result. It
		// reports no error even though no option list has been read yet.
		assertEquals("{\"fe:" + id + ":tags\":{\"conversion\":\"ok\"}}", post("/Submission", "fe:" + id + ":tags:0:add", "a").text());
		assertEquals("{\"fe:" + id + ":more\":{\"conversion\":\"ok\"}}", post("/Submission", "fe:" + id + ":more:0:add", "x").text());
	}

	@Test
	public void addsFreeTextToAFieldWithoutOptions() throws Exception {
		String id = openForm("renderers");
		// the list renderer beside AddText is asked to render again, and shows the text
		assertEquals("{\"fe:" + id + ":free\":{\"conversion\":\"ok\",\"updateFields\":{\"0\":\"\"}}}",
				post("/Submission", "fe:" + id + ":free:1:add", "red").text());
		// Rendering the component again shows the added text as an option label.
		String content = get("/FEAction?action=renderComponentContent&componentId=fe:" + id + ":free").text();
		assertTrue(content, content.contains("class=\"fe_option_label\">red</div>"));
		// the move buttons are shown without the delete and up/down buttons
		assertTrue(content, content.contains("fe_option_move_top"));
	}

	@Test
	public void cutsSubstringsAtTheEndOfAShortText() throws Exception {
		String id = openForm("renderers");
		String json = post("/Submission", "fe:" + id + ":name:0", "Hi").text();
		// For the two-character input, initials takes the whole text and rest gets an empty value,
		// so a substring reaching past the end is cut instead of failing. Values in updateFields
		// carry a v: prefix.
		assertTrue(json, json.contains("\"fe:" + id + ":initials\":{\"updateFields\":{\"0\":\"v:Hi\"}}"));
		assertTrue(json, json.contains("\"fe:" + id + ":rest\":{\"updateFields\":{\"0\":\"v:\"}}"));
	}

	@Test
	public void resetsAnEditedDurationToItsDefault() throws Exception {
		String id = openForm("renderers");
		// Only the hours sub-field is posted. resetForm must render it with its default again,
		// here 1.
		post("/Submission", "fe:" + id + ":spent:0:hours", "5");
		String reset = get("/FEAction?action=resetForm&formId=" + id).text();
		assertTrue(reset, reset.contains("name=\"fe:" + id + ":spent:0:hours\" value=\"1\""));
	}

	@Test
	public void opensAModalDialogInAFrameWithoutBorder() throws Exception {
		String id = openForm("renderers");
		String frame = get("/FEDialog?FEModal=true&FERendererId=fe:" + id + ":address:0").text();
		// FEModal=true wraps the renderer in a frame with a fixed height and no border.
		assertTrue(frame, frame.contains("height=\"300\" style=\"border: none;\""));
	}
}
