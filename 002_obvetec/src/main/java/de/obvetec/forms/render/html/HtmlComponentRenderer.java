/*
 * Renders one form component as nested XHTML elements and builds the JSON that tells the client
 * how to refresh it after an asynchronous change. renderComponent opens the outer container, and
 * renderContent fills it with the label, info elements, a content div of renderer divs and the
 * advice label. Each renderer div goes through renderFieldArea, which converts the component value
 * with convertToOutput and writes either a readonly view or the editable fields, optionally inside
 * a popup. Submitted input comes back through setSubmittedField, which calls setters by
 * reflection. updateFieldValues encodes one update instruction per renderer index, and the
 * style-class setters keep the class string and the renderInNewLine flag in step.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.ComponentDefinition;
import de.obvetec.forms.FormComponent;
import de.obvetec.forms.FormContext;
import de.obvetec.forms.FormDefinition;
import de.obvetec.forms.render.ComponentRenderer;
import de.obvetec.forms.render.FieldInfo;
import de.obvetec.forms.render.RenderType;
import de.obvetec.forms.render.RendererException;
import de.obvetec.forms.render.html.presenter.HtmlPresenter;
import de.obvetec.forms.type.InfoType;
import de.obvetec.forms.validator.ValidatorException;
import de.obvetec.j2ee.filter.ActionFilter;
import de.obvetec.util.ReflectionException;
import de.obvetec.util.ReflectionHelper;
import de.obvetec.util.Strings;
import de.obvetec.util.json.JSONObject;
import de.obvetec.util.xml.XHTMLElementWriter;
import de.obvetec.util.xml.XHTMLWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

/**
 * Base for HTML renderers whose converted value has type O; subclasses implement renderFields and
 * may override the protected hooks for readonly output, popups, updates, fragments, downloads and
 * actions.
 */
public abstract class HtmlComponentRenderer<O> extends ComponentRenderer<O, HtmlComponentRenderer> {

    protected static final Logger logger = Logger.getLogger( HtmlComponentRenderer.class );

    /**
     * Suffixes appended to the component id to form element ids, so scripts and tooltips can find
     * each part; for example component id "c1" gives the container "c1:container".
     */
    static final String SUFFIX_CONTAINER = ":container";
    static final String SUFFIX_LABEL = ":label";
    static final String SUFFIX_CONTENT = ":content";
    protected static final String SUFFIX_RENDERER = ":renderer";
    private static final String SUFFIX_RENDERER_POPUP = ":renderer_popup";
    private static final String SUFFIX_RENDERER_POPUP_CONTAINER = ":renderer_popup_container";
    private static final String SUFFIX_RENDERER_POPUP_LINK = ":renderer_popup_link";
    private static final String SUFFIX_INFO_IMG = ":info_img";
    protected static final String SUFFIX_INFO_BOX = ":info_box";
    private static final String SUFFIX_MESSAGE_LABEL = ":message_label";

    /**
     * Space-separated class list written into this renderer's div; renderInNewLine records whether
     * it contains the token "fe_render_in_new_line".
     */
    private String styleClasses;
    private boolean renderInNewLine = false;

    /**
     * The default returns no collection of extra scripts; callers get null unless a subclass
     * overrides this.
     */
    public Collection getAdditionalJS() {
        return null;
    }

    public Collection getAdditionalCSS() {
        return null;
    }

    /**
     * valueStr is inserted as raw JavaScript, so a string value must arrive already quoted:
     * fieldId "f1" and valueStr "'x'" give fe_changeValue('f1', 'x');.
     */
    protected static void writeChangeValueOnClick( String fieldId, String valueStr, XHTMLWriter out )
            throws XMLStreamException {
        out.writeAttribute( "onclick", "fe_changeValue('" + fieldId + "', " + valueStr + ");" );
    }

    /**
     * Selects how addUpdateInfo encodes a renderer's refresh: REPLACE as "r:" plus rendered HTML,
     * RERENDER as an empty string, VALUE as "v:" plus the value, FUNCTION as "e:" plus a script;
     * NONE adds no entry.
     */
    protected enum UpdateType { NONE, RERENDER, REPLACE, VALUE, FUNCTION };

