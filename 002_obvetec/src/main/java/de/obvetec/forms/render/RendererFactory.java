package de.obvetec.forms.render;

import de.obvetec.forms.ComponentProperties;
import de.obvetec.forms.EngineProperties;
import de.obvetec.forms.ParameterConfiguration;
import de.obvetec.util.PropertiesGroup;
import de.obvetec.util.ReflectionHelper;
import de.obvetec.util.TwoKeyMap;

import java.util.HashMap;
import java.util.Map;

/**
 * Factory for creating form renderer.
 */
public class RendererFactory
{
    /** The base package for all renderer classes must contains a sub-package
     *  named by the render engine definition (see
     *  {@link RenderType#getSubPackage()}). */
    public static final String DEFAULT_PACKAGE =
        RendererFactory.class.getPackage().getName();
    
    /** Cache for the default renderer objects of the component types. */
    private final static TwoKeyMap<RenderType, String, ComponentRenderer>
        defaultRenderer = new TwoKeyMap<RenderType, String, ComponentRenderer>();
    
    /**
     * One shared child layout renderer per parent layout class name, so all parents of the same
     * class share one child.
     */
    private static Map<String, LayoutRenderer> parentLayout2commonChild =
        new HashMap<String, LayoutRenderer>(4);
    
    // *************************************************************************
    // public creator methods
    // *************************************************************************
    /** Creates a new component renderer of the given type.
     *  @param renderType render engine where the renderer is for
     *  @param className the name of the renderer-class or the part of the
     *         name without the "Renderer"-suffix
     *  @return the created component renderer
     */
    @SuppressWarnings("unchecked")
    public static <R extends ComponentRenderer>
           R createRenderer(RenderType<R, ?> renderType, String className)
           throws ClassNotFoundException, IllegalAccessException,
                  InstantiationException
    {
        // With HTML this is "de.obvetec.forms.render.html.". Without a render type no default
        // package is passed to ReflectionHelper.
        String defaultPackage =
            (renderType == null) ? null :
            DEFAULT_PACKAGE + renderType.getSubPackage();

        /* map the alternative spelling to the renderer class name */
        if("DropDown".equals(className))
            className = "Dropdown";
        
        // className may be the full class name or the short part without the "Renderer" suffix,
        // e.g. "Text".
        Class<R> renderClass = (Class<R>)ReflectionHelper.getClassByName(
                                             className, defaultPackage,
                                             "Renderer");
        // The class needs an accessible no-argument constructor, otherwise InstantiationException
        // or IllegalAccessException is thrown to the caller.
        R renderer = renderClass.newInstance();
        // The parameter configuration object is passed rather than the renderer, so the renderer
        // class is given explicitly. Otherwise the defaults would be looked up under the
        // configuration object's class name.
        setDefaultParameter(renderer.getParameterConfig(), renderClass);
        return renderer;
    }

    /** Creates a new layout renderer of the given type.
     *  @param renderType render engine where the renderer is for
     *  @param className the name of the renderer-class or the part of the
     *         name without the "LayoutRenderer"-suffix
     *  @return the created layout renderer
     */
    @SuppressWarnings("unchecked")
    public static <L extends LayoutRenderer>
           L createLayoutRenderer(RenderType renderType, String className)
           throws ClassNotFoundException, IllegalAccessException,
                  InstantiationException
    {
        String defaultPackage =
            (renderType == null) ? null :
            DEFAULT_PACKAGE + renderType.getSubPackage();

        /* map the alternative spelling to the renderer class name */
        if("FieldSet".equals(className))
            className = "Fieldset";
        
        Class<L> renderClass = (Class<L>)ReflectionHelper.getClassByName(
                                             className, defaultPackage,
                                             "LayoutRenderer");
        L renderer = renderClass.newInstance();
        setDefaultParameter(renderer, null);
        return renderer;
    }

    /** Creates a new presenter of the given type.
     *  @param renderType render engine where the presenter is for
     *  @param className the name of the presenter-class or the part of the
     *         name without the "Presenter"-suffix
     *  @return the created presenter
     */
    @SuppressWarnings("unchecked")
    public static <P extends ElementPresenter>
           P createPresenter(RenderType<?, P> renderType, String className)
           throws ClassNotFoundException, IllegalAccessException,
                  InstantiationException
    {
        String defaultPackage =
            (renderType == null) ? null :
            DEFAULT_PACKAGE + renderType.getSubPackage() + "presenter.";

        Class<P> renderClass = (Class<P>)ReflectionHelper.getClassByName(
                                             className, defaultPackage,
                                             "Presenter");
        P presenter = renderClass.newInstance();
        setDefaultParameter(presenter, null);
        return presenter;
    }

