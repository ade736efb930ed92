/*
 * Base class for renderers that turn a form component's value into an output type O. Its converter
 * can be configured from definition parameters: converter-class creates one, and parameters
 * prefixed with converter-parameter- lose the prefix and are forwarded to it. The converter-class
 * parameter must therefore come before any prefixed parameter. The class also carries popup
 * settings, an input-normalization flag and a list of additional renderers addressed by renderer
 * id, where id 0 is this renderer. convertToOutput takes its converter from the component context,
 * may substitute the definition's default value, and converts using the form's locale.
 */
package de.obvetec.forms.render;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.ComponentDefinition;
import de.obvetec.forms.DefinitionException;
import de.obvetec.forms.DefinitionFactory;
import de.obvetec.forms.DynamicParameterConfiguration;
import de.obvetec.forms.DynamicParametersBase;
import de.obvetec.forms.FormComponent;
import de.obvetec.forms.ParameterConfiguration;
import de.obvetec.forms.converter.ComponentConverter;
import de.obvetec.forms.converter.ConfigurableComponentConverter;
import de.obvetec.forms.converter.ModifyValueConverter;
import de.obvetec.forms.i18n.I18nText;
import de.obvetec.i18n.Message;
import de.obvetec.util.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * R is the type getAdditionalRenderer returns, so a subclass passes its own renderer type.
 */
public abstract class ComponentRenderer<O, R extends ComponentRenderer> extends DynamicParametersBase
{

    private final static Logger logger = Logger.getLogger(ComponentRenderer.class);

    /**
     * Extra renderers for the same component, created on the first addRenderer call; renderer id n
     * (n of 1 or more) maps to element n-1.
     */
    private List<R> additionalRenderer = null;

    /**
     * Converter set from the definition; convertToOutput uses the one supplied by the component
     * context rather than this field.
     */
    private ComponentConverter<?, O> converter;

    public final static String PARAM_VALUE_ONCLICK = "onclick";
    public final static String PARAM_VALUE_ONMOUSEOVER = "onmouseover";

    /**
     * Intercepted by catchConverterParameter before normal dynamic parameter handling sees it.
     */
    private static final String PARAM_CONVERTER_CLASS = "converter-class";
    private static final String PARAM_CONVERTER_PREFIX = "converter-parameter-";

    /**
     * Lower-cased popup trigger event; null means no popup.
     */
    private String popupEvent = null;
    private Message popupLabel = null;
    private Message popupInfo = null;

    private I18nText popupTitle = null;
    /**
     * A Boolean object, so that null can mean not set and fall back to getDefaultKeepPopupOpen.
     */
    private Boolean keepPopupOpen = null;

    private boolean normalizeInput = false;

    /**
     * Parameter configuration that sends converter parameters to catchConverterParameter and
     * passes every other name to the normal dynamic handling; lang and type are not used for
     * converter parameters.
     */
    protected class RendererParameterConfiguration extends DynamicParameterConfiguration
    {
	@Override
	public void setParameter(String name, String lang, String type, String value)
		throws DefinitionException
	{
	    if (!catchConverterParameter(name, value))
	    {
		super.setParameter(name, lang, type, value);
	    }
	}

	@Override
	public void setParameter(String name, String value) throws DefinitionException
	{
	    if (!catchConverterParameter(name, value))
	    {
		super.setParameter(name, value);
	    }
	}
    }

    protected RendererParameterConfiguration createParameterConfiguration()
    {
	return new RendererParameterConfiguration();
    }

    /**
     * Returns true when the parameter was consumed as a converter setting. For converter-class it
     * creates the converter through DefinitionFactory and turns any failure into a
     * DefinitionException. For a prefixed name such as converter-parameter-format, it forwards
     * format to the current converter. That converter must already exist and implement
     * ParameterConfiguration or ConfigurableComponentConverter, otherwise a DefinitionException is
     * raised.
     */
    private boolean catchConverterParameter(String name, String value) throws DefinitionException
    {
	if (PARAM_CONVERTER_CLASS.equals(name))
	{
	    try
	    {
		ComponentConverter converter = DefinitionFactory.createConverter(value);
		setConverter(converter);
		return true;
	    }
	    catch (Exception e)
	    {
		logger.error(e.getMessage(), e);
		throw new DefinitionException("could not create converter instance for " + value, e);
	    }
	}
	else if (name.startsWith(PARAM_CONVERTER_PREFIX))
	{
	    // ParameterConfiguration is checked first, so a converter implementing both interfaces
	    // receives the value through that one.
	    if (this.converter instanceof ParameterConfiguration)
	    {
		name = name.substring(PARAM_CONVERTER_PREFIX.length());
		((ParameterConfiguration)this.converter).setParameter(name, value);
	    }
	    else if (this.converter instanceof ConfigurableComponentConverter)
	    {
		name = name.substring(PARAM_CONVERTER_PREFIX.length());
		((ConfigurableComponentConverter)this.converter).setParameter(name, value);
	    }
	    else
	    {
		throw new DefinitionException("Could not set converter parameter '" + name + "'. Converter " + this.converter + "is not an configurable converter.");
	    }
	    return true;
	}
	return false;
    }

    /**
     * Added renderers get ids in insertion order: the first one added has renderer id 1.
     */
    public void addRenderer(ComponentRenderer renderer)
    {
	if (additionalRenderer == null)
	{
	    additionalRenderer = new ArrayList<R>();
	}
	additionalRenderer.add((R) renderer);
    }

