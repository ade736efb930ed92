package de.obvetec.forms.render;

import de.obvetec.forms.DefinitionException;
import de.obvetec.forms.render.html.HtmlComponentRenderer;
import de.obvetec.forms.render.html.presenter.HtmlPresenter;
import de.obvetec.util.UniqueArrayList;

import java.util.List;

/**
 * Representers of the rendering engines
 */
public abstract class RenderType<R extends ComponentRenderer, P extends ElementPresenter>
{
    // *************************************************************************
    // types and fields
    // *************************************************************************
    private final String definitionName;
    private final String subPackage;
    /**
     * Filled by every constructor. It must be declared before HTML, because static fields
     * initialise in textual order and the HTML constructor adds to this list.
     */
    private static List<RenderType> values = new UniqueArrayList<RenderType>(2);
    
    // *************************************************************************
    // constructors and initialization
    // *************************************************************************
    public RenderType(String definitionName)
    {
        this.definitionName = definitionName;
        // "html" gives ".html.", so DEFAULT_PACKAGE + subPackage ends in a dot and the class name
        // can be appended directly.
        this.subPackage = "." + definitionName + ".";
        values.add(this);
    }
    
    // *************************************************************************
    // package general methods
    // *************************************************************************
    /** The package where the correct renderer of this type can be found.
     *  @see RendererFactory */
    protected String getSubPackage()
    {
        return subPackage;
    }
    
    // *************************************************************************
    // basic object methods
    // *************************************************************************
    @Override
    public boolean equals(Object obj)
    {
        // Equality goes by concrete class only, so two instances of the same subclass are the same
        // type. hashCode matches this.
        return obj != null && this.getClass().equals(obj.getClass());
    }
    
    @Override
    public int hashCode()
    {
        return this.getClass().hashCode();
    }
    
    @Override
    public String toString()
    {
        return definitionName;
    }
    
    // *************************************************************************
    // public value methods
    // *************************************************************************
    /** The all possible values of render types */
    protected static Iterable<RenderType> values()
    {
        return values;
    }
    
    /** Returns the render type with the given name. If the name is null, null
     *  is returned.
     */
    public static RenderType getType(String typeName) throws DefinitionException
    {
        // Null returns null, while an unknown name raises DefinitionException.
        if(typeName == null)
            return null;
        for(RenderType type : values())
            if(type.definitionName.equals(typeName))
                return type;
        throw new DefinitionException("unknown renderer type '" + typeName + "'");
    }
    
    // *************************************************************************
    // static values
    // *************************************************************************
    /** HTML representation of forms */
    public static final RenderType<HtmlComponentRenderer, HtmlPresenter> HTML
        = (RenderType<HtmlComponentRenderer, HtmlPresenter>) new HtmlRenderType();
    
    // *************************************************************************
    // internal RenderType values
    // *************************************************************************
    private final static class HtmlRenderType
        extends RenderType<HtmlComponentRenderer, HtmlPresenter>
    {
        public HtmlRenderType()
        {
            super("html");
        }
    }
}
