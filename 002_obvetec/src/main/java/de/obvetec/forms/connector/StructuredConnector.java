package de.obvetec.forms.connector;

import de.obvetec.util.UniqueArrayList;
import de.obvetec.util.naming.HierarchicName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The <code>StructuredConnector</code> is a DataConnector implementation
 * that manages other DataConnectors for structural elements in a Form as
 * groups and repetions of groups.
 *
 */
public abstract class StructuredConnector extends ParameterizedConnector implements DataConnector {
	private static final Logger logger = Logger.getLogger(StructuredConnector.class);


	/**
	 * Child connectors are created on first use and cached here, so later reads, writes and
	 * submissions reach the same instances.
	 */
	private final Map<String, DataConnector> usedGroupConnectors = new HashMap<String, DataConnector>();
	private final Map<String, DataConnector[]> usedRepeatConnectors = new HashMap<String, DataConnector[]>();
	/**
	 * Names of groups and repeats written since startSubmission. Only these are submitted.
	 */
	private final List<String> groupsToSubmit = new UniqueArrayList(2);
	

    /**
     * @see DataConnector#getValue(HierarchicName)
     */
	public final Object getValue(HierarchicName cName) {
        // Depth 1 addresses this connector's own field. Deeper names go to the child for the first
        // element with the rest of the name. Depth below 1 is an error.
        if (cName.depth() == 1) {
            return getValue(cName.getLocalName());
		} else if (cName.depth() > 1) {
			DataConnector groupConnector = getGroupConnectorForBaseElement(cName);
            if (groupConnector == null) return null;
            return groupConnector.getValue(cName.getTailFromBase());

		} else {
			throw new RuntimeException("Invalid hierarchic name '" + cName + "' for getValue.");
		}
	}

	

    /**
     * @see DataConnector#getRepeatCount(HierarchicName)
     */
	public final int getRepeatCount(HierarchicName rName) {

		if (rName.depth() == 1) {
   			String localName = rName.getLocalName();
            int repeatCount = getRepeatCount(localName);
            // Sizes the row array to repeatCount slots, keeping row connectors created earlier
            // for this repeat up to that size.
            DataConnector[] newArray = new DataConnector[repeatCount];
            DataConnector[] oldArray = usedRepeatConnectors.get(localName);
            if(oldArray != null) System.arraycopy(oldArray, 0, newArray, 0, Math.min(repeatCount, oldArray.length));
            usedRepeatConnectors.put(localName, newArray);
            return repeatCount;

        } else if (rName.depth() > 1) {
			
            DataConnector groupConnector = getGroupConnectorForBaseElement(rName);
            if (groupConnector == null) return 0;
            return groupConnector.getRepeatCount(rName.getTailFromBase());

        } else {
            throw new RuntimeException();
        }
    }


	public void startSubmission() {
		groupsToSubmit.clear();
		for(Map.Entry<String, DataConnector> group : usedGroupConnectors.entrySet()) {
			group.getValue().startSubmission();
		}
		for(Map.Entry<String, DataConnector[]> repeat : usedRepeatConnectors.entrySet()) {
			for(int i=0; i < repeat.getValue().length; i++) {
				DataConnector group = repeat.getValue()[i];
				if(group != null) group.startSubmission();
			}
		}
	}


	/**
	 * @see de.obvetec.forms.connector.SubmissionConnector#setValue(HierarchicName, java.lang.Object)
	 */
	public void setValue(HierarchicName cName, Object value) {
		if(cName.depth() == 1) {
			setValue(cName.getLocalName(), value);

		} else if(cName.depth() > 1) {
			DataConnector groupConnector = getGroupConnectorForBaseElement(cName);
			if(groupConnector != null) {
                groupConnector.setValue(cName.getTailFromBase(), value);
                // The group is marked for submission only when a connector exists to receive the
                // value.
                groupsToSubmit.add(cName.getBaseName());
            }
		}
	}
	
	
	/**
	 * @see de.obvetec.forms.connector.SubmissionConnector#setRepeatCount(HierarchicName, int)
	 */
	public void setRepeatCount(HierarchicName rName, int rowCount) {
		if(rName.depth() == 1) {
			setRepeatCount(rName.getLocalName(), rowCount);

		} else if(rName.depth() > 1) {
			DataConnector groupConnector = getGroupConnectorForBaseElement(rName);
			if(groupConnector != null) {
                groupConnector.setRepeatCount(rName.getTailFromBase(), rowCount);
            }
		}
	}


