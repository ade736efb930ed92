package de.obvetec.forms;

/**
 * TextComponent subclass adding only a constructor, so it inherits that class's emptiness rule.
 */
public class SelectComponent extends TextComponent {

    public SelectComponent(String localName) {
        super(localName);
    }
}
