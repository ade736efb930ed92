/*
 * Supplies autocomplete suggestions for a text component and writes the HTML and script that show
 * them. A subclass is found by class name, then built by reflection with the component context.
 * During page rendering, writeSuggestorHtmlForComponent stores that instance as the renderer's
 * render state and emits an empty target div plus an autocompleter script that calls back to an
 * action URL. On that callback, writeSuggestionAsHtml reads the stored instance back from the
 * render state and writes the filtered options as a ul list. So the page-render step must run for
 * the same renderer and context before the callback step.
 */
package de.obvetec.forms.type;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.DefinitionException;
import de.obvetec.forms.render.ComponentRenderer;
import de.obvetec.forms.render.RendererException;
import de.obvetec.forms.render.SuggestorRenderer;
import de.obvetec.j2ee.filter.ActionFilter;
import de.obvetec.util.ReflectionHelper;
import de.obvetec.util.Strings;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.List;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

public abstract class TextSuggestor
{
    private static final Logger logger = Logger.getLogger(TextSuggestor.class);
    
    private final ComponentContext componentContext;
    /**
     * Upper bound on the number of suggestions, read by subclasses through getMaxSuggestions;
     * TreePathSuggestor stops as soon as its result list reaches exactly this count.
     */
    private int maxSuggestions = 20;
    /**
     * Controls whether writeSuggestionsAsHtml prints the raw option value (with the label in
     * brackets) or only the label when the two differ.
     */
    private boolean displayOptionValues = true;
    
    public TextSuggestor(ComponentContext componentContext)
    {
        this.componentContext = componentContext;
    }
    
    protected final ComponentContext getComponentContext()
    {
        return componentContext;
    }
    
    public final void setMaxSuggestions(int max)
    {
        this.maxSuggestions = max;
    }
    
    protected final int getMaxSuggestions()
    {
        return maxSuggestions;
    }
    
    public final void setDisplayOptionValue(boolean displayOptionValue)
    {
        this.displayOptionValues = displayOptionValue;
    }
    
    protected final boolean isDisplayOptionValues()
    {
        return displayOptionValues;
    }
        
    /**
     * Returns the candidate options for the text typed so far; writeSuggestionsAsHtml then drops
     * those that QualifiedSelectable.Helper reports as not selectable.
     */
    public abstract List<Option> getSuggestions(String currentText);
    
    public static Class<TextSuggestor> suggestorClassForName(String className) throws DefinitionException
    {
        try
        {
            Class<?> suggestorClass = Class.forName(className);
            // Accepts the class itself and any subclass; anything else, including an unrelated
            // class that exists, becomes a DefinitionException rather than failing later at
            // instantiation.
            if (TextSuggestor.class.isAssignableFrom(suggestorClass))
            {
                // The cast is unchecked, but the isAssignableFrom test above guarantees the class
                // is TextSuggestor or one of its subclasses.
                return (Class<TextSuggestor>)suggestorClass;
            }
            else
            {
                throw new DefinitionException(className+" does not implement abstract class "+TextSuggestor.class.getName());
            }
        }
        catch (ClassNotFoundException e)
        {
            throw new DefinitionException("Suggestor class "+className+" does not exists.", e);
        }
    }
    
    public static TextSuggestor loadSuggestor(Class<TextSuggestor> suggestorClass, ComponentContext cContext) throws DefinitionException
    {
        // A missing class means the component has no suggestor, so no instance is made and callers
        // get null.
        if (suggestorClass == null)
        {
            return null;
        }
        try
        {
            // Any exception from ReflectionHelper, whether checked or unchecked, is wrapped so
            // callers only deal with DefinitionException.
            return (TextSuggestor)ReflectionHelper.createInstance(suggestorClass, cContext);
        }
        catch (Exception e)
        {
            throw new DefinitionException("Could not create instance of suggestor class "+suggestorClass+".", e);
        }
    }
    
