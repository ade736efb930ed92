/*
 * Base type of all calculators: subclasses compute a value for a data context and are configured
 * through named string attributes plus an optional name and priority.
 */
package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.DefinitionException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class Calculator<R> {

    /**
     * Attribute values keyed by name; setting a name again replaces its value.
     */
    private Map<String, String> attributes = new HashMap<String, String>(1);
    private String name = null;
    /**
     * Stays null until setPriority is called.
     */
    private Integer priority = null;

    public abstract R getValue(DataContext dataContext);

    public void setAttribute(String name, String value) throws DefinitionException {
        attributes.put(name, value);
    }

    /**
     * Validation hook for subclasses; the base version accepts any definition.
     */
    public void checkCalculatorDefinition() throws DefinitionException {
        
    }

    protected final String getAttribute(String name) {
        return attributes.get(name);
    }

    protected final Collection<String> getAttributeNames() {
        // Returns a copy, so callers may modify it without touching the attributes.
        return new ArrayList<String>(attributes.keySet());
    }

    public final void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public Integer getPriority() {
        return priority;
    }
}
