/*
 * Checks that a component's value, converted to a string, is one of the options of its component.
 * Validation works only on a ComponentContext.ComponentDataContext: it resets the context's
 * options and option tree, looks the value up with findOption, and fails with "no_valid_option"
 * when nothing matches. When built from XML, the validator keeps the current component name and
 * definition context and resolves the ComponentDefinition lazily in dependsOnComponents, which
 * reports the components the options depend on.
 */
package de.obvetec.forms.validator;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.ComponentDefinition;
import de.obvetec.forms.DataContext;
import de.obvetec.forms.DefinitionException;
import de.obvetec.forms.DefinitionFactory;
import de.obvetec.forms.type.Option;
import de.obvetec.i18n.I18n;
import de.obvetec.util.Strings;
import de.obvetec.util.naming.HierarchicName;

import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class IsOptionValidator extends ComponentValidator implements ComplexValidator {

    private final static I18n i18n = I18n.getInstance(IsOptionValidator.class);

    /**
     * Given by the constructor or resolved on the first dependsOnComponents call; null until then.
     */
    private ComponentDefinition componentDefinition = null;

    private HierarchicName currentComponentName = null;

    /**
     * Held only until the definition is resolved, then set to null.
     */
    private DefinitionContext currentDefinitionContext = null;

    public IsOptionValidator() {
    }

    public IsOptionValidator(ComponentDefinition componentDefinition) {
        this.componentDefinition = componentDefinition;
    }

    /**
     * @see de.obvetec.forms.validator.ComponentValidator#validate(de.obvetec.forms.DataContext)
     */
    protected void validate(DataContext dataContext) throws ValidatorException {
        if (dataContext instanceof ComponentContext.ComponentDataContext) {
            ComponentContext.ComponentDataContext componentContext = (ComponentContext.ComponentDataContext) dataContext;
            String valueStr = Strings.toString(dataContext.getValue());
            ComponentContext context = componentContext.getComponentContext();
            context.resetOptions();
            context.resetOptionTree();
            Option option = context.findOption(valueStr);
            if (option == null) {
                throw new ValidatorException(this, dataContext, i18n.message("no_valid_option",
                    valueStr));
            }
        } else {
            // Any other DataContext type, and a null one, is treated as a configuration error
            // rather than a validation failure, hence the unchecked exception.
            throw new UnsupportedOperationException("IsOptionValidator can only be used in a FormContext.");
        }
    }

    /**
     * @see de.obvetec.forms.validator.ComplexValidator#initFromXml(javax.xml.stream.XMLStreamReader,
     *      de.obvetec.forms.validator.DefinitionContext)
     */
    public void initFromXml(XMLStreamReader parser, DefinitionContext definition)
        throws XMLStreamException, DefinitionException {
        // do not resolve the component definition here; this is done lazily in dependsOnComponents()
        currentComponentName = definition.getCurrentComponentName();
        // we have to keep the definitionContext, otherwise we won't have any chance to resolve element definition
        this.currentDefinitionContext = definition;
        // Skips any content of the validator element, so the parser is left at its end tag for the
        // caller.
        DefinitionFactory.jumpToElementEnd(parser);
    }

    /**
     * @see de.obvetec.forms.validator.Validator#dependsOnComponents()
     */
    public List<HierarchicName> dependsOnComponents() {
        // Resolution runs at most once: clearing currentDefinitionContext keeps later calls on the
        // stored result, even when that result is null.
        if (componentDefinition == null && currentDefinitionContext != null) {
            componentDefinition = currentDefinitionContext.getComponentDefinition(currentComponentName);
            currentDefinitionContext = null;
        }
        if (componentDefinition != null) {
            return componentDefinition.optionsDependsOn();
        } else {
            return null;
        }
    }

}
