/*
 * Form component whose value is a list of child components that starts empty. addToList flattens
 * nested lists recursively into a result list and skips nulls and components already present (by
 * equals). For example, [a, [b, a]] contributes a and b once each.
 */
package de.obvetec.forms;

import java.util.ArrayList;
import java.util.List;

public class ComponentList extends FormComponent<List<FormComponent>> {

    public ComponentList(String localName) {
        super(localName);
        value = new ArrayList<FormComponent>();
    }

    public void addComponent(FormComponent component) {
        ((List<FormComponent>)value).add(component);
    }

    private void addAllTo(List<FormComponent> list) {
        List<FormComponent> _list = (List<FormComponent>)value;
        for (FormComponent component : _list) {
            addToList(list, component);
        }
    }

    public static void addToList(List<FormComponent> result, FormComponent component) {
        if (component instanceof ComponentList) {
            ((ComponentList)component).addAllTo(result);
        }
        else if (component != null) {
            if (!result.contains(component))
                result.add(component);
        }
    }

    @Override
    public List<FormComponent> getValue() {
        return (List<FormComponent>)value;
    }
}
