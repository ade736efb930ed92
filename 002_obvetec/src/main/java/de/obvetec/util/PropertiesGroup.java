package de.obvetec.util;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A view of the properties whose keys start with the group name and a dot, e.g. group "engine" reads
 * "engine.uploadLimit" as "uploadLimit". Sub groups extend the prefix and may contain dots themselves.
 */
public class PropertiesGroup {

	/** the properties with full keys */
	private final Map<String, String> properties;

	/** the key prefix including the trailing dot */
	private final String prefix;

	/**
	 * @param properties the properties with full keys; read on every access, so later changes are visible
	 * @param groupName the key prefix without the trailing dot
	 */
	public PropertiesGroup(Map<String, String> properties, String groupName) {
		this.properties = properties;
		this.prefix = groupName + ".";
	}

	/**
	 * @param key the key relative to this group, may be null
	 * @return the value, null if absent
	 */
	public String get(String key) {
		if (key == null)
			return null;
		return properties.get(prefix + key);
	}

	/**
	 * @param key the key relative to this group, compared ignoring case
	 * @return the value, null if absent
	 */
	public String getIgnoreCase(String key) {
		String fullKey = prefix + key;
		synchronized (properties) {
			for (Map.Entry<String, String> entry : properties.entrySet()) {
				if (entry.getKey().equalsIgnoreCase(fullKey))
					return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * @param subGroupName the name relative to this group, may contain dots
	 * @return the sub group, never null
	 */
	public PropertiesGroup getPropertiesGroup(String subGroupName) {
		return new PropertiesGroup(properties, prefix + subGroupName);
	}

	/**
	 * @return the distinct first key segments below this group which have further segments
	 */
	public Set<String> getAllSubGroupNames() {
		Set<String> names = new LinkedHashSet<String>();
		synchronized (properties) {
			for (String key : properties.keySet()) {
				if (key.startsWith(prefix)) {
					int dot = key.indexOf('.', prefix.length());
					if (dot > prefix.length())
						names.add(key.substring(prefix.length(), dot));
				}
			}
		}
		return names;
	}
}