    public String getCustomStyleClass() {
        return styleClasses;
    }

    /**
     * Replaces the whole list and recomputes the flag from its space-split tokens, so the flag is
     * cleared when the new list lacks the token.
     */
    public void setCustomStyleClass( String styleClass ) {
        styleClasses = styleClass;
        renderInNewLine = Strings.split( styleClass, ' ' ).contains( "fe_render_in_new_line" );
    }

    public void addCustomStyleClass( String styleClass ) {
        // With no classes yet, this delegates to the setter so the flag is derived from the first
        // value; after that the appended string is compared as a whole rather than split.
        if ( Strings.isEmpty( styleClasses ) ) {
            setCustomStyleClass( styleClass );
        } else {
            styleClasses += " " + styleClass;
            if ( "fe_render_in_new_line".equals( styleClass ) ) {
                renderInNewLine = true;
            }
        }
    }

    public boolean isRenderInNewLine() {
        return renderInNewLine;
    }

    /**
     * Extra class for the renderer div built in writeRendererDiv; null by default.
     */
    protected String getRendererClass() { return null; }

    final void renderComponent( FormComponent component, boolean renderLabel, Locale locale, XHTMLWriter xhtmlWriter )
            throws XMLStreamException, RendererException {
        ComponentContext context = component.getContext();
        boolean hidden = context.isHidden( true );
        boolean readonly = context.isReadonly( true );
        boolean required = context.getComponentDefinition().isRequired();
        // The break div is written before the container, so a component that starts a new line is
        // separated from the previous component's container.
        if ( context.startsInNewLine() ) {
            CSSClasses.writeBreakDiv( null, xhtmlWriter );
        }
        // The container id is "<id>:container", and its first class carries the state flags; a
        // required readonly component gets "fe_component fe_cattr_required fe_cattr_readonly",
        // followed by "ctype_" plus the type and the context's custom class.
        xhtmlWriter.writeDivStart( context.getComponentId() + SUFFIX_CONTAINER
                , new String[] { "fe_component" + ( required ? " fe_cattr_required" : "" )
                                        + ( hidden ? " fe_cattr_hidden" : "" ) + ( readonly ? " fe_cattr_readonly" : "")
                                    , "ctype_" + component.getType(), context.getCustomStyleClass() } );

        // An always-hidden component still gets its empty container div, but no label, fields or
        // info.
        if ( !context.isAlwaysHidden() ) {
            renderContent( component, renderLabel, locale, xhtmlWriter );
        }

        // Closes the container opened above; every element opened in renderContent must be closed
        // before this point.
        xhtmlWriter.writeEndElement(); // component div
    }

    protected void renderContent( FormComponent component, boolean renderLabel, Locale locale, XHTMLWriter out )
            throws XMLStreamException, RendererException {
        ComponentContext context = component.getContext();
        ComponentDefinition definition = context.getComponentDefinition();
        String componentId = context.getComponentId();
        String[] hint = context.getInfo();

        boolean hasLabel = context.hasLabel( RenderType.HTML );
        // When renderLabel is false, both the label div and the label-side info icon are skipped.
        if ( renderLabel ) {
            if ( hasLabel ) {
                out.writeDivStart( componentId + SUFFIX_LABEL, new String[] { "fe_label" } );
                writeInfoLabelAttribute( componentId, hint, definition, out );
                renderLabelElement( context, out );
                renderRequiredLabelSuffixElements( out );
                out.writeEndElement();
            }
            // The LABEL_ICON icon is written after the label div, outside it, and is written even
            // when the component has no label.
            writeInfoLabelIcon( componentId, hint, definition, out );
        }

        // "fe_c_no_label" depends only on whether an HTML label exists, not on renderLabel.
        out.writeDivStart( componentId + SUFFIX_CONTENT, new String[] { "fe_c_content" , ( !hasLabel ? "fe_c_no_label" : null ) } );

        renderAllRenderers( component, locale, out );

        out.writeEndElement(); // c_content

        // Which of the three info variants is written depends on definition.getInfoType. The info
        // box below is written whenever a hint exists, and it carries the "<id>:info_box" id that
        // every tooltip handler targets.
        writeInfoIcon( componentId, hint, definition, out );

        writeMessageLabel( componentId, locale, definition, out );

        writeInfoElement( hint, componentId, out );
    }


