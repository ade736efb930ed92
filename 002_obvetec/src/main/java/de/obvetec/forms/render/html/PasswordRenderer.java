package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.ComponentDefinition;
import de.obvetec.forms.EngineProperties;
import de.obvetec.forms.render.RendererException;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * Renderer für ein Passwortfeld
 */
public class PasswordRenderer extends HtmlComponentRenderer<String> implements ReadonlyRenderer {

	/** "Browser Autocomplete deaktivieren"-Konfiguration */
	public static final String PARAM_DISABLE_AUTOCOMPLETE = "browser-autocomplete";

	protected void renderFields(String componentRenderId, String outputValue, boolean readonly, Locale locale,
								ComponentContext componentContext, XHTMLWriter out)
			throws XMLStreamException, RendererException {
		// Decided per component definition, because the result depends on whether its value
		// affects other components.
		boolean disableAutocomplete = isDisableAutocomplete(componentContext.getComponentDefinition(), this);
		if (disableAutocomplete) {
			// Firefox-Hack um HTML-Autocomplete zu verhindern:
			// Ein extra Feld direkt vor dem Password-input versteckt das Feld für den Benutzernamen, den der
			// Autocomplete-Mechnismus sonst automatisch vorausfüllt
			String dummyName = "dummy_" + componentRenderId;
			// The hidden dummy input must come directly before the password input.
			out.writeInputElement("text", dummyName, dummyName, "dummy");
			out.writeStyleAttribute("display: none");
		}
		// The value argument is null, so the current password is never written into the page.
		out.writeInputElement("password", componentRenderId, componentRenderId, null);
		// Readonly disables the field rather than leaving it out.
		out.writeDisabledAttribute(readonly);
		writeOnChange(out, null);
		// Written after the input, so the script follows it in the page.
		if (disableAutocomplete) {
			out.writeJavaScriptBlock("fe_disableAutocomplete('" + componentRenderId +"')");
		}
	}

	/** Lesen, ob HTML-Autocomplete verhindert werden soll */
	static boolean isDisableAutocomplete(ComponentDefinition componentDef, HtmlComponentRenderer renderer) {
		// The field parameter overrides the engine-wide default. "false"/"off" disable
		// autocomplete, "true"/"on" allow it, and anything else, including null, decides by
		// hasValueAffectedActions.
		String autocomplete = renderer.getFixParameters().getParameter(PARAM_DISABLE_AUTOCOMPLETE, EngineProperties.getInstance().getHtmlBrowserAutocomplete());
		if ("false".equals(autocomplete) || "off".equals(autocomplete)) {
			// "false"/"off": Autocomplete für dieses Feld verhindern
			return true;
		}
		boolean hasAffectedAction = componentDef.hasValueAffectedActions();
		if ("true".equals(autocomplete) || "on".equals(autocomplete)) {
			if (hasAffectedAction) {
				logger.warn("Value of compnent "+componentDef.getName()+" affects other component. Browser autocomplete " +
						"should be disabled for this component.");
			}
			return false;
		}

		// sonst Autocomplete nur verhindern, wenn der Wert sich auf andere Komponenten auswirkt
		return hasAffectedAction;
	}

	protected HtmlComponentRenderer.UpdateType getUpdateType() {
		// nur Wert aktualisieren
		return UpdateType.VALUE;
	}
}
