/*
 * Collects component names under two trigger element names and later registers them as action
 * triggers on a component definition. Value-change entries map to VALUE_CHANGED and options-change
 * entries to OPTIONS_CHANGED. setTriggerComponent calls must come before
 * setTriggeredComponentActions, because names added afterwards are not applied to definitions
 * already processed.
 */
package de.obvetec.forms;

import de.obvetec.util.naming.HierarchicName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TriggerDefinition {
    private static final String TRIGGER_ON_VALUE_CHANGE   = "trigger-on-value-change";
    private static final String TRIGGER_ON_OPTIONS_CHANGE = "trigger-on-options-change";

    /**
     * This public list of accepted element names lets callers recognise trigger elements before
     * calling setTriggerComponent. Arrays.asList yields a fixed-size list.
     */
    public static final List<String> TRIGGER_ELEMENT_LIST = Arrays.asList(new String[] {
        TRIGGER_ON_VALUE_CHANGE,
        TRIGGER_ON_OPTIONS_CHANGE
    });

    private List<HierarchicName> onValueChange   = new ArrayList<HierarchicName>(2);
    private List<HierarchicName> onOptionsChange = new ArrayList<HierarchicName>(2);

    public void setTriggerComponent(HierarchicName componentName, String triggerElement) {
        if (TRIGGER_ON_VALUE_CHANGE.equals(triggerElement)) {
            onValueChange.add(componentName);
        }
        else if (TRIGGER_ON_OPTIONS_CHANGE.equals(triggerElement)) {
            onOptionsChange.add(componentName);
        }
        else throw new IllegalArgumentException("unknown trigger element "+triggerElement);
    }

    public void setTriggeredComponentActions(ComponentDefinition componentDefinition, FormDefinition.DependenceType type) {
        for (HierarchicName componentName : onValueChange) {
            componentDefinition.addActionTrigger(type, componentName, FormDefinition.EventType.VALUE_CHANGED);
        }
        for (HierarchicName componentName : onOptionsChange) {
            componentDefinition.addActionTrigger(type, componentName, FormDefinition.EventType.OPTIONS_CHANGED);
        }
    }
}