    /**
     * Writes an empty div and a span holding "*", both with class fe_label_suffix, and suppresses
     * indentation before each. It is called for every rendered label, whether or not the component
     * is required.
     */
    protected void renderRequiredLabelSuffixElements( XHTMLWriter out ) throws XMLStreamException {
        out.doNotIndent();
        out.writeDivStart( null, new String[] { "fe_label_suffix" } );
        out.writeEndElement();
        out.doNotIndent();
        out.writeSpanStart( null, new String[] { "fe_label_suffix" } );
        out.writeCharacters( "*" );
        out.writeEndElement();
    }

    protected void renderLabelElement( ComponentContext context, XHTMLWriter out )
            throws XMLStreamException {
        // A label presenter takes over the whole label; otherwise a plain label is bound to the
        // first field of renderer 0, and a readonly component passes null as the target field id.
        HtmlPresenter labelPresenter = context.getLabelPresenter( RenderType.HTML );
        if ( labelPresenter != null ) {
            FormContext parentForm = context.getParentForm();
            labelPresenter.writeHtml( parentForm, context.getComponentDefinition(), parentForm.getLocale(), out );
        } else {
            String[] labelText = context.getLabel();
            String renderId = context.getComponentRenderId( 0 );
            out.writeLabel( context.isReadonly() ? null : getFirstFieldId( renderId ), labelText );
        }
    }


    protected void renderAllRenderers( FormComponent component, Locale locale, XHTMLWriter out )
            throws XMLStreamException, RendererException {
        ComponentContext context = component.getContext();
        // This renderer always takes index 0; additional renderers take indices 1..n, which
        // updateFieldValues reuses as JSON keys.
        writeRendererDiv( component, 0, this, locale, out );
        List<HtmlComponentRenderer> additional = getAdditionalRenderers();
        // Additional renderers are omitted entirely for readonly components, and each one that is
        // written is preceded by a non-breaking-space spacer div whose class depends on its own
        // renderInNewLine flag.
        if ( additional != null && ! context.isReadonly() ) {
            for ( int i = 0; i < additional.size(); i++ ) {
                HtmlComponentRenderer renderer = additional.get( i );
                out.writeDivStart( null, new String[] {
                        renderer.isRenderInNewLine() ? "fe_renderer_spacer_break" : "fe_renderer_spacer"
                } );
                out.writeNbsp();
                out.writeEndElement();
                writeRendererDiv( component, i+1, renderer, locale, out );
            }
        }
    }

    /**
     * Renderer divs get the id "<componentId>:<index>:renderer", for example "c1:0:renderer". The
     * element is closed only after renderFieldArea succeeds; an IllegalStateException is logged
     * with the component and index and rethrown, and other exceptions propagate without the log
     * entry.
     */
    private static void writeRendererDiv( FormComponent component, int rendererIndex, HtmlComponentRenderer renderer, Locale locale, XHTMLWriter out )
            throws XMLStreamException, RendererException {
        String componentId = component.getContext().getComponentId();
        String rendererSuffix = ":" + rendererIndex + SUFFIX_RENDERER;
        XHTMLElementWriter rendererDiv = out.createDivStart( componentId + rendererSuffix,
                new String[] { "fe_c_fields", renderer.getRendererClass(), renderer.getCustomStyleClass() } );
        try {
            renderer.renderFieldArea( component, rendererIndex, locale, true, rendererDiv, true );
            rendererDiv.closeElement();
        } catch ( IllegalStateException ise ) {
            logger.error( "error while rendering component " + componentId + " with renderer " + renderer + " (" + rendererIndex + ")", ise );
            throw ise;
        }
    }

