/*
 * Lets a renderer be given, and report, its TextSuggestor class.
 */
package de.obvetec.forms.render;

import de.obvetec.forms.type.TextSuggestor;

public interface SuggestorRenderer
{
    public void setSuggestorClass(Class<TextSuggestor> suggestorClass);
    public Class<TextSuggestor> getSuggestorClass();
}
