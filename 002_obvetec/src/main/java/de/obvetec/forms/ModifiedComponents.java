/*
 * Collects the components touched in a request plus two lists of components to leave out, one
 * excluded from validation and one from change handling. removeIgnoredComponents applies both
 * lists to the collected components; AffectedData gathers readonly and hidden components from
 * component contexts so that the change-ignore list can be subtracted from them.
 */
package de.obvetec.forms;

import de.obvetec.util.UniqueArrayList;

import java.util.Collection;
import java.util.List;

/**
 * list of components that should be validated / processed on server side.
 */
public class ModifiedComponents {

    private final List<FormComponent> manipulatedComponents = new UniqueArrayList<>();

    /**
     * Both ignore lists are created on first use, sized to the first batch; null means nothing is
     * ignored.
     */
    private List<FormComponent> ignoreForValidation = null;

    private List<FormComponent> ignoreForChanges = null;


    public void add(FormComponent component) {
        manipulatedComponents.add(component);
    }


    public void addAll(Collection<FormComponent> components) {
        manipulatedComponents.addAll(components);
    }

    public Collection<FormComponent> getModifiedComponents() {
        // Returns the internal list, not a copy, so removeIgnoredComponents changes what callers
        // already hold.
        return manipulatedComponents;
    }


    public void addToIgnoreForValidation(Collection<FormComponent> ignoreComponents) {
        if (ignoreForValidation == null) {
            ignoreForValidation = new UniqueArrayList<>(ignoreComponents.size());
        }
        ignoreForValidation.addAll(ignoreComponents);
    }


    public void addToIgnoreForChanges(Collection<FormComponent> ignoreComponents) {
        if (ignoreForChanges == null) {
            ignoreForChanges = new UniqueArrayList<>(ignoreComponents.size());
        }
        ignoreForChanges.addAll(ignoreComponents);
    }

    public void removeFromIgnoreForValidation(Collection<FormComponent> dontIgnoreComponents) {
        if (ignoreForValidation != null) {
            ignoreForValidation.removeAll(dontIgnoreComponents);
        }
    }


    public void removeIgnoreForChanges(Collection<FormComponent> components) {
        if (ignoreForChanges != null) {
            // Mutates the argument: every change-ignored component is removed from the given
            // collection, while the ignore list itself stays unchanged.
            components.removeAll(ignoreForChanges);
        }
    }


    /**
     * Strips change-ignored components from both affected collections, skipping any that
     * AffectedData never created.
     */
    public void removeIgnoreForChanges(AffectedData affectedData) {
        if (ignoreForChanges != null) {
            if (affectedData.getAffectedReadonly() != null) {
                removeIgnoreForChanges(affectedData.getAffectedReadonly());
            }
            if (affectedData.getAffectedHidden() != null) {
                removeIgnoreForChanges(affectedData.getAffectedHidden());
            }
        }
    }


    /**
     * removes ignored components from list
     */
    public void removeIgnoredComponents() {
        if (ignoreForValidation != null) {
            // Filtering happens only when this is called, so components added to an ignore list
            // afterwards are not removed.
            manipulatedComponents.removeAll(ignoreForValidation);
        }
        if (ignoreForChanges != null) {
            manipulatedComponents.removeAll(ignoreForChanges);
        }
    }

    /**
     * Merges another instance's ignore lists into this one; its modified components are not
     * copied.
     */
    public void addIgnoreComponent(ModifiedComponents modifiedComponents) {
        if (modifiedComponents.ignoreForChanges != null) {
            addToIgnoreForChanges(modifiedComponents.ignoreForChanges);
        }
        if (modifiedComponents.ignoreForValidation != null) {
            addToIgnoreForValidation(modifiedComponents.ignoreForValidation);
        }
    }

    public static class AffectedData {

        private Collection<FormComponent> affectedReadonly = null;
        private Collection<FormComponent> affectedHidden = null;

        public AffectedData() {
        }


        /**
         * Each context call receives the collection gathered so far, possibly null, and its return
         * value replaces it, so calls for several contexts chain into one collection.
         */
        public void addAffectedDataFromComponent(ComponentContext context) {
            affectedReadonly = context.addAffectedReadonlyComponents(affectedReadonly);
            affectedHidden = context.addAffectedHiddenComponents(affectedHidden);
        }

        public Collection<FormComponent> getAffectedReadonly() {
            return affectedReadonly;
        }

        public Collection<FormComponent> getAffectedHidden() {
            return affectedHidden;
        }
    }

    @Override
    public String toString() {
        return super.toString() + " " + manipulatedComponents + " / " + ignoreForValidation + " / " + ignoreForChanges;
    }
}
