/*
 * Tests that starting a new submission drops earlier values and that submitted values come back as
 * a map keyed by the path text.
 */
package com.dordaLix.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import de.obvetec.util.naming.HierarchicName;

public class LoggingConnectorTest {

	@Test
	public void eachSubmissionStartsAnewAndKeysValuesByName() {
		LoggingConnector connector = new LoggingConnector();
		connector.startSubmission();
		connector.setValue(new HierarchicName("/name"), "Anna");
		connector.startSubmission();
		connector.setValue(new HierarchicName("/phones/0/number"), "1");
		// The same name is set twice, so only the later value "2" may remain and the map holds a
		// single entry.
		connector.setValue(new HierarchicName("/phones/0/number"), "2");
		Map values = (Map) connector.submitValues();
		assertEquals(1, values.size());
		assertEquals("2", values.get("/phones/0/number"));
		assertTrue(connector.getValue(new HierarchicName("/name")) == null);
	}
}
