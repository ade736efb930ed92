/*
 * Pins the behaviour of the helper classes through direct calls with exact expected values. It
 * covers HierarchicName parsing and resolution, JSONObject serialization, I18n lookup with and
 * without arguments, Arithmetic evaluation, DurationParser round trips, XHTMLStringWriter escaping
 * and element closing, and the Strings and Numbers parsers. Each test builds its own instances.
 */
package de.obvetec.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;

import de.obvetec.arithmetic.Arithmetic;
import de.obvetec.calendar.DurationParser;
import de.obvetec.i18n.I18n;
import de.obvetec.util.json.JSONObject;
import de.obvetec.util.naming.HierarchicName;
import de.obvetec.util.xml.XHTMLStringWriter;

/** The rules of the support classes that the engine's jobs rest on. */
public class SupportRulesTest {

	@Test
	public void hierarchicNamesAddressRepeatRowsAsConnectorsReadThem() {
		HierarchicName name = new HierarchicName("/phones/2/number");
		assertEquals("/phones/2/number", name.toString());
		assertEquals("phones.2.number", name.toString("."));
		// For "/phones/2/number" the asserted depth is 2, the base "phones" counts as an array
		// with index 2, and what follows the base is the relative name "number".
		assertEquals(2, name.depth());
		assertEquals("phones", name.getBaseName());
		assertTrue(name.baseIsArray());
		assertEquals(2, name.getBaseIndex());
		assertEquals(new HierarchicName("number"), name.getTailFromBase());
		assertEquals(Integer.valueOf(2), name.getLastArrayIndex());
		// a sibling named inside a row resolves to the same row
		assertEquals(new HierarchicName("/phones/2/type"), name.makeAbsoluteName(new HierarchicName("type")));
		assertEquals(new HierarchicName("/age"), name.makeAbsoluteName(new HierarchicName("/age")));
		assertFalse(new HierarchicName("age").isAbsoluteName());
	}

	@Test
	public void jsonIsEscapedAndMergedPerComponent() {
		JSONObject json = new JSONObject();
		// add merges a key into the object stored under the component id, so these two calls
		// produce one nested object with conversion before message.
		json.add("fe:1:a", "conversion", "ok");
		json.add("fe:1:a", "message", "say \"hi\"\n<b>");
		json.put("list", Arrays.asList("x", null));
		// Quotes and the newline in the message are escaped, while < is left as it is; a null list
		// element is written as null.
		assertEquals("{\"fe:1:a\":{\"conversion\":\"ok\",\"message\":\"say \\\"hi\\\"\\n<b>\"},\"list\":[\"x\",null]}",
				json.toString());
		assertTrue(new JSONObject().isEmpty());
	}

	@Test
	public void messagesAreRawWithoutArgumentsAndFormattedWithThem() {
		I18n i18n = I18n.getInstance("de.obvetec.forms.render.html.OptionTableRenderer");
		// Without arguments the pattern comes back raw, with its placeholder braces. With an
		// argument, as in the next call, the placeholder is filled in.
		assertTrue(i18n.message("sizePattern").toString(Locale.ENGLISH).contains("{size}"));
		I18n validator = I18n.getInstance(de.obvetec.forms.validator.RegexValidator.class);
		assertEquals("The value does not match the pattern a+.", validator.message("noMatch", "a+").toString(Locale.ENGLISH));
		// A missing key with a null locale, or any key in an unknown bundle, falls back to the key
		// text itself instead of throwing.
		assertEquals("noSuchKey", validator.message("noSuchKey").toString(null));
		assertEquals("key", I18n.getInstance("no.such.bundle").message("key").toString());
	}

	@Test
	public void expressionsFollowPrecedenceAndRejectGarbage() throws Exception {
		assertEquals(14.0, new Arithmetic().evaluate("2 + 3 * 4"), 0);
		// Unary minus binds looser than ^, so -2^2 is -(2^2) = -4, not 4.
		assertEquals(-4.0, new Arithmetic().evaluate("-2^2"), 0);
		assertEquals(20.0, new Arithmetic().evaluate("(2 + 3) * 4"), 0);
		try {
			// An expression that ends after an operator is refused with a runtime exception.
			new Arithmetic().evaluate("2 +");
			fail();
		} catch (RuntimeException expected) {
		}
		try {
			// Division by zero raises ArithmeticException; plain double division would give
			// Infinity instead.
			new Arithmetic().evaluate("1 / 0");
			fail();
		} catch (ArithmeticException expected) {
		}
	}

	@Test
	public void durationsRoundTripAndBadTextIsRefused() throws Exception {
		// Each unit can carry its own sign, and format writes the units back in the same order and
		// spacing, so -3d is not folded into the other units.
		assertEquals("1y 2M -3d 4H 30m", DurationParser.format(DurationParser.parse("1y 2M -3d 4H 30m")));
		try {
			DurationParser.parse("soon");
			fail();
		} catch (java.text.ParseException expected) {
		}
	}

	@Test
	public void xhtmlIsEscapedAndOnlyVoidElementsAreEmpty() throws Exception {
		XHTMLStringWriter out = XHTMLStringWriter.createInstance("UTF-8");
		out.writeDivStart("a&b", "c");
		out.writeCharacters("1 < 2 \"x\"");
		// The empty script element is still written with both a start and an end tag, while br
		// becomes self-closing. The last writeEndElement closes the div.
		out.writeStartElement("script");
		out.writeEndElement();
		out.writeEmptyElement("br");
		out.writeEndElement();
		out.close();
		// The & in the id attribute and the < in the text are escaped, while the quotes in the
		// text are not.
		assertEquals("<div id=\"a&amp;b\" class=\"c\">1 &lt; 2 \"x\"<script></script><br/></div>", out.toString());
	}

	@Test
	public void stringsSplitKeepsEmptyParts() {
		// Adjacent separators give an empty string between them, and a null input gives an empty
		// list. An empty number text gives the default passed in, here null.
		assertEquals(Arrays.asList("a", "", "b"), Strings.split("a,,b", ','));
		assertTrue(Strings.split(null, ',').isEmpty());
		assertNull(Numbers.parseInteger("", null));
	}
}
