/*
 * Form component whose value is a Group of child components; the value starts as an empty Group
 * bound to this component and null is rejected, so reset and cleanup delegate into the Group.
 */
package de.obvetec.forms;

import de.obvetec.forms.type.Group;

public class GroupComponent extends FormComponent<Group> {

    public GroupComponent(String name) {
        super(name);
        value = new Group(this);
    }

    @Override
    public void setValue(Group value) {
        if (value == null) {
            throw new IllegalArgumentException("null value is not allowed for GroupComponent. Set an emtpy Group object instead.");
        }
        super.setValue(value);
    }

    @Override
    public boolean isEmptyValue(Group value) {
        return value == null || value.isEmpty();
    }

    /**
     * Resets inside the Group instead of submitting the first value, so the value history is left
     * unchanged.
     */
    @Override
    public void resetValue() {
        value.resetAllValues();
    }

    /**
     * set the local name to the given index and reset the instance name
     *
     * @param index
     */
    public void setLocalName(int index) {
        this.localName = Integer.toString(index);
        getContext().resetInstanceName();
    }

    @Override
    public void cleanupAllAfterDelete() {
        cleanupAfterDelete();
        value.cleanupAllAfterDelete();
    }
}