    /**
     * Returns this so that calls can be chained.
     */
    public ComponentRenderer setConverter(ComponentConverter<?, O> converter)
    {
	this.converter = converter;
	return this;
    }

    /**
     * @return the object that should be used for empty values (e.g. empty String
     *         for a field). subclasses may override this method.
     */
    public O createEmptyValue()
    {
	return null;
    }

    /**
     * @param component
     * @param useDefaultValue true, if an empty value of an component with a <em>default-activation = "on-render"</em>
     * should be replaced with its default value
     * @return the value of the specified component, converted to an output value.
     * @throws RendererException an exception when an exception occurred during the conversion process or there is no valid converter defined
     *             for the specified renderer class.
     */
    public O convertToOutput(FormComponent component, boolean useDefaultValue) throws RendererException
    {
	ComponentDefinition definition = component.getContext().getComponentDefinition();

	// Taken from the component context for this renderer, not from the converter field.
	ComponentConverter<Object, O> converter = component.getContext().getConverter(this);

	try
	{
	    Object value = component.getValue();
	    // The default value replaces the current value only when the caller asks for it and the
	    // definition activates defaults on render. In addition, the component must be empty or the
	    // definition must overwrite initial values.
	    if (useDefaultValue && definition.getDefaultActivation() == ComponentDefinition.DefaultActivation.ON_RENDER
	    	&& (component.isEmpty() || (definition.overwriteInitialValue())))
	    {
		value = definition.getDefaultValue(component);
	    }
	    // An empty component with no substituted default gets the renderer's empty value, which is
	    // null unless a subclass overrides createEmptyValue.
	    if (component.isEmpty() && value == null)
	    {
		return createEmptyValue();
	    }
	    Locale locale = component.getContext().getParentForm().getLocale();
	    return converter.convertToOutput(value, locale);
	}
	catch (ClassCastException e)
	{
	    logger.error(e.getMessage(), e);
	    throw new RendererException(definition, "no valid Converter defined for this renderer (" + getClass().getName() + ") or invalid component "
		    + "value for " + component.getLocalName() + " (" + component.getClass().getSimpleName() + ")" , e);
	}
    }

    public final void setPopup(String popupEvent)
    	throws DefinitionException
    {
	// Lower-cased before validation, so OnClick is accepted and stored as onclick; null is allowed
	// and means no popup.
	popupEvent = popupEvent == null ? null : popupEvent.toLowerCase();
	if (Strings.equalsAnyOf(popupEvent, null, PARAM_VALUE_ONCLICK, PARAM_VALUE_ONMOUSEOVER))
	{
	    this.popupEvent = popupEvent;
	}
	else
	{
	    throw new DefinitionException("invalid value '" + popupEvent + "' for attribute popup");
	}
    }

    protected final String getPopup()
    {
        return popupEvent;
    }

    public void setPopupLabel(Message i18nMessage)
    {
	popupLabel = i18nMessage;
    }

    protected final String getPopupLabel(Locale locale)
    {
	return popupLabel == null ? null : popupLabel.toString(locale);
    }

    public void setPopupTitle(I18nText i18nText)
    {
	popupTitle = i18nText;
    }

    protected final String[] getPopupTitle(Locale locale)
    {
	return popupTitle == null ? null : popupTitle.getText(locale);
    }

    public void setPopupInfo(Message message)
    {
	popupInfo = message;
    }

    protected final String getPopupInfo(Locale locale)
    {
	return popupInfo == null ? null : popupInfo.toString(locale);
    }

    public void setPopupKeepOpen(boolean keepPopupOpen)
    {
	this.keepPopupOpen = keepPopupOpen;
    }

    protected final boolean keepPopupOpen()
    {
	// An explicit setting wins; otherwise the subclass default applies, which is false here.
	return keepPopupOpen != null ? keepPopupOpen : getDefaultKeepPopupOpen();
    }

    protected boolean getDefaultKeepPopupOpen()
    {
        return false;
    }

    public void setNormalizeInput(boolean normalizeInput)
    {
        this.normalizeInput = normalizeInput;
    }

    protected boolean normalizeInput()
    {
        return normalizeInput;
    }

    protected final boolean updateAfterInput(ComponentContext context)
    {
        // Checks the converter from the component context, the same one convertToOutput uses, in
        // addition to the normalization flag.
        return normalizeInput() || (context.getConverter(this) instanceof ModifyValueConverter);
    }

    public final List<R> getAdditionalRenderers()
    {
        // Returns the stored list itself, or null when no renderer was added.
        return additionalRenderer;
    }

    protected final boolean hasAdditionalRenderers()
    {
        return additionalRenderer != null && additionalRenderer.size() > 0;
    }

    /**
     * Ids of 0 or below return this renderer, and id n returns the n-th added one, e.g. id 2 gives
     * the second addRenderer call. A positive id with no added renderers throws
     * NullPointerException, because the list is still null.
     */
    public R getAdditionalRenderer(int rendererId)
    {
	if (rendererId <= 0)
	{
	    return (R)this;
	}
	return getAdditionalRenderers().get(rendererId - 1);
    }

    public ComponentConverter<?, O> getConverter()
    {
	return converter;
    }

}
