package de.obvetec.forms;

/**
 * a component to represent an empty component
 */
public class EmptyComponent extends TextComponent {

    /**
     * instances a new component
     * @param localName the local name
     */
    public EmptyComponent(String localName) {
        // Behaves as a TextComponent; only its class, and so its component type, differs.
        super(localName);
    }
}