    final void renderFieldArea( FormComponent component, int rendererId, Locale locale, boolean useDefaultValue, XHTMLWriter out, boolean allowPopup )
            throws XMLStreamException, RendererException {
        ComponentContext context = component.getContext();
        // Each renderer index has its own render id, which becomes the prefix for that renderer's
        // field, popup and link ids.
        String componenRenderId = context.getComponentRenderId( rendererId );
        O outputValue = convertToOutput( component, useDefaultValue );

        boolean readonly = context.isReadonly();
        // Renderers implementing ReadonlyRenderer render their normal fields even for readonly
        // components, receiving readonly as true.
        if ( readonly && !( this instanceof ReadonlyRenderer) ) {
            renderFieldsReadonly( componenRenderId, outputValue, locale, context, out );
        } else {
            // A popup is opened only when the caller allows it and getPopup returns an event name;
            // renderPopupStart leaves the popup div open for this method to close.
            boolean popup = allowPopup && renderPopupStart( componenRenderId, locale, out );
            if ( popup ) {
                out.writeDivStart( componenRenderId + SUFFIX_RENDERER_POPUP_CONTAINER, new String[] { "fe_renderer_popup_container" } );
            }
            renderFields( componenRenderId, outputValue, readonly, locale, context, out );
            // The container is closed first, then renderPopupEnd closes the popup div itself and
            // emits the script, keeping the nesting balanced.
            if ( popup ) {
                out.writeEndElement();
                renderPopupEnd( getPopup(), getFirstFieldId( componenRenderId ), componenRenderId + SUFFIX_RENDERER_POPUP, out );
            }
        }
    }


    /**
     * Writes a link div (label text or an image class, with an optional title tooltip), then opens
     * the popup div with an optional title block. It returns true while that div is still open, so
     * a caller receiving true must call renderPopupEnd.
     */
    private boolean renderPopupStart( String renderId, Locale locale, XHTMLWriter out ) throws XMLStreamException {
        String popupOnEvent = getPopup();
        if ( popupOnEvent != null ) {
            String label = getPopupLabel( locale );
            String info = getPopupInfo( locale );
            out.writeDivStart( renderId + SUFFIX_RENDERER_POPUP_LINK, new String[] { label != null ? "fe_renderer_popup_label" : "fe_renderer_popup_img" } );
            if ( info != null ) {
                out.writeTitleAttribute( info );
            }
            if ( label != null ) {
                out.writeTextLines( new String[] { label } );
            }
            out.writeEndElement();
            out.writeDivStart( renderId + SUFFIX_RENDERER_POPUP, new String[] { "fe_renderer_popup", keepPopupOpen() ? "fe_onchange_keep_open" : null } );
            writePopupDivAttributes( out );
            String[] title = getPopupTitle( locale );
            if ( title != null ) {
                out.writeDivStart( null, new String[] { "fe_renderer_popup_title" } );
                out.writeTextLines( title );
                out.writeEndElement();
            }
            return true;
        }
        return false;
    }

    /**
     * The popup starts hidden and absolutely positioned; subclasses override this to change the
     * initial placement.
     */
    protected void writePopupDivAttributes( XHTMLWriter out ) throws XMLStreamException {
        out.writeAttribute( "style", "display:none;position:absolute;" );
    }

    /**
     * With event "onclick", focus field "f1" and popup id "c1:0:renderer_popup", this emits new
     * Popup('c1:0:renderer_popup','c1:0:renderer_popup_link',
     * {duration:0.3,trigger:'click',focus_field:'f1'}). The "_link" id matches the link div
     * written by renderPopupStart.
     */
    protected void renderPopupEnd( String popupOnEvent, String focusFieldId, String rendererPopup, XHTMLWriter out )
            throws XMLStreamException {
        out.writeEndElement();
        String options = "duration:0.3";
        if ( "onclick".equals( popupOnEvent ) ) {
            options += ",trigger:'click'";
        }
        if ( focusFieldId != null ) {
            options += ",focus_field:'" + focusFieldId + "'";
        }
        out.writeJavaScriptBlock( "new Popup('" + rendererPopup + "','" + rendererPopup + "_link', {" + options + "})" );
    }

