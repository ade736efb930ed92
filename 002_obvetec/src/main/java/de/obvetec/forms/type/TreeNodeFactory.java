package de.obvetec.forms.type;

import java.util.List;

/**
 * Navigates a tree of options; TreePathSuggestor walks it through getRootNodes and getChildNodes
 * only.
 */
public interface TreeNodeFactory
{
    public Option getNode(String valueString);
    
    public List<Option> getRootNodes();
    
    public List<Option> getChildNodes(Option node);
    
    public boolean isLeaf(Option node);
    
    public boolean hasChildNodes(Option node);
    
    public Option getParentNode(Option node);
}