    /**
     * Returns true only when the renderer is a SuggestorRenderer that names a suggestor class; in
     * that case the new instance is stored as the render state that writeSuggestionAsHtml later
     * reads back.
     */
    private static boolean setSuggestorAsRenderState(ComponentContext context, ComponentRenderer renderer) throws RendererException
    {
        Class<TextSuggestor> suggestorClass = null;
        if (renderer instanceof SuggestorRenderer)
        {
            suggestorClass = ((SuggestorRenderer)renderer).getSuggestorClass();
        }
        if (suggestorClass != null)
        {
            TextSuggestor suggestor;
            try
            {
                suggestor = loadSuggestor(suggestorClass,context);
                context.setRenderState(renderer, suggestor);
                return true;
            }
            catch (DefinitionException e)
            {
                throw new RendererException(e);
            }
        }
        return false;
    }
    
    public static void writeSuggestorHtmlForComponent(ComponentRenderer renderer, String componentId, ComponentContext context, XHTMLWriter out) 
        throws XMLStreamException, RendererException
    {
        // Components without a suggestor get no div and no script at all.
        if (!setSuggestorAsRenderState(context,renderer))
        {
            return;
        }
        // The div id is derived from the component id, e.g. "city" gives "city:completions", and
        // the script below points the autocompleter at it.
        String autoCompleteId = componentId+":"+"completions";
        out.writeDivStart(autoCompleteId, "fe_input_suggestions");
        out.writeEndElement();
        
        // The query string routes the callback to the fragment update for this component, e.g.
        // componentId=city; the typed text is sent as the fragmentName parameter set in the script
        // options.
        String url = ActionFilter.buildPathWithQueryParameters("FEAction","action=updateFragment&componentId="+componentId);
        
        out.writeJavaScriptBlockUnescaped("new Ajax.Autocompleter(\""+componentId+"\", \""+autoCompleteId+"\", \""+url+"\", {paramName: \"fragmentName\""
            +",afterUpdateElement: doOnChange"
            +"});");
    }
    
    public final void writeSuggestionsAsHtml(String currentText, Locale locale, XHTMLWriter out) throws XMLStreamException
    {
        List<Option> list = getSuggestions(currentText);
        out.writeStartElement("ul");
        for (Option option: list)
        {            
            // Options rejected by QualifiedSelectable.Helper are left out of the list entirely
            // instead of being shown as disabled entries.
            if (!QualifiedSelectable.Helper.isSelectable(option))
            {
                continue;
            }
            out.writeStartElement("li", null, option.getStyleClass());
            String optionValue = option.getValue();
            String label = option.getLabel(locale);
            
            // A label counts as different only if the option says so and the localized text really
            // differs. For value "DE" and label "Germany", displayOptionValues true writes "DE"
            // followed by a span " (Germany)", and false writes only "Germany"; if the label
            // equals the value, only "DE" is written.
            boolean hasDifferentLabel = option.hasDifferentLabel() && !Strings.equals(label,optionValue);
            if (displayOptionValues || !hasDifferentLabel)
            {
                out.writeCharacters(optionValue);
            }
            if (hasDifferentLabel)
            {
                if (displayOptionValues)
                {
                    out.writeSimpleHtmlElement("span", " ("+label+")", null, "informal");
                }
                else
                {
                    out.writeCharacters(label);
                }
            }
            out.doNotIndent();
            out.writeEndElement();
        }
        out.writeEndElement();
    }
    
    public static void writeSuggestionAsHtml(ComponentRenderer renderer, ComponentContext cContext, String fragmentName, Locale locale, XHTMLWriter out) throws XMLStreamException
    {
        // Expects the suggestor that writeSuggestorHtmlForComponent stored for this renderer;
        // fragmentName is the text the user has typed so far.
        TextSuggestor suggestor = (TextSuggestor)cContext.getRenderState(renderer);
        if (logger.isDebugEnabled())
        {
            logger.debug("render suggestions for text: "+fragmentName);
        }
        suggestor.writeSuggestionsAsHtml(fragmentName,locale,out);
    }
}