    /**
     * By default the first input's id equals the render id; renderers with several inputs override
     * this so labels and popup focus target the right element.
     */
    protected String getFirstFieldId( String componentRenderId ) {
        return componentRenderId;
    }

    /**
     * The default makes addUpdateInfo emit an empty-string entry for this renderer.
     */
    protected UpdateType getUpdateType() {
        return UpdateType.RERENDER;
    }

    /**
     * Optional hook used for {@link UpdateType#FUNCTION} updates; returns the script that updates the field,
     * or null by default.
     */
    protected String getFieldUpdateFunction( String componenRenderId, O value, ComponentContext context, boolean readonly ) {
        return null;
    }

    protected abstract void renderFields( String componentRenderId, O outputValue, boolean readonly, Locale locale, ComponentContext context, XHTMLWriter out )
            throws XMLStreamException, RendererException;

    /**
     * The default readonly view is the value's toString, or nothing for null; the componentId
     * parameter receives the render id.
     */
    protected void renderFieldsReadonly( String componentId, O outputValue, Locale locale, ComponentContext context, XHTMLWriter out )
            throws XMLStreamException, RendererException {
        if ( outputValue != null  ) {
            out.writeCharacters( outputValue.toString() );
        }
    }

    /**
     * Only InfoType.LABEL attaches the tooltip handlers to the label div itself.
     */
    protected void writeInfoLabelAttribute( String componentId, String[] hint, ComponentDefinition definition, XHTMLWriter out ) throws XMLStreamException {
        if ( hint != null && InfoType.LABEL == definition.getInfoType() ) {
            writeInfoAttributes( componentId, hint, out );
        }
    }

    protected void writeInfoAttributes( String componentId, String[] hint, XHTMLWriter out ) throws XMLStreamException {
        writeTooltipAttributes( hint, componentId + SUFFIX_INFO_BOX, out );
    }

    /**
     * InfoType.ICON places the icon after the content div; LABEL_ICON places it beside the label
     * with the extra class fe_label_info_img.
     */
    protected void writeInfoIcon( String componentId, String[] hint, ComponentDefinition definition, XHTMLWriter out )
            throws XMLStreamException {
        if ( hint != null && InfoType.ICON == definition.getInfoType() ) {
            doWriteInfoIcon( componentId, hint, null, out );
        }
    }

    protected void writeInfoLabelIcon( String componentId, String[] hint, ComponentDefinition definition, XHTMLWriter out ) throws XMLStreamException {
        if ( hint != null && InfoType.LABEL_ICON == definition.getInfoType() ) {
            doWriteInfoIcon( componentId, hint, "fe_label_info_img", out );
        }
    }

    private void doWriteInfoIcon( String componentId, String[] hint, String additionalClass, XHTMLWriter out ) throws XMLStreamException {
        out.writeSpanStart( componentId + SUFFIX_INFO_IMG, new String[] { "fe_info_img", additionalClass } );
        writeTooltipAttributes( hint, componentId + SUFFIX_INFO_BOX, out );
        out.writeEndElement();
    }


    /**
     * Written only for TEXT or ICON advice types. The class depends on whether advice text exists,
     * not on the type. IMMEDIATE mode shows the tooltip on click and adds fe_pointer; every other
     * mode shows it on hover and hides it on mouse-out.
     */
    protected void writeMessageLabel( String componentId, Locale locale, ComponentDefinition definition, XHTMLWriter out )
            throws XMLStreamException {
        FormDefinition.AdviceType adviceType = definition.getAdviceType();
        if ( FormDefinition.AdviceType.TEXT == adviceType || FormDefinition.AdviceType.ICON == adviceType ) {
            FormDefinition.AdviceMode adviceMode = definition.getAdviceMode();
            String[] advice = definition.getAdvice( locale );
            String clickableStyleClass = adviceMode == FormDefinition.AdviceMode.IMMEDIATE ? "fe_pointer" : null;
            out.writeSpanStart( componentId + SUFFIX_MESSAGE_LABEL, new String[] { advice != null ? "fe_message_label" : "fe_message_img", clickableStyleClass } );
            if ( adviceMode == FormDefinition.AdviceMode.IMMEDIATE ) {
                out.writeOnClickAttribute( "showMessageTooltip(event,this);" );
            } else {
                out.writeOnMouseOverAttribute( "showMessageTooltip(event,this)" );
                out.writeOnMouseOutAttribute( "hideMessageTooltip(this)" );
            }
            if ( advice != null ) {
                out.writeLabel( null, advice );
            }
            out.writeEndElement();
        }
    }

