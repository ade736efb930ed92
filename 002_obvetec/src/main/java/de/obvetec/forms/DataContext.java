/*
 * Abstract view of one component's data for validators and converters. It exposes the current,
 * first and old values, runtime parameters, locale, hidden and readonly state, and connector
 * configuration. It also lets code look up other components' contexts by hierarchic name.
 */
package de.obvetec.forms;

import de.obvetec.forms.connector.ConnectorConfiguration;
import de.obvetec.forms.converter.ComponentConverter;
import de.obvetec.forms.type.I18nProvider;
import de.obvetec.util.naming.HierarchicName;

import java.util.Locale;

public abstract class DataContext implements I18nProvider {

    public abstract DataContext getDataContext(HierarchicName name);

    /**
     * Relative names are resolved against this context's instance name. Without an instance name
     * only absolute names are accepted; otherwise a RuntimeException is thrown.
     */
    public final DataContext getReferredDataContext(HierarchicName referredName) {
        HierarchicName instanceName = getInstanceName();
        if (instanceName != null)
            referredName = instanceName.makeAbsoluteName(referredName);
        else if (!referredName.isAbsoluteName())
            throw new RuntimeException("name of referred component must be absolute " +
                                       "if used outside of a componente instance (" + referredName + ")");
        return getDataContext(referredName);
    }

    public abstract HierarchicName getInstanceName();

    public abstract Object getValue();

    public abstract Object getFirstValue();

    public abstract Object getOldValue();

    public abstract Object getRuntimeParameter(String key);

    /**
     * Returns the last array index of the instance name, or null when the name has none; expects a
     * non-null instance name.
     */
    public final Integer getParentRowIndex() {
        HierarchicName instanceName = getInstanceName();
        if (instanceName.hasArrayElements())
            return instanceName.getLastArrayIndex();
        return null;
    }

    public abstract Locale getLocale();

    public abstract boolean isEmpty();

    public abstract ComponentConverter getConverter();

    public abstract String getComponentType();

    public abstract Class getComponentClass();

    public abstract boolean isHidden();

    public abstract boolean isReadonly();

    public abstract ConnectorConfiguration getConnectorConfig(String configName);
}
