/*
 * Renders a single-choice option table in which each option is a radio button and the component
 * value is the chosen option's value string. Field rendering, action handling and parameter setup
 * are forwarded to an OptionTableRendererBase built with this object, which supplies the
 * radio-specific behaviour through the OptionTableSelectFieldRenderer methods. Selecting an option
 * replaces the value, deselecting clears it to null, and a submitted "selection" field overwrites
 * it directly.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.DefinitionException;
import de.obvetec.forms.render.FieldInfo;
import de.obvetec.forms.render.RendererException;
import de.obvetec.forms.type.Option;
import de.obvetec.forms.type.QualifiedSelectable;
import de.obvetec.forms.validator.ValidatorException;
import de.obvetec.util.Strings;
import de.obvetec.util.xml.XHTMLWriter;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;

public class SingleSelectOptionTableRenderer extends HtmlComponentRenderer<String>
        implements ReadonlyRenderer, OptionTableSelectFieldRenderer<String> {

    private final static String FIELD_SELECTION = "selection";
    
    /**
     * Created once in the constructor with this renderer and used by every forwarding method
     * below.
     */
    private final OptionTableRenderer.OptionTableRendererBase<String> rendererBase;
    
    public SingleSelectOptionTableRenderer() {
        super();
        rendererBase = new OptionTableRenderer.OptionTableRendererBase<String>(this);
    }

    @Override
    protected void renderFields(String componentRenderId, String outputValue, boolean readonly, Locale locale,
            ComponentContext context, XHTMLWriter out) throws XMLStreamException, RendererException {
        rendererBase.renderFields(componentRenderId, outputValue, readonly, locale, context, out);
    }
     
    @Override
    protected String getFirstFieldId(String componentId) {
        // Reports no first field id for this component.
        return null;
    }
    
    @Override
    protected String handleAction(String action, FieldInfo fieldInfo,
            String outputValue, HttpServletRequest request,
            HttpServletResponse response) throws IOException, XMLStreamException {
        return rendererBase.handleAction(action, fieldInfo, outputValue, request, response);
    }

    @Override
    protected RendererParameterConfiguration createParameterConfiguration() {
        // Each parameter goes to the inherited configuration first and then to rendererBase, so a
        // DefinitionException thrown by the inherited check stops it before rendererBase sees it.
        return new RendererParameterConfiguration() { 
            
            // inner class works as hook for setParameter call 
            
            @Override
            public void setParameter(String name, String value) throws DefinitionException {
                super.setParameter(name, value);
                rendererBase.setParameter(name, value);
            }

        };
    }
    
    @Override
    public String setSubmittedField(String componentOutputValue,
            ComponentContext context, String fieldName, String fieldValue,
            HttpServletRequest request) throws ValidatorException {
        // Only the "selection" field changes the value, and it replaces it outright; any other
        // field name returns the value unchanged.
        if (fieldName.equals(FIELD_SELECTION)) {
            componentOutputValue = fieldValue;
        }
        return componentOutputValue;
    }
    
    public boolean isOptionSelected(String outputValue, String optionValue) {
        return Strings.equals(outputValue, optionValue);
    }

    public String deselectOption(String outputValue, String optionValue) {
        // Returns null whatever option is named, since a single-choice value holds at most one
        // option.
        return null;
    }
    
    public String getSelectFieldType() {
        return "radio";
    }

    public HtmlComponentRenderer getComponentRenderer() {
        return this;
    }

    public String selectOption(String outputValue, String optionValue) {
        // The previous value is discarded, keeping at most one selected option.
        return optionValue;
    }
    
    
    public String renderSelectField(String componentId, String outputValue,
            ComponentContext context, boolean readonly,
            XHTMLWriter out, boolean renderSelectField, int i, Option option) throws XMLStreamException {
        String radioId = null;
        if (renderSelectField) {
            radioId = componentId + ":" + i;
            String optionValue = option.getValue();
            out.writeInputElement("radio", radioId, componentId, optionValue);
            if (optionValue.equals(outputValue)) {
                out.writeAttribute("checked", "checked");
            }
            out.writeDisabledAttribute(readonly || ! QualifiedSelectable.Helper.isSelectable(option));
            out.writeOnClickAttribute("ajaxSubmit(this)");
        }
        return radioId;
    }

    public void renderSelectionPopup(String componentId, Locale locale, XHTMLWriter out) throws XMLStreamException {
        // empty implementation, because we have no selection popup
    }

    /**
     * Exposes the inherited handleAction, bypassing the override above that forwards to
     * rendererBase.
     */
    public String superHandleAction(String action, FieldInfo fieldInfo,
            String outputValue, HttpServletRequest request,
            HttpServletResponse response) throws IOException,
            XMLStreamException {
        return super.handleAction(action,
                fieldInfo, outputValue, request, response);
    }

}