    /**
     * The info box id matches the divId passed to writeTooltipAttributes, which is how the hover
     * handlers find it.
     */
    protected void writeInfoElement( String[] info, String componentId, XHTMLWriter out ) throws XMLStreamException {
        if ( info != null ) {
            out.writeDivStart( componentId + SUFFIX_INFO_BOX, new String[] { "fe_info" } );
            out.writeTextLines( info );
            out.writeEndElement();
        }
    }

    /**
     * Nothing is written for a null hint, so elements without info get no handlers.
     */
    protected void writeTooltipAttributes( String[] info, String divId, XHTMLWriter out ) throws XMLStreamException {
        if ( info != null  ) {
            out.writeOnMouseOverAttribute( "showTooltip(event, '" + divId + "')" );
            out.writeOnMouseOutAttribute( "hideTooltip('" + divId + "')" );
        }
    }

    /**
     * The cast is unchecked and erased, so no check happens here; for an O other than String, a
     * mismatch surfaces only where the value is later used as O.
     */
    public O convertInput( String inputValue ) throws ValidatorException {
        return (O)inputValue;
    }

    /**
     * The local name is passed through Strings.assurePrefix with ":" before being appended to the
     * render id.
     */
    public static String buildFieldName( String componentRenderId, String localFieldName ) {
        return componentRenderId + Strings.assurePrefix( ":", localFieldName );
    }

    public O setSubmittedField( O componentOutputValue, ComponentContext context, String fieldName, String fieldValue, HttpServletRequest request )
            throws ValidatorException {
        // The pair "empty"="true" clears the whole value by returning null instead of calling a
        // setter.
        if ( "empty".equals( fieldName ) && "true".equals( fieldValue ) ) {
            return null;
        }
        String methodName = ReflectionHelper.makeCamelHumps( "set", new String[] { fieldName } );
        Object value = normalizeFieldValue( fieldName, fieldValue );
        try {
            // A null value has no class to look up a method by, so
            // ReflectionHelper.executeMatchingMethod picks the setter. Otherwise getMethod needs a
            // public method whose parameter type is exactly the value's runtime class, so a setter
            // taking int is not found for an Integer value.
            if ( value == null ) {
                ReflectionHelper.executeMatchingMethod( componentOutputValue, methodName, new Object[] { value } );
            } else {
                Method method = componentOutputValue.getClass().getMethod( methodName, value.getClass() );
                method.invoke( componentOutputValue, value );
            }
        } catch ( NoSuchMethodException nsme ) {
            logger.error( nsme.getMessage(), nsme );
            throw new RuntimeException( "method " + methodName + " does not exist in " + componentOutputValue.getClass() );
        } catch ( IllegalAccessException iae ) {
            logger.error( iae.getMessage(), iae );
            throw new RuntimeException( iae );
        } catch ( InvocationTargetException ite ) {
            logger.error( ite.getMessage(), ite );
            throw new RuntimeException( "error in method " + methodName, ite.getTargetException() );
        } catch ( ReflectionException re ) {
            logger.error( re.getMessage(), re );
            throw new RuntimeException( "error calling method " + methodName, re.getTargetException() );
        }
        // The same instance is returned after mutation, so callers keep using the object they
        // passed in.
        return componentOutputValue;
    }

    /**
     * Hook that converts the raw string for one field; by default the string itself is passed on,
     * so the setter must accept a String.
     */
    protected Object normalizeFieldValue( String localFieldName, String fieldValue ) throws ValidatorException {
        return fieldValue;
    }

