package de.obvetec.forms.type;

import de.obvetec.forms.DynamicParameterConfiguration;
import de.obvetec.forms.DynamicParameters;
import de.obvetec.forms.ParameterConfiguration;
import de.obvetec.util.naming.HierarchicName;

import java.util.List;

/**
 * Trait-Klasse für Komponentenkonfigurationen, welche dynamische Parameter nutzen <i>können</i>.
 *
 */
public class DynamicParameterConfigurable {

	/**
	 * A single configuration object backs all three getters below, seen either through an
	 * interface or as the concrete class.
	 */
	private final DynamicParameterConfiguration parameterConfig;

	public DynamicParameterConfigurable() {
		// Called from the constructor, so an override runs before the subclass's own fields are
		// initialised and must not depend on them.
		parameterConfig = createParameterConfiguration();
	}


	/**
	 * Factory für die interne DynamicParameterConfiguration
	 */
	protected DynamicParameterConfiguration createParameterConfiguration() {
		return new DynamicParameterConfiguration();
	}


	/**
	 * Liefert alle registrierten Komponentenabhängigkeiten
	 *
	 * @see DynamicParameters#getComponentDependencies()
	 * @return Abhängigkeiten zu anderen Komponenten oder leere Liste
	 */
	public List<HierarchicName> getComponentDependencies() {
		return parameterConfig.getComponentDependencies();
	}

	/**
	 * Zugriff auf die dynamische Parameterkonfiguration (als Interface)
	 *
	 * @see #getFixParameters()
	 * @return	Parameterkonfiguration
	 */
	public final DynamicParameters getParameters() {
		return parameterConfig;
	}

	/**
	 * Zugriff auf die Parameterkonfiguration (als Interface)
	 */
	public final ParameterConfiguration getFixParameters() {
		// The same instance as getParameters, seen through the fixed-parameter interface.
		return parameterConfig;
	}

	/**
	 * Zugriff auf die dynamische Parameterkonfiguration als konkrete Instanz
	 *
	 * @return	Parameterkonfiguration
	 */
	public final DynamicParameterConfiguration getParameterConfig() {
		return parameterConfig;
	}
}