    private DataConnector getGroupConnectorForBaseElement(HierarchicName cName) {
        String groupName = cName.getBaseName();

        DataConnector groupConnector;
        if(cName.baseIsArray()) {
            // The repeat's array must already exist through getRepeatCount or setRepeatCount, and
            // the index must lie below its length. Otherwise the lookup throws.
            int repeatIndex = cName.getBaseIndex();
            DataConnector[] repeatConnectors = usedRepeatConnectors.get(groupName);
            groupConnector = repeatConnectors[repeatIndex];
            if(groupConnector == null) {
                groupConnector = getRepeatGroupConnector(groupName, repeatIndex);
                if(groupConnector != null) repeatConnectors[repeatIndex] = groupConnector;
            }
            if(groupConnector == null) logger.warn("no repeat connector definied for first level of  " + cName );
        } else {
            groupConnector = usedGroupConnectors.get(groupName);
            if(groupConnector == null) {
                groupConnector = getGroupConnector(groupName);
                if(groupConnector != null) usedGroupConnectors.put(groupName, groupConnector);
            }
            if(groupConnector == null) logger.warn("no group connector definied for first level of " + cName );
        }
        return groupConnector;
    }


    protected final Object submitTopDown() {
        // This connector is saved before its children. Group results are set only after its own
        // submit has run.
        Object result = submit();
        for(Map.Entry<String, DataConnector> group : usedGroupConnectors.entrySet()) {
            String groupName = group.getKey();
            if(groupsToSubmit.contains(groupName)) {
                Object groupData = group.getValue().submitValues();
                setValue(groupName, groupData);
            }
        }
        for(Map.Entry<String, DataConnector[]> repeatEntry : usedRepeatConnectors.entrySet()) {
            String repeatName = repeatEntry.getKey();
            if(!groupsToSubmit.contains(repeatName)) continue;
            for(int i=0; i < repeatEntry.getValue().length; i++) {
                DataConnector group = repeatEntry.getValue()[i];
                if(group != null) group.submitValues();
            }
        }
        return result;
    }


    protected final Object submitBottomUp() {
        // Children are submitted first so the values they return, such as generated keys, are
        // stored as this connector's fields before its own submit.
        for(Map.Entry<String, DataConnector> group : usedGroupConnectors.entrySet()) {
            String groupName = group.getKey();
            if(groupsToSubmit.contains(groupName)) {
                Object groupData = group.getValue().submitValues();
                setValue(groupName, groupData);
            }
        }
        for(Map.Entry<String, DataConnector[]> repeatEntry : usedRepeatConnectors.entrySet()) {
            String repeatName = repeatEntry.getKey();
            if(!groupsToSubmit.contains(repeatName)) continue;
            DataConnector[] repeatDataConnectors = repeatEntry.getValue();
            List<Object> resultList = new ArrayList<Object>(repeatDataConnectors.length);
            boolean hasReferences = false;
            // Slots never accessed stay null and are skipped. Rows returning null still add a null
            // entry, e.g. [k1, null, k3].
            for (DataConnector repeatRowConnector : repeatDataConnectors) {
                if(repeatRowConnector != null) {
                    Object referenceValue = repeatRowConnector.submitValues();
                    resultList.add(referenceValue);
                    if(referenceValue != null) hasReferences = true;
                }
            }
            // set the collected references only if a row returned one or the repeat is empty
            if(hasReferences || repeatDataConnectors.length == 0) {
                setValue(repeatName, resultList);
            }
        }
        return submit();
    }


    public Object submit() {
        return null;
    }



    /**
	 * Returns a (new) group connector for the specified group name.
	 * @param groupName
	 * @return a group connector or <code>null</code>
	 */
	public abstract DataConnector getGroupConnector(String groupName);

	
	/**
	 * Returns a (new) repeat group connector for the specified repeat at specified index.
	 * The index is in range of the repeat count of this connector.
	 * @param repeatName
	 * @param repeatIndex
	 * @return a group connector or <code>null</code>
	 */
	protected abstract DataConnector getRepeatGroupConnector(String repeatName, int repeatIndex);




	/**
	 * sets the value of the field with the specified name.
	 * @param localName the name of the field in this connector
	 * @param value the new value to set in this connector
	 */
	public abstract void setValue(String localName, Object value);

	/**
	 * gets the value of the field with the specified name. 
	 * @param localName the name of the field in this connector
	 */
	protected abstract Object getValue(String localName);
	
	/**
	 * returns the count of repetitions for the specified repeat
	 * @param localName 
	 */
	protected abstract int getRepeatCount(String localName);	

    /**
     * sets the repetitions for the specified repeat
     * @param localName
     * @param rowCount
     */
    protected void setRepeatCount(String localName, int rowCount) {
        DataConnector[] newArray = new DataConnector[rowCount];
        DataConnector[] oldArray = usedRepeatConnectors.get(localName);
        if(oldArray != null) {
            // Existing row connectors are kept up to the new size. Example: 3 rows grown to 5
            // keeps all three and adds two empty slots; shrinking to 2 drops index 2.
            System.arraycopy(oldArray, 0, newArray, 0, Math.min(rowCount, oldArray.length));
        }
        usedRepeatConnectors.put(localName, newArray);
        // A resized repeat is always submitted, even if no value was set in it.
        groupsToSubmit.add(localName);
    }
	
}