    /**
     * onChange "validate()" with ids "a" and "b" gives "validate();ajaxSubmit($('a'),$('b'))";
     * with no ids the element submits itself as "ajaxSubmit(this)".
     */
    protected static void writeOnChange( XHTMLWriter out, String onChange, String... fieldIdsToSubmit  ) throws XMLStreamException {
        StringBuilder action = new StringBuilder();
        if ( onChange != null ) {
            action.append( onChange ).append( ';');
        }
        if ( fieldIdsToSubmit.length == 0 ) {
            action.append( "ajaxSubmit(this)" );
        } else {
            StringBuilder elements = new StringBuilder();
            for ( int i = 0; i < fieldIdsToSubmit.length; i++ ) {
                if ( i > 0 ) {
                    elements.append( ',' );
                }
                elements.append( "$('" ).append( fieldIdsToSubmit[i] ).append( "')" );
            }
            action.append( "ajaxSubmit(" ).append( elements ).append( ")" );
        }
        out.writeAttribute( "onchange", action.toString() );
    }

    /**
     * Both final entry points convert without default values and then delegate to the overridable
     * hooks below.
     */
    final void renderHtmlFragment( FormComponent component, String rendererId, String fragmentName, Locale locale, XHTMLWriter out )
            throws XMLStreamException, RendererException {
        O outputValue = convertToOutput( component, false );
        renderHtmlFragment( outputValue, component.getContext(), rendererId, fragmentName, locale, out );
    }

    final void writeDownloadData( FormComponent component, HttpServletRequest request, HttpServletResponse response )
            throws RendererException, IOException {
        O outputValue = convertToOutput( component, false );
        writeDownloadData( outputValue, request, response );
    }

    /**
     * The default writes nothing and logs a warning with a fresh Exception so the stack trace
     * shows the caller.
     */
    protected void renderHtmlFragment( O value, ComponentContext cContext, String rendererId, String fragmentName, Locale locale, XHTMLWriter out )
            throws XMLStreamException {
        logger.warn( "renderHtmlFragment not implemented for '" + fragmentName + "' in renderer " + getClass().getName(),
                     new Exception() );
    }

    /**
     * The default leaves the response untouched and only logs a warning with a stack trace.
     */
    protected void writeDownloadData( O outputValue, HttpServletRequest request, HttpServletResponse response )
            throws IOException {
        logger.warn( "Download not implemented for renderer " + getClass().getName(),
                        new Exception() );
    }

    /**
     * A conversion failure is logged and yields null, the same result as the unimplemented default
     * handler.
     */
    protected O handleAction( String action, FieldInfo fieldInfo, HttpServletRequest request, HttpServletResponse response )
            throws IOException, XMLStreamException {
        try {
            O outputValue = convertToOutput( fieldInfo.getComponent(), false );
            return handleAction( action, fieldInfo, outputValue, request, response );
        } catch ( RendererException re ) {
            logger.error( re.getMessage(), re );
            return null;
        }
    }

    protected O handleAction( String action, FieldInfo fieldInfo, O outputValue, HttpServletRequest request, HttpServletResponse response )
            throws IOException, XMLStreamException {
        logger.warn( "handleAction not implemented for " + action + " in renderer " + getClass().getName(),
                        new Exception() );
        return null;
    }


    /**
     * Parameters are embedded in single quotes; ("sort", "asc") gives updateAction(this, 'sort',
     * 'asc').
     */
    protected static String buildUpdateActionJS( String actionName ) {
        return "updateAction(this, '" + actionName + "')";
    }

    protected static String buildUpdateActionJS( String actionName, String paramString ) {
        return "updateAction(this, '" + actionName + "', '" + paramString + "')";
    }

    /**
     * The download URL points at "FEAction" with action=download and the component's render id as
     * query parameters.
     */
    protected static String getDownloadBaseUrl( String componentRenderId ) {
        return ActionFilter.buildPathWithQueryParameters( "FEAction",
                                                    "action=download&componentId=" + componentRenderId );
    }

