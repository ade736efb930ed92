package de.obvetec.forms;

/**
 * EmptyComponent subclass that only passes its local name to the superclass.
 */
public class SubmitComponent extends EmptyComponent {
    public SubmitComponent(String localName) {
        super(localName);
    }

}
