/*
 * Acts as a write-only DataConnector: lookups return null or zero, while a submission logs each
 * incoming value and repeat count and keeps the values in a map keyed by the name's string form,
 * which submitValues returns.
 */
package com.dordaLix.org;

import de.obvetec.forms.connector.DataConnector;
import de.obvetec.util.naming.HierarchicName;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class LoggingConnector implements DataConnector {

	private static final Logger logger = Logger
			.getLogger(LoggingConnector.class);

	private Map submittedValues;

	public Object getValue(HierarchicName cName) {
		return null;
	}

	public int getRepeatCount(HierarchicName rName) {
		return 0;
	}

	public void startSubmission() {
		logger.info("submission startet");
		// Must run before setValue; it starts a fresh map, so earlier values are dropped.
		submittedValues = new HashMap();
	}

	public void setValue(HierarchicName cName, Object value) {
		logger.info("got value for " + cName.toString() + ": " + value);

		// A repeated name overwrites its earlier value.
		submittedValues.put(cName.toString(), value);

	}

	public void setRepeatCount(HierarchicName rName, int rowCount) {
		logger
				.info("got repeat count for " + rName.toString() + ": "
						+ rowCount);
	}

	public Object submitValues() {
		return submittedValues;
	}

}
