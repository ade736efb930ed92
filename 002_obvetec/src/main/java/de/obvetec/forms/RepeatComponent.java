package de.obvetec.forms;

import de.obvetec.forms.render.html.AbstractRepeatRenderer;
import de.obvetec.forms.type.Group;
import de.obvetec.forms.type.Repeat;
import de.obvetec.util.UniqueArrayList;

import java.util.Collection;
import java.util.List;

public class RepeatComponent extends FormComponent<Repeat> {
    /**
     * holds changed rows and related affected data of a Repeat
     * after an modification, such as adding a row.
     */
    public class Changes {
        /**
         * After createNewRow the new row comes first, then the rows from the insert position
         * onward.
         */
        List<GroupComponent>           changedRows;
        ModifiedComponents.AffectedData   affectedData;
        Collection<GroupComponent>     newRows     = null;
        Collection<GroupComponent>     removedRows = null;

        public Collection<GroupComponent> getChangedRows() {return changedRows;}
        public ModifiedComponents.AffectedData getAffectedData() {return affectedData;}
        /**
         * Returns the first added row, or null if none was added.
         */
        public GroupComponent getNewRow() {return newRows != null ? newRows.iterator().next() : null;}

        public void addNewRow(GroupComponent groupComponent) {
            if (newRows == null) newRows = new UniqueArrayList(2);
            newRows.add(groupComponent);
        }
    }

    public RepeatComponent(String localName) {
        super(localName);
        // Starts with an empty Repeat so the value is never null; setValue keeps that rule.
        value = new Repeat(this);
    }

    /**
     * set value of RepeatComponent. A value must be initiated with an empty
     * Repeat object since null values are not allowed for RepeatComponent.
     */
    @Override
    public void setValue(Repeat value) {
        if (value == null) throw new IllegalArgumentException(
                "null value is not allowed for RepeatComponent. Set an emtpy Repeat object instead.");
        else super.setValue(value);
    }

    @Override
    public boolean isEmptyValue(Repeat value) {
        return value == null || value.isEmpty();
    }

    @Override
    public void resetValue() {
        // Rows are reset first; the values of the remaining rows, keyed 0 to rowCount-1, are
        // cleared afterwards.
        Repeat repeat = value;
        repeat.resetRows();
        final int rowCount = repeat.getRowCount();
        for (int i = 0; i < rowCount; i++) {
            Group group = repeat.getComponent(Integer.valueOf(i)).getValue();
            group.resetAllValues();
        }
    }

    @Override
    public void cleanupAllAfterDelete() {
        // This component is cleaned up before the rows inside its Repeat.
        cleanupAfterDelete();
        value.cleanupAllAfterDelete();
    }

    /**
     * insert a new row at the specified position. Set the new row
     * to defaultValue and, if necessary, shift other rows.
     *
     * @return Changes caused by the newly created row
     */
    public RepeatComponent.Changes createNewRow(int row) {
        final Repeat repeat = this.getValue();

        Changes changes = new Changes();
        // Captured before the insert, so these are the rows at positions row to getRowCount(),
        // which the insert shifts. Affected data reflects their positions before the shift.
        changes.changedRows = repeat.getRows(row, repeat.getRowCount());
        changes.affectedData   = AbstractRepeatRenderer.addAffectedComponents(getContext(), changes.changedRows);

        final GroupComponent newGroup     = repeat.createNewRow(row);
        Group                newRowGroup  = newGroup.getValue();
        // Assumes the context's definition is a RepeatDefinition; anything else throws
        // ClassCastException.
        RepeatDefinition     repeatDefinition = (RepeatDefinition) getContext().getComponentDefinition();

        // Components must exist before default values can be loaded into them.
        newRowGroup.createComponents(repeatDefinition);
        newRowGroup.loadDefaultValues(repeatDefinition);

        changes.changedRows.add(0, newGroup);
        changes.addNewRow(newGroup);

        return changes;
    }
}
