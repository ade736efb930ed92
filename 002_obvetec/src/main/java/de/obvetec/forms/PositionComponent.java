/*
 * Form component whose value type is GlobalPosition; it adds nothing else.
 */
package de.obvetec.forms;

import de.obvetec.geo.GlobalPosition;

public class PositionComponent extends FormComponent<GlobalPosition> {
    public PositionComponent(String localName) {
        super(localName);
    }

}
