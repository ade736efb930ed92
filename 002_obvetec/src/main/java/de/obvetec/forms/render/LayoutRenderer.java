/*
 * Base class for layout renderers. It offers a hook for creating child layout renderers and keeps
 * per-layout render state in the LayoutContext, creating that state on first use through
 * createRenderState. Both hooks return null here.
 */
package de.obvetec.forms.render;

import de.obvetec.forms.LayoutContext;
import de.obvetec.forms.ParameterConfiguration;

public abstract class LayoutRenderer<R extends LayoutRenderer> extends ParameterConfiguration
{
    public R createNewChildLayoutRenderer()
    {
	return null;
    }

    protected final Object getOrCreateRenderState(LayoutContext layoutContext)
    {
	// The state lives in the layout context, so each layout keeps its own state and the renderer
	// holds none.
	Object state = layoutContext.getLayoutRenderState();
	if (state == null)
	{
	    // A null from createRenderState is stored but counts as absent, so it is requested again
	    // on the next call.
	    state = createRenderState(layoutContext);
	    layoutContext.setLayoutRenderState(state);
	}
	return state;
    }

    protected Object createRenderState(LayoutContext layoutContext)
    {
	return null;
    }
}
