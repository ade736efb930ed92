package de.obvetec.util.json;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * A JSON object of string, object and string list values that writes itself as JSON text into a servlet response.
 */
public class JSONObject {

	/** the entries in insertion order; values are String, JSONObject or a list of strings */
	private final Map<String, Object> entries = new LinkedHashMap<String, Object>();

	/**
	 * Sets a string value, replacing a former value.
	 *
	 * @param key the key
	 * @param value the value, null is written as JSON null
	 */
	public void put(String key, String value) {
		entries.put(key, value);
	}

	/**
	 * Sets an object value, replacing a former value. The object is kept by reference.
	 *
	 * @param key the key
	 * @param value the value
	 */
	public void put(String key, JSONObject value) {
		entries.put(key, value);
	}

	/**
	 * Sets a list value written as JSON array.
	 *
	 * @param key the key
	 * @param values the values
	 */
	public void put(String key, List<String> values) {
		entries.put(key, values);
	}

	/**
	 * Merges the entries of <code>value</code> into the object stored under <code>key</code>, which is created if
	 * absent. Nested objects are merged the same way; <code>value</code> itself is never stored or changed.
	 *
	 * @param key the key
	 * @param value the entries to merge, null to do nothing
	 */
	public void add(String key, JSONObject value) {
		if (value == null)
			return;
		JSONObject target = getOrCreate(key);
		for (Map.Entry<String, Object> entry : value.entries.entrySet()) {
			if (entry.getValue() instanceof JSONObject)
				target.add(entry.getKey(), (JSONObject) entry.getValue());
			else
				target.entries.put(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Sets <code>subKey</code> to <code>value</code> in the object stored under <code>key</code>, which is
	 * created if absent.
	 *
	 * @param key the key of the nested object
	 * @param subKey the key within the nested object
	 * @param value the value
	 */
	public void add(String key, String subKey, String value) {
		getOrCreate(key).put(subKey, value);
	}

	private JSONObject getOrCreate(String key) {
		Object current = entries.get(key);
		if (current instanceof JSONObject)
			return (JSONObject) current;
		JSONObject created = new JSONObject();
		entries.put(key, created);
		return created;
	}

	/**
	 * @param key the key
	 * @return true if the key has a value
	 */
	public boolean contains(String key) {
		return entries.containsKey(key);
	}

	/**
	 * @return true if there is no entry
	 */
	public boolean isEmpty() {
		return entries.isEmpty();
	}

	/**
	 * @return the compact JSON text
	 */
	@Override
	public String toString() {
		StringBuilder out = new StringBuilder();
		write(out, this, null);
		return out.toString();
	}

	/**
	 * @return the JSON text indented by two spaces per level, one entry a line
	 */
	public String toFormattedString() {
		StringBuilder out = new StringBuilder();
		write(out, this, "\n");
		return out.toString();
	}

	/**
	 * Writes the JSON text as the response body with content type <code>application/json</code>.
	 *
	 * @param response the response
	 * @param encoding the character encoding
	 * @throws IOException if writing fails
	 */
	public void writeToResponse(HttpServletResponse response, String encoding) throws IOException {
		write(response, toString(), encoding);
	}

	/**
	 * Writes the empty JSON object <code>{}</code> as the response body.
	 *
	 * @param response the response
	 * @param encoding the character encoding
	 * @throws IOException if writing fails
	 */
	public static void writeEmptyToResponse(HttpServletResponse response, String encoding) throws IOException {
		write(response, "{}", encoding);
	}

	private static void write(HttpServletResponse response, String json, String encoding) throws IOException {
		byte[] bytes = json.getBytes(encoding);
		response.setContentType("application/json; charset=" + encoding);
		response.setContentLength(bytes.length);
		OutputStream out = response.getOutputStream();
		out.write(bytes);
		out.flush();
	}

	/**
	 * Writes a value; <code>indent</code> is null for compact output, otherwise the line break and indentation
	 * of the current level.
	 */
	private static void write(StringBuilder out, Object value, String indent) {
		if (value == null) {
			out.append("null");
		} else if (value instanceof JSONObject) {
			Map<String, Object> map = ((JSONObject) value).entries;
			out.append('{');
			String inner = indent == null ? null : indent + "  ";
			for (Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, Object> entry = it.next();
				if (inner != null)
					out.append(inner);
				writeString(out, entry.getKey());
				out.append(inner == null ? ":" : ": ");
				write(out, entry.getValue(), inner);
				if (it.hasNext())
					out.append(',');
			}
			if (indent != null && !map.isEmpty())
				out.append(indent);
			out.append('}');
		} else if (value instanceof Collection) {
			Object[] items = ((Collection) value).toArray();
			out.append('[');
			for (int i = 0; i < items.length; i++) {
				if (i > 0)
					out.append(indent == null ? "," : ", ");
				write(out, items[i], indent);
			}
			out.append(']');
		} else {
			writeString(out, value.toString());
		}
	}

	private static void writeString(StringBuilder out, String s) {
		out.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '"': out.append("\\\""); break;
				case '\\': out.append("\\\\"); break;
				case '\n': out.append("\\n"); break;
				case '\r': out.append("\\r"); break;
				case '\t': out.append("\\t"); break;
				case '\b': out.append("\\b"); break;
				case '\f': out.append("\\f"); break;
				default:
					// control characters and the line separators that JavaScript's eval rejects
					if (c < 0x20 || c == '\u2028' || c == '\u2029')
						out.append(String.format("\\u%04x", (int) c));
					else
						out.append(c);
			}
		}
		out.append('"');
	}
}
