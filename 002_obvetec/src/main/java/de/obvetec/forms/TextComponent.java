/*
 * String component where both null and "" count as empty, while whitespace does not.
 */
package de.obvetec.forms;

public class TextComponent extends FormComponent<String> {
    public TextComponent(String name) {super(name);}

    @Override
    public boolean isEmptyValue(String value) {
        return value == null || value.length() == 0;
    }
}
