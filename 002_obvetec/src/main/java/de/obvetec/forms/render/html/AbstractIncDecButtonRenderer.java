package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.DataContext;
import de.obvetec.forms.DefinitionException;
import de.obvetec.forms.render.ComponentRenderer;
import de.obvetec.forms.render.RendererException;
import de.obvetec.forms.validator.ValidatorException;
import de.obvetec.util.Strings;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.xml.stream.XMLStreamException;

public abstract
class AbstractIncDecButtonRenderer<O, I>
      extends HtmlComponentRenderer<O>
{
    // *************************************************************************
    // constants
    // *************************************************************************
    private static final String BUTTON_INC_VALUE_FIELD = "inc";
    private static final String BUTTON_DEC_VALUE_FIELD = "dec";
    /** Default css class for the increment button */
    public static final String BUTTON_STYLE_CLASS_INC  = "fe_add_button_inc";
    /** Default css class for the decrement button */
    public static final String BUTTON_STYLE_CLASS_DEC  = "fe_add_button_dec";
    
    /** The value to add when clicking on the button. */
    public static final String PARAM_BUTTON_VALUE   = "button-value";
    /** The label of the button. If the label is not set the button is rendered
     *  as icon. */
    public static final String PARAM_BUTTON_LABEL   = "button-label";
    /** The label for the icon button. Without this parameter the 'button-value'
     *  is used as label. */
    public static final String PARAM_ICON_LABEL     = "icon-label";
    /** The label of a button to subtract the value from the input. */
    public static final String PARAM_INVERT_BUTTON_LABEL = "invert-button-label";
    /** The label for the invert icon button. Without this parameter the
     *  inverted button value is used as label. */
    public static final String PARAM_INVERT_ICON_LABEL   = "invert-icon-label";
    
    /** The hint shown when hovering over the button. */
    public static final String PARAM_BUTTON_TITLE       = "button-title";
    /** The hint shown when hovering over the invert button. */
    public static final String PARAM_INVERT_BUTTON_TITLE = "invert-button-title";
    
    /** The image for the add button */
    public static final String PARAM_BUTTON_ICON        = "icon";
    /** The image for the invert button */
    public static final String PARAM_INVERT_BUTTON_ICON = "invert-icon";
    
    // *************************************************************************
    // instance variables
    // *************************************************************************
    private String buttonValueStr;
    /**
     * Set only through the button-value parameter; null until that parameter is given.
     */
    protected I buttonValue;
    /**
     * Computed once from buttonValue on first use. It is not recomputed if button-value is set
     * again later.
     */
    private I invertedButtonValue;
    
    // *************************************************************************
    // parameter configuration
    // *************************************************************************
    class IncDecButtonRendererParameterConfiguration
        extends ComponentRenderer.RendererParameterConfiguration
    {
        IncDecButtonRendererParameterConfiguration()
        {
            super();
        }
        
        @Override
        public void setParameter(String name, String value)
            throws DefinitionException
        {
            if(PARAM_BUTTON_VALUE.equals(name))
            {
                try
                {
                    // Parsed before anything is assigned, so on a parse error neither buttonValue
                    // nor buttonValueStr changes.
                    buttonValue = parseButtonValue(value);
                }
                catch(Exception e)
                {
                    throw new DefinitionException("Error while parsing duration \"" + value + "\"", e);
                }
                // The raw text is kept so the increment button shows and posts the value as
                // configured.
                buttonValueStr = value;
            }
            // Every parameter, including button-value, is also passed to the generic
            // configuration.
            super.setParameter(name, value);
        }
    }
    
    @Override
    protected IncDecButtonRendererParameterConfiguration
        createParameterConfiguration()
    {
        return new IncDecButtonRendererParameterConfiguration();
    }
    
    protected abstract I parseButtonValue(String str) throws Exception;
    
    // *************************************************************************
    // render methods
    // *************************************************************************

    @Override
    protected void renderFields( String componentRenderId, O outputValue,
        boolean readonly, Locale locale, ComponentContext context, XHTMLWriter out)
    throws XMLStreamException, RendererException
    {
        // In readonly state no buttons and no hidden fields are written, only the value.
        if(readonly)
        {
            /* The modification button is not rendered in readonly state. In
             * this state only the output value is written.
             */
            out.writeCharacters(Strings.toString(outputValue));
        }
        else
        {
            DataContext dataContext = context.getDataContext();

            String buttonLabel = getStringParameter(
                PARAM_BUTTON_LABEL, dataContext);

            // Without button-label both buttons are rendered in icon mode.
            boolean isIcon = (buttonLabel == null);
            
            String invertButtonLabel = getStringParameter(
                PARAM_INVERT_BUTTON_LABEL, dataContext);
            if(invertButtonLabel == null)
                invertButtonLabel = getStringParameter(PARAM_INVERT_ICON_LABEL, dataContext);
        
            String invertTitle = getStringParameter( 
                PARAM_INVERT_BUTTON_TITLE, dataContext);
            
            // The decrement button is written only if it has a label (button or icon) or a title.
            // When written, it comes before the increment button.
            if((invertButtonLabel != null) || (invertTitle != null))
            {
                // The ids end in ":dec" and ":inc", e.g. "c1:dec". These suffixes are the field
                // names that setSubmittedField checks.
                String invertFieldId = componentRenderId + ":" + BUTTON_DEC_VALUE_FIELD;
                writeButton(invertFieldId, getInvertedButtonValue().toString(),
                   isIcon, getStringParameter(PARAM_INVERT_BUTTON_ICON, dataContext),
                   invertButtonLabel, invertTitle, getDecImageClass(), dataContext, out);
            }
            
            String fieldId = componentRenderId + ":" + BUTTON_INC_VALUE_FIELD;
            writeButton(fieldId, buttonValueStr,
                isIcon, getStringParameter(PARAM_BUTTON_ICON, dataContext),
                (isIcon ? getStringParameter(PARAM_ICON_LABEL, dataContext) : buttonLabel),
                getStringParameter(PARAM_BUTTON_TITLE, dataContext), getIncImageClass(), dataContext, out);
        }
    }
    
    protected void writeButton(String hiddenFieldId, String valueStr,
        boolean isIcon, String iconImage, String label, String buttonTitle,
        String styleClass, DataContext dataContext, XHTMLWriter out)
        throws XMLStreamException
    {
        // The hidden field starts empty and only receives the step value from the click script.
        out.writeHiddenElement(hiddenFieldId, null);
        
        writeOnChange(out, null);
        
        // Without a label the value text is shown, e.g. "5" for button-value 5.
        if(label == null)
            label = valueStr;
        
        if(isIcon)
        {
            if(iconImage != null)
            {
                String contextPath;
                // An icon path starting with '/' is prefixed with the runtime context path. A
                // relative path is used as given.
                if((iconImage.length() > 0) && (iconImage.charAt(0) == '/'))
                    contextPath = (String)dataContext.getRuntimeParameter(
                        "fe:html.context.path");
                else
                    contextPath = "";
                
                out.writeImg(contextPath + iconImage, label);
            }
            else
                out.writeDivStart(null, new String[0]);
        }
        else
            out.writeButtonStart(null, null, null);
        // The class, click handler and title attach to whichever element was started above: image,
        // dummy div or button.
        out.writeClassAttribute(new String[] { styleClass });
        
        // The value is written as a quoted script string literal.
        writeChangeValueOnClick(hiddenFieldId, "'" + valueStr + "'", out);
        
        if(buttonTitle != null)
            out.writeAttribute("title", buttonTitle);
        
        // Only the button and the dummy div are ended here; the image branch gets no end call.
        if(!isIcon) // it is a button
        {
            out.writeCharacters(label);
            out.writeEndElement(); // button
        }
        else if(iconImage == null) // it is a dummy
            out.writeEndElement(); // div
    }
    
    /**
     * Sets the field to the renderer. The parameter <code>fieldName</code>
     * contains the event type ("inc" or "dec") and this method adds the parsed
     * value of the fix-parameter {@link #PARAM_BUTTON_VALUE} to the
     * component output value on "inc" and subtracts it on "dec".
     * 
     * @see #parseButtonValue(String)
     */
    @Override
    public O setSubmittedField( O componentOutputValue, ComponentContext context,
        String fieldName, String fieldValue, HttpServletRequest request)
    throws ValidatorException
    {
        // An empty field means that button was not clicked, so the value stays unchanged.
        if(Strings.isEmpty(fieldValue))
            return componentOutputValue;
        
        if(Strings.equalsAnyOf(fieldName, new String[] {
            BUTTON_INC_VALUE_FIELD, BUTTON_DEC_VALUE_FIELD }))
        {
            I incValue;
            // "dec" adds the inverted step and "inc" adds buttonValue. Other field names leave the
            // value unchanged.
            if(BUTTON_DEC_VALUE_FIELD.equals(fieldName))
                incValue = getInvertedButtonValue();
            else
                incValue = buttonValue;
            return addValue(componentOutputValue, incValue);
        }
        
        return componentOutputValue;
    }
    
    protected String getIncImageClass()
    {
        return BUTTON_STYLE_CLASS_INC;
    }
    
    protected String getDecImageClass()
    {
        return BUTTON_STYLE_CLASS_DEC;
    }
    
    protected I getInvertedButtonValue()
    {
        // A null result from invertValue is not cached, so inversion is tried again on the next
        // call.
        if(invertedButtonValue == null)
            invertedButtonValue = invertValue(buttonValue);
        
        return invertedButtonValue;
    }
    
    protected abstract I invertValue(I value);
    
    /** Callback to adds an incValue (can be positiv or negativ) to the output
     *  value.
     *  @param outputValue current output value
     *  @param incValue value to modify the output value
     *  @return new output value with <code>incValue</code> modified
     */
    protected abstract O addValue(O outputValue, I incValue);
    
    @Override
    protected UpdateType getUpdateType()
    {
        return UpdateType.NONE;
    }
}
