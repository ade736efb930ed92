package de.obvetec.forms.connector;

import de.obvetec.util.naming.HierarchicName;

/**
 * This interface defines the methods needed to store the data of a form in a
 * data connector.
 */
public interface SubmissionConnector extends ConnectorBase {

    /**
     * Call this method before setting values to do some cleanup.
     * <p/>
     * The call of this method is optional.
     * If no other method was called after the last <code>submitValues</code>
     * call, this method must not be called again.
     */
    void startSubmission();


    /**
     * sets the value for the field defined by the given name.
     * If the name contains hierarchic or repeatable groups, the singel name
     * elements will be resolved; if necessary the corresponding groups will be
     * created.
     * The name can only be fully resolved, if the methods to set repeat count
     * where called before where appropriate.
     *
     * @param cName a leaf field name (a field without sub fields)
     * @param value the value to set for the field
     */
    void setValue(HierarchicName cName, Object value);


    /**
     * sets the repeat count for a specified repeatable group.
     * If the repeat is created in this connector, it provides the group
     * sub-connectors to all contained sub-groups and fields in the estimated quantity.
     * The repeat count is not guaranteed to be the maximum used index for a 
     * repeat group. It is used to trim repeats before writing them.
     *
     * @param rName the repeat name
     * @param rowCount the number of repeats
     */
    void setRepeatCount(HierarchicName rName, int rowCount);


    /**
     * Writes the values collected since startSubmission. The result is what a parent stores for
     * this group; submitBottomUp collects it per repeat row.
     */
    Object submitValues();

}
