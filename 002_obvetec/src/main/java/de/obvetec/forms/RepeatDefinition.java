/*
 * Group definition carrying row limits for a repeat, read from the XML attributes min, max and
 * add.
 */
package de.obvetec.forms;

import de.obvetec.util.naming.HierarchicName;

import javax.xml.stream.XMLStreamReader;

public class RepeatDefinition extends GroupDefinition {
    private int minRows = 0;
    /**
     * A value of -1 means no upper limit, because reachedMaxRowCount tests maxRows >= 0 first.
     */
    private int maxRows = -1;
    private int additionalRows = 0;

    RepeatDefinition(HierarchicName componentName, String componentType, FormDefinition formDefinition)
            throws DefinitionException {
        super(componentName, componentType, formDefinition);
    }

    /**
     * configure repeat attributes min, max, and add from xml-attribute values.
     */
    @Override
    protected void parseComponentAttributes(XMLStreamReader parser) throws DefinitionException {
        super.parseComponentAttributes(parser);

        String min = parser.getAttributeValue(null, "min");
        String max = parser.getAttributeValue(null, "max");
        String add = parser.getAttributeValue(null, "add");

        try
        {
            if (min != null) minRows = Integer.parseInt(min);
            if (max != null) maxRows = Integer.parseInt(max);
            // Going through the setter clamps a negative add value to 0.
            if (add != null) setAdditionalRows(Integer.parseInt(add));
        }
        catch (NumberFormatException nfe) {throw new DefinitionException("invalid rows attribut in repeat definition", nfe);}

        // The check applies only when maxRows is positive; for example, min=3 with max=2 is
        // rejected.
        if (maxRows > 0 && maxRows < minRows) throw new DefinitionException("maxRows < minRows is not allowed in repeat definition");
    }

    public int getMinRowCount() {
        return minRows;
    }

    public int getMaxRowCount() {
        return maxRows;
    }

    public boolean reachedMinRowCount(int rowCount) {
        // The result is true once the count is at or below the minimum; for example, min 2 with
        // count 2 gives true.
        return rowCount <= minRows;
    }

    public boolean reachedMaxRowCount(int rowCount) {
        // For example, max 5 with count 5 gives true. With max -1 the result is always false, and
        // with max 0 it is true for any non-negative count.
        return maxRows >= 0 && rowCount >= maxRows;
    }

    public int getAdditionalRowCount() {
        return additionalRows;
    }

    public void setMinRowCount(int minRows) {
        this.minRows = minRows;
    }

    public void setMaxRowCount(int maxRows) {
        this.maxRows = maxRows;
    }

    public void setAdditionalRows(int additionalRows) {
        this.additionalRows = Math.max(additionalRows, 0);
    }
}
