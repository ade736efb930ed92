/*
 * Tracks nesting while a form definition is parsed, using two stacks that both start at ROOT.
 * fullStack interleaves structure names and layout definitions in nesting order, while
 * structureStack holds only the names. currentLayout mirrors the top of fullStack whenever that
 * top is a layout. Push and pop calls must pair up in nesting order, and popping the wrong kind
 * throws IllegalStateException.
 */
package de.obvetec.forms;

import de.obvetec.util.naming.HierarchicName;

import java.util.Stack;

public class ParseContext {
    private final FormDefinition formDefinition;

    private LayoutDefinition currentLayout;

    private Stack<HierarchicName> structureStack = new Stack<HierarchicName>();
    private Stack<Object>         fullStack      = new Stack<Object>();

    public ParseContext(FormDefinition definition) {
        structureStack.push(HierarchicName.ROOT);
        fullStack.push(HierarchicName.ROOT);
        this.formDefinition = definition;
    }

    public LayoutDefinition pushNewLayoutContainder(String name, LayoutDefinition.LayoutType layoutType) {
        // The parent is the layout on top of fullStack, or null when a structure name is on top,
        // so a layout opened directly inside a structure starts a new layout tree.
        currentLayout = new LayoutDefinition(name, formDefinition, layoutType, getCurrentElementIfLayout());
        fullStack.push(currentLayout);
        return currentLayout;
    }

    public LayoutDefinition popLayoutDefinition() {
        LayoutDefinition oldDefinition = currentLayout;
        Object last = fullStack.pop();
        if (! (last instanceof LayoutDefinition)) throw new IllegalStateException("invalid element on stack - layout element expected");
        // This restores the enclosing layout, which is the same object that is now on top of
        // fullStack when layouts were nested.
        currentLayout = currentLayout.getParentLayoutDefinition();
        return oldDefinition;
    }

    public void pushStructureContainder(HierarchicName componentName) {
        fullStack.push(componentName);
        structureStack.push(componentName);
        // Entering a structure container suspends layout tracking until popStructureContainer
        // restores it.
        currentLayout = null;
    }

    public HierarchicName popStructureContainer() {
        Object last = fullStack.pop();
        if (! (last instanceof HierarchicName)) throw new IllegalStateException("invalid element on stack - structure element expected");
        // This resumes the layout that enclosed the structure, or null if a structure name is
        // beneath it.
        currentLayout = getCurrentElementIfLayout();
        return structureStack.pop();
    }

    public LayoutDefinition getCurrentElementIfLayout() {
        Object current = fullStack.peek();
        if (current instanceof LayoutDefinition) return (LayoutDefinition) current;
        else return null;
    }
}
