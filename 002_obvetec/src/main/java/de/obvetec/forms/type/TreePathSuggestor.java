/*
 * Suggests tree nodes whose values extend the typed text, matching case-insensitively. The search
 * starts at the root nodes of the context's option tree. A node whose value starts with the text
 * is added, and its children are searched after the rest of its level. A node whose value is a
 * prefix of the text is not added, but its children are searched at once. Every step stops once
 * the result reaches getMaxSuggestions.
 */
package de.obvetec.forms.type;

import de.obvetec.forms.ComponentContext;

import java.util.ArrayList;
import java.util.List;

public class TreePathSuggestor extends TextSuggestor
{
    public TreePathSuggestor(ComponentContext componentContext)
    {
        super(componentContext);
    }

    @Override
    public List<Option> getSuggestions(String currentText)
    {
        // Both the text and each node value are lower-cased, so "DE/B" matches a node "de/berlin";
        // empty text matches every node with a value.
        currentText = currentText.toLowerCase();
        TreeNodeFactory tree = getComponentContext().getOptionTree();
        List<Option> result = new ArrayList<Option>();
        List<Option> nodes = tree.getRootNodes();
        findPosiblePaths(result,currentText,nodes,tree);
        return result;
    }
    
    private void findPosiblePaths(List<Option> result, String currentText, List<Option> nodes, TreeNodeFactory tree)
    {
        List<Option> searchForChildren = new ArrayList<Option>(4);
        for (Option node: nodes)
        {
            String nodeValue = node.getValue();
            if (nodeValue == null)
            {
                continue;
            }
            nodeValue = nodeValue.toLowerCase();
            // Example: with text "de/b", root "de" fails this test but "de/b" starts with "de", so
            // its children are searched; a child "de/berlin" then matches and its own children are
            // queued.
            if (nodeValue.startsWith(currentText))
            {
                result.add(prepareOption(node));
                // The test is for equality, so a limit of zero or less never matches and the whole
                // tree is searched.
                if (result.size() == getMaxSuggestions())
                {
                    return;
                }
                searchForChildren.add(node);
            }
            else if (currentText.startsWith(nodeValue))
            {
                findPosiblePaths(result,currentText, tree.getChildNodes(node), tree);
                if (result.size() == getMaxSuggestions())
                {
                    return;
                }
            }
        }
        // Children of matching nodes are visited only after the whole current level, so shorter
        // matches come before longer ones from the same parent.
        for (Option forChildren: searchForChildren)
        {
            findPosiblePaths(result,currentText, tree.getChildNodes(forChildren), tree);
            if (result.size() == getMaxSuggestions())
            {
                return;
            }
        }
    }
    
    /**
     * Copies only the node value into a fresh Option, so the suggestion carries no label or style
     * of the tree node; subclasses can override this to keep more.
     */
    protected Option prepareOption(Option node)
    {
        return new Option(node.getValue());
    }
}