    /**
     * Sets the default parameter of the given renderer object.
     * @param instance renderer (LayoutRenderer, Presenter, ...)
     * @param clazz class with the correct name for the renderer parameter.
     *        When <code>clazz</code> is null, the class of the renderer
     *        instance is used instead.
     */
    private static void setDefaultParameter(Object instance, Class clazz)
    {
        // Instances that are not a ParameterConfiguration are left without default parameters.
        if(instance instanceof ParameterConfiguration)
        {
            String className = clazz != null ? clazz.getName()
                                             : instance.getClass().getName();
            PropertiesGroup rendererConfig = EngineProperties.getInstance()
                .getRendererParameter(className);
            // Only the "parameter" subgroup of the renderer configuration becomes the default
            // parameters.
            PropertiesGroup rendererParameter = rendererConfig.getPropertiesGroup(
                "parameter");
            ((ParameterConfiguration)instance).setDefaultParameter(rendererParameter);
        }
    }
    
    // *************************************************************************
    // public renderer reader methods
    // *************************************************************************
    /** Returns the default component renderer of the specified component type. */
    public static <R extends ComponentRenderer> R getDefaultRenderer(
           RenderType<R, ?> type, String componentType)
           throws ClassNotFoundException, IllegalAccessException,
                  InstantiationException
    {
        // Renderers are shared per (render type, component type): after the first call the same
        // instance is returned. If creation throws, nothing is cached.
        R renderer = (R)defaultRenderer.get(type, componentType);
        if(renderer == null)
        {
            // the default renderer for the specified component type does not
            // exist, so create a new one
            renderer = createDefaultRenderer(type, componentType);
            // store the new renderer
            defaultRenderer.put(type, componentType, renderer);
        }

        return renderer;
    }
    
    /** Creates a new default component renderer of the given type.
     *  This method is called by {@link #getDefaultRenderer(RenderType, String)}. */
    public static <R extends ComponentRenderer>
           R createDefaultRenderer(RenderType<R, ?> type, String componentType)
           throws ClassNotFoundException, IllegalAccessException,
                  InstantiationException
    {
        ComponentProperties componentProperties = EngineProperties.getInstance().getComponentProperties(componentType);
        String renderClassName = componentProperties.getRendererClassName(type);
        // Fallback order: the configured class name, then for HTML a built-in mapping, for any
        // other type TextRenderer.
        if(renderClassName == null)
        {
            if(type == RenderType.HTML)
            {
                if("date".  equals(componentType) ||
                   "time".  equals(componentType) ||
                   "datetime".equals(componentType) ||
                   "timecontrol".equals(componentType)   ||
                   "duration".equals(componentType) ||
                   "integer".equals(componentType) ||
                   "long".   equals(componentType) ||
                   "double". equals(componentType) ||
                   "position".equals(componentType))
                {
                    renderClassName = "TextRenderer";
                }
                else if("boolean".equals(componentType))
                    renderClassName = "DropdownRenderer";
                else if("select".equals(componentType))
                    renderClassName = "DropdownRenderer";
                else if("multiselect".equals(componentType) ||
                        "integer-list".equals(componentType) ||
                        "long-list".equals(componentType))
                {
                    renderClassName = "ListboxRenderer";
                }
                else if("binary".equals(componentType))
                    renderClassName = "UploadRenderer";
                else if("repeat".equals(componentType))
                    renderClassName = "RepeatGroupRenderer";
            }
            else
            {
                /* set default renderer to TextRenderer */
                renderClassName = "TextRenderer";
            }
        }
        // Reached only for HTML component types outside the mapping above. The name is built from
        // componentType and "Renderer".
        if(renderClassName == null)
        {
            renderClassName = ReflectionHelper.makeCamelHumps(null,
                                  new String[] { componentType, "Renderer" });
        }
        return RendererFactory.createRenderer(type, renderClassName);
    }
    
    public static LayoutRenderer getCommonChildLayoutRenderer(
        LayoutRenderer parentLayoutRenderer)
    {
        if(parentLayoutRenderer == null)
            return null;
        
        String parentClass = parentLayoutRenderer.getClass().getName();
        LayoutRenderer commonChildRenderer =
            parentLayout2commonChild.get(parentClass);
        // A null child renderer is not cached, so the parent is asked again on the next call.
        if(commonChildRenderer == null)
        {
            commonChildRenderer =
                parentLayoutRenderer.createNewChildLayoutRenderer();
            if(commonChildRenderer != null)
                parentLayout2commonChild.put(parentClass, commonChildRenderer);
        }
        return commonChildRenderer;
    }
}
