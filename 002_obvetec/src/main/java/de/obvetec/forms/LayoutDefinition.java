/*
 * Definition of a layout element, either a container of layouts or a group of components, read
 * from the form XML. Each definition has a hierarchic name below its parent layout, a localized
 * label, custom style classes and one renderer per render type. Registration binds it, and first
 * its unregistered ancestors, to one group of one form. Renderers are looked up on the element
 * itself and otherwise derived from the parent's renderer; parseLayoutRenderer builds them from a
 * layout-renderer element, inheriting or picking an HTML default when no class is given.
 */
package de.obvetec.forms;

import de.obvetec.forms.i18n.I18nText;
import de.obvetec.forms.render.LayoutRenderer;
import de.obvetec.forms.render.RenderType;
import de.obvetec.forms.render.RendererFactory;
import de.obvetec.forms.render.html.FlatLayoutRenderer;
import de.obvetec.forms.render.html.HtmlLayoutRenderer;
import de.obvetec.forms.render.html.TabLayoutRenderer;
import de.obvetec.forms.validator.DefinitionContext;
import de.obvetec.util.Strings;
import de.obvetec.util.naming.HierarchicName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class LayoutDefinition {

    /**
     * XML element names for the two layout types.
     */
    public static final String XML_LAYOUT_CONTAINER = "layout-container";
    public static final String XML_LAYOUT_GROUP = "layout-group";

    public enum LayoutType {
        CONTAINER,
        GROUP;
    }

    /**
     * Fixed at construction; selects the HTML default renderer and, in LayoutContext, whether
     * children are layouts or components.
     */
    private final LayoutType layoutType;
    private final LayoutDefinition parentLayoutDefinition;
    private final HierarchicName name;
    /**
     * Cached dot-joined form of name, returned as the id.
     */
    private final String nameStr;
    private I18nText label = new I18nText();
    private String styleClass;
    /**
     * At most one renderer per render type; a null renderer is never stored.
     */
    private Map<RenderType, LayoutRenderer> type2renderer = new HashMap<>(1);
    final FormDefinition formDefinition;

    /**
     * Null until registerInGroup succeeds; isRegistered reads it.
     */
    private HierarchicName parentGroupName;

    /**
     * create new LayoutDefinition, but does not inject anywhere in component tree
     *
     * @param name             name of LayoutDefinition
     * @param formDefinition   managing FormDefinition
     * @param layoutType       one of LayoutType.CONTAINER, LayoutType.GROUP
     * @param parentLayoutDef  null when directly at Group, otherwise the parent LayoutContainer
     */
    public LayoutDefinition(String name, FormDefinition formDefinition, LayoutType layoutType, LayoutDefinition parentLayoutDef) {
        this.formDefinition = formDefinition;
        this.layoutType = layoutType;
        this.parentLayoutDefinition = parentLayoutDef;
        // Top-level layouts are named below HierarchicName.ROOT, nested ones extend the parent's
        // name, and the id joins the parts with dots.
        this.name = new HierarchicName(parentLayoutDef == null ? HierarchicName.ROOT : parentLayoutDef.getName(), name);
        this.nameStr = this.name.toString(".");
    }

    public LayoutDefinition getParentLayoutDefinition() {
        return parentLayoutDefinition;
    }

    /**
     * determine whether this LayoutDefinition is nested direkt in a LayoutContainer
     */
    public boolean hasParentLayoutContainer() {
        // True only when the direct parent is a CONTAINER; a parent GROUP or no parent gives
        // false.
        return parentLayoutDefinition != null && parentLayoutDefinition.layoutType == LayoutType.CONTAINER;
    }

    public boolean isType(LayoutType type) {
        return type == layoutType;
    }

    public HierarchicName getName() {
        return name;
    }

    public String getId() {
        return nameStr;
    }

    public String getLocalName() {
        return name.getLocalName();
    }

    @Override
    public String toString() {
        return "LayoutDefinition@" + Integer.toHexString(hashCode()) + " " + layoutType + ":" + getName();
    }

    public void setLabelKey(String labelKey) {
        // A null key is set with a null bundle, so the form's i18n bundle is fetched only for a
        // real key.
        if (labelKey == null) {
            label.setI18nMessage(labelKey, null);
        } else {
            label.setI18nMessage(labelKey, formDefinition.getI18nBundle());
        }
    }

    public void setLabel(String lang, String text) {
        label.setText(lang, text);
    }

    public String[] getLabel(Locale locale) {
        return label.getText(locale);
    }

    public String getCustomStyleClass() {
        return styleClass;
    }

    /**
     * whether this container or group start in a new line in the html page
     * @return
     */
    public boolean startsInNewLine() {
        String style = getCustomStyleClass();
        // No custom style means a new line; otherwise either marker class keeps the element on the
        // current line or in an extra column.
        return style == null || !(style.contains("fe_same_line") || style.contains("fe_additional_column"));
    }

    public void setCustomStyleClass(String styleClass) {
        this.styleClass = styleClass;
    }

    public void addCustomStyleClass(String styleClass) {
        // Appends with a single space, so adding "b" to "a" gives "a b"; an empty or null current
        // value is replaced.
        if (Strings.isEmpty(this.styleClass)) {
            this.styleClass = styleClass;
        } else {
            this.styleClass += " " + styleClass;
        }
    }

    /**
     * register this LayoutDefinition for a group
     */
    void registerInGroup(HierarchicName parentComponentName, FormDefinition formDefinition) throws DefinitionException {
        // Ancestors are registered first with the same group and form, so a whole chain is checked
        // from the root down.
        if (parentLayoutDefinition != null && !parentLayoutDefinition.isRegistered()) {
            parentLayoutDefinition.registerInGroup(parentComponentName, formDefinition);
        }
        // Throws before the field is set, so a failed registration leaves the earlier group in
        // place.
        assertParentGroup(parentComponentName, formDefinition);
        this.parentGroupName = parentComponentName;
    }

    void assertParentGroup(HierarchicName parentComponentName, FormDefinition formDefinition) throws DefinitionException {
        // Registering again for the same group passes; only a different group fails.
        if (parentGroupName != null && !parentComponentName.equals(parentGroupName)) {
            throw new DefinitionException(layoutType.toString() + " '" + label.getTextAsString(null, ' ') + "' is already registerd for group " + parentGroupName +
                    ".\nTried to register for group " + parentComponentName);
        }

        // Compared by identity, so an equal but distinct FormDefinition instance also fails.
        if (formDefinition != this.formDefinition) {
            throw new DefinitionException(layoutType.toString() + " '" + label.getTextAsString(null, ' ') + "' is already registerd for form " + this.formDefinition.getFormName() +
                    ".\nTried to register for form " + (formDefinition != null ? formDefinition.getFormName() : "<null>"));
        }
    }

    /**
     * whether this LayoutDefinition has been registered for a group yet
     *
     * @return
     */
    boolean isRegistered() {
        return parentGroupName != null;
    }

    //====================================================================================================================================================
    // renderer
    //====================================================================================================================================================

    public void setRenderer(RenderType forType, LayoutRenderer renderer) {
        if (renderer != null) {
            // Without an explicit type, an HTML layout renderer is filed under HTML; any other
            // renderer is stored under a null key.
            if (forType == null && renderer instanceof HtmlLayoutRenderer) {
                forType = RenderType.HTML;
            }
            type2renderer.put(forType, renderer);
            // The form is told about every renderer stored here.
            registerRenderer(renderer);
        }
    }

    private void registerRenderer(LayoutRenderer renderer) {
        formDefinition.registerRenderer(renderer);
    }

    /**
     * Builds the ancestor chain root first, ending with this element, and omits without and all
     * its ancestors. Example with chain A, B, C where this is C and without is B: A and B are
     * skipped, giving [C].
     */
    public List<LayoutDefinition> getAsList(LayoutDefinition without) {
        List<LayoutDefinition> list;
        if (parentLayoutDefinition == null) {
            list = new ArrayList<>(2);
        } else {
            list = parentLayoutDefinition.getAsList(without);
        }
        // containsInList walks from without up through its parents looking for this element.
        if (without == null || !without.containsInList(this)) {
            list.add(this);
        }
        return list;
    }

    private boolean containsInList(LayoutDefinition layoutDefinition) {
        if (layoutDefinition == this) {
            return true;
        }
        if (this.getParentLayoutDefinition() == null) {
            return false;
        }

        return this.getParentLayoutDefinition().containsInList(layoutDefinition);
    }

    public LayoutRenderer getLayoutRenderer(RenderType renderType) {
        // check if layout element needs own render for given type
        LayoutRenderer definedRenderer = type2renderer.get(renderType);
        if (definedRenderer != null) {
            return definedRenderer;
        }

        // fall back to the common child renderer of the parent layout element
        if (parentLayoutDefinition != null) {
            // If the parent itself cannot resolve a renderer, its RuntimeException propagates from
            // here.
            LayoutRenderer parentRenderer = parentLayoutDefinition.getLayoutRenderer(renderType);
            // The child renderer is derived from the parent's renderer; null means there is no
            // common child renderer and the lookup falls through to the exception.
            LayoutRenderer childRenderer = RendererFactory.getCommonChildLayoutRenderer(parentRenderer);
            if (childRenderer != null) {
                return childRenderer;
            }
        }

        // Reached when there is no own renderer and either no parent or no common child renderer.
        throw new RuntimeException("No LayoutRenderer defined for " +
                "layout element " + getId() + " and render type " + renderType + ".");
    }

    /**
     * parse layout-renderer definition within layout
     * examples:
     * <p/>
     * [group|component]
     * <layout>
     * <layout-group id="lay-group-02" label="Group 02" localKey="textVarset">
     * <layout-renderer class="de.obvetec.forms.render.html.HtmlGridLayoutRenderer">
     * <param name="columns" value="5"/>
     * <param name="distribute-normal" value="false"/>
     * </layout-renderer>
     * <merker merker="Q1" />
     * <merker id="M1" merker="Q1" />
     * </layout-group>
     * </layout>
     * ...
     *
     * @param parser
     * @throws DefinitionException
     * @throws XMLStreamException
     */
    void parseLayoutRenderer(XMLStreamReader parser) throws DefinitionException, XMLStreamException {
        // Both attributes may be absent; the render type is resolved together with the form and
        // the class name.
        String className = parser.getAttributeValue(null, "class");
        String renderTypeAttr = parser.getAttributeValue(null, "type");
        try {

            LayoutRenderer renderer = null;

            RenderType renderType = ComponentDefinition.getRenderType(renderTypeAttr, formDefinition, className);

            if (className == null) {

                // Inheritance applies only directly inside a layout container; a layout nested in
                // a group or at top level skips it.
                if (hasParentLayoutContainer()) {

                    // inherit from nearest parent layout
                    renderer = parentLayoutDefinition.getLayoutRenderer(renderType).createNewChildLayoutRenderer();
                }

                // if inheritance failed or no parent layout defined => use global default for renderer type
                if (renderer == null) {
                    // Defaults exist only for HTML: a container gets tabs, a group a flat layout;
                    // for other render types the renderer stays null.
                    if (renderType == RenderType.HTML) {
                        if (layoutType == LayoutType.CONTAINER) {
                            renderer = new TabLayoutRenderer();
                        } else {
                            renderer = new FlatLayoutRenderer();
                        }

                    }
                }

            } else {
                renderer = RendererFactory.createLayoutRenderer(renderType, className);
            }

            DefinitionContext definitionContext = formDefinition.getDefinitionContext();
            // Param child elements are parsed against the renderer and applied to it before it is
            // stored.
            List<DefinitionFactory.ParameterDefinition> parameterDefinitions = DefinitionFactory.parseParameterDefinitions(parser, renderer, definitionContext);
            for (DefinitionFactory.ParameterDefinition parameterDefinition : parameterDefinitions) {
                DefinitionFactory.setParameterDefinition(renderer, parameterDefinition, definitionContext);
            }

            // A null renderer is dropped by setRenderer, so nothing is stored or registered.
            setRenderer(renderType, renderer);
        }
        catch (Throwable t) {
            // Any failure, including a DefinitionException from the calls above, is rewrapped with
            // the class name, which is null when no class attribute was given.
            throw new DefinitionException("could not create instance for layout renderer " + className, t);
        }
    }
}