    /**
     * Variant keyed by definition id and presenter type instead of a component render id.
     */
    public static String getDownloadBaseUrlForDefinition( String definitionId, String presenterType ) {
        return ActionFilter.buildPathWithQueryParameters( "FEAction",
                                                          "action=download&definitionId=" + definitionId
                                                 + "&" + "presenter" + "=" + presenterType );
    }

    /**
     * withoutRenderer is the renderer that produced the input. The method returns null only when
     * there are no additional renderers, withoutRenderer is set and it does not update after
     * input. Otherwise it returns an object, which may be empty.
     */
    final JSONObject updateFieldValues( FormComponent component, HtmlComponentRenderer withoutRenderer ) {
        if ( !hasAdditionalRenderers() ) {
            if ( withoutRenderer != null && !updateAfterInput( component.getContext() ) ) {
                return null;
            }
        }
        JSONObject updateField = new JSONObject();
        addUpdateInfo( component, this, 0, withoutRenderer, updateField );
        List<HtmlComponentRenderer> subRenderer = getAdditionalRenderers();
        // With two additional renderers and a component that was not last readonly, entries may be
        // keyed "0", "1" and "2", mirroring the indices from renderAllRenderers.
        if ( subRenderer != null && !component.getContext().getLastReadonlyState() ) {
            for ( int i = 0; i < subRenderer.size(); i++ ) {
                HtmlComponentRenderer renderer = subRenderer.get( i );
                addUpdateInfo( component, renderer, i + 1, withoutRenderer, updateField );
            }
        }
        JSONObject resultMap = new JSONObject();
        // "updateFields" is added only when at least one renderer produced an entry, so the result
        // can be an empty object.
        if ( ! updateField.isEmpty() ) {
            resultMap.add( "updateFields", updateField );
        }
        return resultMap;
    }

    private static void addUpdateInfo( FormComponent component, HtmlComponentRenderer renderer, int index, HtmlComponentRenderer withoutRenderer, JSONObject updateField )
    {
        ComponentContext context = component.getContext();
        // A renderer is skipped when it is the input source and does not update after input, or
        // when its update type is NONE; always-hidden components are skipped as well because they
        // render no fields.
        if ( renderer == withoutRenderer && withoutRenderer != null && ! withoutRenderer.updateAfterInput( context )
                    || renderer.getUpdateType() == UpdateType.NONE ) {
            return;
        }
        if ( context.isAlwaysHidden() ) {
            return;
        }
        try {
            switch ( renderer.getUpdateType() ) {
                case REPLACE:
                    addReplaceInfo( updateField, component, renderer, index );
                    break;
                case RERENDER:
                    addRerenderInfo( updateField, index );
                    break;
                case VALUE:
                    Object value = renderer.convertToOutput( component, false );
                    // A null value is sent as "v:" with nothing after the prefix.
                    updateField.put( Integer.toString( index ), "v:" + ( value == null ? "" : value ) );
                    break;
                case FUNCTION:
                    String componenRenderId = context.getComponentRenderId( index );
                    value = renderer.convertToOutput( component, false );
                    String update = renderer.getFieldUpdateFunction( componenRenderId, value, context, context.isReadonly() );
                    updateField.put( Integer.toString( index ), "e:" + Strings.emptyIfNull( update ) );
            }
        } catch ( Exception e ) {
            logger.error( e.getMessage(), e );
            // fallback
            addRerenderInfo( updateField, index );
        }
    }

    /**
     * The fields are rendered into memory through ActionHandler.renderFields and decoded with
     * ActionHandler.RENDER_ENCODING before the "r:" prefix is added.
     */
    private static void addReplaceInfo( JSONObject updateField, FormComponent component, HtmlComponentRenderer renderer, int index )
            throws XMLStreamException, RendererException, UnsupportedEncodingException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ActionHandler.renderFields( component, index, renderer, baos);
        updateField.put( Integer.toString( index ), "r:" + baos.toString( ActionHandler.RENDER_ENCODING ) );
    }

    /**
     * An empty string under the renderer's index is the rerender marker.
     */
    static void addRerenderInfo( JSONObject updateField, int index ) {
        updateField.put( Integer.toString( index ), "" );
    }
}
