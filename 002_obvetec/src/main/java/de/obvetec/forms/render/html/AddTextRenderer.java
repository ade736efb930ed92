/*
 * Renders a text input whose entry is added to a list-valued component, either on an accept button
 * click or, with "accept-on-leave", on change. The script submits the input through ajaxSubmit and
 * then clears it. setSubmittedField appends a non-empty ":add" value, after checking it against
 * the defined options in "option-list" accept mode. When not readonly, TextSuggestor adds
 * suggestion markup for the input and renders the suggestion fragments.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.DefinitionException;
import de.obvetec.forms.UserException;
import de.obvetec.forms.render.ComponentRenderer;
import de.obvetec.forms.render.RendererException;
import de.obvetec.forms.render.SuggestorRenderer;
import de.obvetec.forms.type.Option;
import de.obvetec.forms.type.TextSuggestor;
import de.obvetec.forms.validator.ValidatorException;
import de.obvetec.i18n.I18n;
import de.obvetec.util.Strings;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.xml.stream.XMLStreamException;

public class AddTextRenderer extends HtmlComponentRenderer<List<String>> implements SuggestorRenderer {
    
    private final static I18n i18n = I18n.getInstance(AddTextRenderer.class);
    
    /**
     * renderer specific render parameters
     */
    public final static String PARAM_SUGGESTOR = "suggestor";
    public final static String PARAM_ACCEPT_MODE = "accept-mode";
    public final static String PARAM_ACCEPT_ON_LEAVE = "accept-on-leave";
    
    /** {@link AddTextRenderer#PARAM_ACCEPT_MODE} */
    public enum ACCEPT_MODE {
        /** only selection of presented options */
        OPTION_LIST ("option-list")
        ;
        /**
         * Text used in the renderer configuration; toString returns it.
         */
        private String configString;
        private ACCEPT_MODE(String configString) {
            this.configString = configString;
        }
        static ACCEPT_MODE findMode(String mode) {
            // "option-list" becomes OPTION_LIST by upper-casing and replacing '-' with '_'. An
            // unknown name makes valueOf throw IllegalArgumentException.
            return ACCEPT_MODE.valueOf(mode.toUpperCase(Locale.ROOT).replace('-', '_'));
        }
        public String toString() {
            return this.configString;
        }
    }
    
    /**
     * Null unless "accept-mode" was configured; then submitted text is not restricted.
     */
    private ACCEPT_MODE acceptMode;
    private Class<TextSuggestor> suggestorClass; 

    @Override
    protected RendererParameterConfiguration createParameterConfiguration() {
        return new RendererParameterConfiguration() {

            @Override
            public void setParameter(String name, String value) throws DefinitionException {
                if (PARAM_SUGGESTOR.equals(name)) {
                    // The suggestor class is resolved when the definition is read, through
                    // TextSuggestor.
                    setSuggestorClass(TextSuggestor.suggestorClassForName(value));
                } else if(PARAM_ACCEPT_MODE.equals(name)) {
                    setAcceptMode(ACCEPT_MODE.findMode(value));
                }
                // Each parameter is also stored by the base configuration under its own name.
                super.setParameter(name, value);
            }
        };
    }

    public void setSuggestorClass(Class<TextSuggestor> suggestorClass) {
        this.suggestorClass = suggestorClass;
    }
    public Class<TextSuggestor> getSuggestorClass() {
        return this.suggestorClass;
    }

    public void setAcceptMode(ACCEPT_MODE acceptMode) {
        this.acceptMode = acceptMode;
    }
    
    /**
     * {@inheritDoc}
     * 
     * @see de.obvetec.forms.render.ComponentRenderer#renderFields(java.lang.String, java.lang.Object, boolean, java.util.Locale, de.obvetec.forms.ComponentContext, de.obvetec.util.xml.XHTMLWriter)
     */
    @Override
    protected void renderFields(String componentRenderId, List<String> outputValue, boolean readonly, Locale locale, ComponentContext context, XHTMLWriter out) throws XMLStreamException, RendererException {
        
        // The input id is the render id plus ":add"; it is also used as the input name.
        String componentInputId = getFirstFieldId(componentRenderId);
        
        // input field, disabled if readonly
        out.writeInputElement("text", componentInputId, componentInputId, null);
        // When readonly, the input is disabled, but the accept button or change handler is still
        // written.
        out.writeDisabledAttribute(readonly);
        
        // send the value on change, or write an accept button
        if(getBooleanParameter(PARAM_ACCEPT_ON_LEAVE, context.getDataContext(), false)) {
            // "accept-on-leave" defaults to false, so an accept button is written unless it is
            // configured.
            writeSendValue("onchange", componentInputId, out);
        } else {
            out.writeButtonStart(null, null, null);
            out.writeClassAttribute("fe_add_text_accept");
            
            writeSendValue("onclick", componentInputId, out);
            out.writeTitleAttribute(i18n.message("accept").toString(locale));
            out.writeEndElement();
        }
        
        
        // write suggestion string
        if(!readonly) {
            // The suggestor markup is added only for editable inputs.
            TextSuggestor.writeSuggestorHtmlForComponent(this, componentInputId, context, out);
        }
        
    }

    private void writeSendValue(String onEvent, String componentInputId, XHTMLWriter out) throws XMLStreamException {
        // The script sends the input through ajaxSubmit and then empties it, so each entry is
        // added once and the field is ready for the next.
        out.writeAttribute(onEvent, "ajaxSubmit($('" + componentInputId  + "'));$('" + componentInputId  + "').value='';");
    }
    
    /**
     * {@inheritDoc}
     * 
     * @see de.obvetec.forms.render.html.HtmlComponentRenderer#getFirstFieldId(java.lang.String)
     */
    @Override
    protected String getFirstFieldId(String componentId) {
        return componentId + ADD_FIELD;
    }
    /**
     * {@inheritDoc}
     * 
     * @see de.obvetec.forms.render.html.HtmlComponentRenderer#getUpdateType()
     */
    @Override
    protected UpdateType getUpdateType() {
        // UpdateType.NONE is returned because the input holds no part of the value; entries are
        // only added through submissions.
        return UpdateType.NONE;
    }
    
    private final static String ADD_FIELD_NAME = "add";
    /**
     * Suffix shared by getFirstFieldId and the submitted field name "add".
     */
    public final static String ADD_FIELD = ":" + ADD_FIELD_NAME;
    
    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> setSubmittedField(List<String> componentOutputValue, ComponentContext context, String fieldName, String fieldValue, HttpServletRequest request) throws ValidatorException {
        // Empty or other fields leave the value unchanged, which may be null.
        if (ADD_FIELD_NAME.equals(fieldName) && !Strings.isEmpty(fieldValue)) {
            // In option-list mode, text that equals no option value is rejected with a localized
            // UserException, and the list is left as it was.
            if(acceptMode == ACCEPT_MODE.OPTION_LIST && !isValidListOption(fieldValue, context)) {
                throw new UserException(i18n.message("invalid_option", fieldValue));
            }
            
            if(componentOutputValue == null) {
                componentOutputValue = new ArrayList<String>();
            }
            // The list is created on the first addition. Adding the value is left to
            // HtmlListComponentRenderer.addValue.
            HtmlListComponentRenderer.addValue(componentOutputValue, context, fieldValue);
            
        }
        return componentOutputValue;
    }
    
    private boolean isValidListOption(String fieldValue, ComponentContext context) {
        // Compares against option values, not labels, and is case-sensitive.
        Iterable<Option> options = context.getOptions();
        for(Option validOption : options) {
            if(fieldValue.equals(validOption.getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     * 
     * @see de.obvetec.forms.render.html.HtmlComponentRenderer#renderHtmlFragment(java.lang.Object, de.obvetec.forms.ComponentContext, java.lang.String, java.lang.String, java.util.Locale, de.obvetec.util.xml.XHTMLWriter)
     */
    @Override
    protected void renderHtmlFragment(List<String> value, ComponentContext cContext, String rendererId, String fragmentName, Locale locale, XHTMLWriter out)
            throws XMLStreamException {
        // Every fragment request is passed to TextSuggestor with the fragment name; the component
        // value is not used.
        TextSuggestor.writeSuggestionAsHtml(this, cContext, fragmentName, locale, out);
    }
    
}
