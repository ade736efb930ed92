/*
 * Pairs a component id, fixed at construction, with a RepeatModifier.Modifier that stays null
 * until setModifier is called.
 */
package de.obvetec.forms.type;

public class AutomaticAction {

	private final String componentId;
	private RepeatModifier.Modifier modifier;

	public AutomaticAction( final String componentId ) {
		this.componentId = componentId;
	}

	public void setModifier( RepeatModifier.Modifier modifier ) {
		this.modifier = modifier;
	}

	public String getComponentId() {
		return componentId;
	}

	public RepeatModifier.Modifier getModifier() {
		return modifier;
	}
}
