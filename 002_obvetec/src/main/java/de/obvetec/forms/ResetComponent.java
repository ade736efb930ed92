/*
 * EmptyComponent subclass that only passes its local name to the superclass.
 */
package de.obvetec.forms;

public class ResetComponent extends EmptyComponent {

    public ResetComponent(String localName) {
        super(localName);
    }

}
