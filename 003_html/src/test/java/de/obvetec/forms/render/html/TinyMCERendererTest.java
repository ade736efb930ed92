/*
 * Checks that TinyMCERenderer.convertInput returns null for an editor paragraph that is empty or
 * holds only a bogus line break, in any tag case and with surrounding spaces, and passes real
 * content through unchanged.
 */
package de.obvetec.forms.render.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TinyMCERendererTest {

	@Test
	public void anEmptyEditorParagraphIsNoValue() throws Exception {
		TinyMCERenderer renderer = new TinyMCERenderer();
		assertNull(renderer.convertInput("<p></p>"));
		assertNull(renderer.convertInput(" <P><br data-mce-bogus=\"1\"></P> "));
		assertEquals("<p>text</p>", renderer.convertInput("<p>text</p>"));
	}
}
