package de.obvetec.util.naming;

import de.obvetec.util.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Immutable path of component names, absolute (from the form root) or relative. Each segment may
 * carry a repeat row index, the all-rows marker or the array definition marker.
 * <p>
 * String form: segments joined by the separator ('/' by default), absolute names start with '/'
 * in toString(). A row index follows its segment as an element of its own, the all-rows marker
 * is written "*", the definition marker is not written: "/order/items/3/price",
 * "order.items.3.price" (separator '.'), "/order/items/*&#47;price". Parsing reads a numeric or
 * "*" element as the marker of the segment before it; "items[3]", "items[*]" and "items[]" (array
 * definition) are accepted as well.
 */
public final class HierarchicName {

	/** Marker of a segment without array element. */
	private static final int NONE = -1;
	/** Marker of a segment addressing all rows. */
	private static final int ALL = -2;
	/** Marker of an array definition segment (a repeat without row). */
	private static final int DEFINITION = -3;

	/**
	 * The form root: absolute, depth 0.
	 */
	public static final HierarchicName ROOT = new HierarchicName(true, new String[0], new int[0]);

	private final boolean absolute;
	private final String[] names;
	/**
	 * Row index (0 or more) or marker of each segment.
	 */
	private final int[] indexes;

	private HierarchicName(boolean absolute, String[] names, int[] indexes) {
		this.absolute = absolute;
		this.names = names;
		this.indexes = indexes;
	}

	/**
	 * Parses a name with '/' as separator; a leading '/' makes it absolute.
	 */
	public HierarchicName(String name) {
		this(name, "/");
	}

	/**
	 * Parses a name with the given separator; a leading separator makes it absolute.
	 */
	public HierarchicName(String name, String separator) {
		List<String> nameList = new ArrayList<String>();
		List<Integer> indexList = new ArrayList<Integer>();
		for (String part : Strings.splitToArray(name, new String[] { separator })) {
			int last = nameList.size() - 1;
			int open = part.indexOf('[');
			if (part.length() == 0) continue;
			if (last >= 0 && indexList.get(last) == NONE && (part.equals("*") || isDigits(part))) {
				indexList.set(last, parseMarker(part));
			} else if (open > 0 && part.endsWith("]")) {
				nameList.add(part.substring(0, open));
				indexList.add(parseMarker(part.substring(open + 1, part.length() - 1)));
			} else {
				nameList.add(part);
				indexList.add(NONE);
			}
		}
		this.absolute = name.startsWith(separator);
		this.names = nameList.toArray(new String[nameList.size()]);
		this.indexes = new int[names.length];
		for (int i = 0; i < indexes.length; i++) {
			indexes[i] = indexList.get(i);
		}
	}

	/**
	 * Parses the name ('/' separator) and sets the row index of its last segment, replacing an
	 * index it had.
	 */
	public HierarchicName(String name, int index) {
		this(name);
		indexes[indexes.length - 1] = index;
	}

	/**
	 * Child name; a null parent means the form root.
	 */
	public HierarchicName(HierarchicName parent, String localName) {
		this(parent, localName, NONE);
	}

	/**
	 * Child name; isArray marks it as an array definition (a repeat).
	 */
	public HierarchicName(HierarchicName parent, String localName, boolean isArray) {
		this(parent, localName, isArray ? DEFINITION : NONE);
	}

	/**
	 * Child name with a row index, or addressing all rows if allElements is set.
	 */
	public HierarchicName(HierarchicName parent, String localName, int index, boolean allElements) {
		this(parent, localName, allElements ? ALL : index);
	}

	private HierarchicName(HierarchicName parent, String localName, int marker) {
		if (parent == null) parent = ROOT;
		this.absolute = parent.absolute;
		this.names = Arrays.copyOf(parent.names, parent.names.length + 1);
		this.indexes = Arrays.copyOf(parent.indexes, parent.indexes.length + 1);
		names[names.length - 1] = localName;
		indexes[indexes.length - 1] = marker;
	}

	private static boolean isDigits(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) return false;
		}
		return true;
	}

	private static int parseMarker(String marker) {
		if (marker.length() == 0) return DEFINITION;
		return "*".equals(marker) ? ALL : Integer.parseInt(marker);
	}

	/**
	 * @return the segments from..to-1 as a name, absolute only if it starts at an absolute root
	 */
	private HierarchicName subName(int from, int to) {
		return new HierarchicName(absolute && from == 0, Arrays.copyOfRange(names, from, to), Arrays.copyOfRange(indexes, from, to));
	}

	/**
	 * @return the number of segments, 0 for the root
	 */
	public int depth() {
		return names.length;
	}

	/**
	 * @return the plain name of the last segment
	 */
	public String getLocalName() {
		return names.length == 0 ? null : names[names.length - 1];
	}

	/**
	 * @return all but the last segment (ROOT for a top-level absolute name), null for depth 0
	 */
	public HierarchicName getParentName() {
		return names.length == 0 ? null : subName(0, names.length - 1);
	}

	/**
	 * @return the plain name of the first segment
	 */
	public String getBaseName() {
		return names.length == 0 ? null : names[0];
	}

	/**
	 * @return true if the first segment has a row index, the all-rows or the definition marker
	 */
	public boolean baseIsArray() {
		return names.length > 0 && indexes[0] != NONE;
	}

	/**
	 * @return the row index of the first segment, -1 if it has none
	 */
	public int getBaseIndex() {
		return names.length > 0 && indexes[0] >= 0 ? indexes[0] : -1;
	}

	public boolean isBaseDefinitionName() {
		return names.length > 0 && indexes[0] == DEFINITION;
	}

	public boolean isBaseAllElementsName() {
		return names.length > 0 && indexes[0] == ALL;
	}

	/**
	 * @return the relative name without the first segment, null for depth 1 or less
	 */
	public HierarchicName getTailFromBase() {
		return names.length <= 1 ? null : subName(1, names.length);
	}

	/**
	 * @return the first segment (with its marker) as a name
	 */
	public HierarchicName getHeadName() {
		return subName(0, Math.min(1, names.length));
	}

	/**
	 * @return this name followed by the segments of tail; null gives this name
	 */
	public HierarchicName append(HierarchicName tail) {
		if (tail == null) return this;
		String[] newNames = Arrays.copyOf(names, names.length + tail.names.length);
		int[] newIndexes = Arrays.copyOf(indexes, indexes.length + tail.indexes.length);
		System.arraycopy(tail.names, 0, newNames, names.length, tail.names.length);
		System.arraycopy(tail.indexes, 0, newIndexes, indexes.length, tail.indexes.length);
		return new HierarchicName(absolute, newNames, newIndexes);
	}

	/**
	 * @return true if any segment has a row index
	 */
	public boolean hasArrayElements() {
		return getLastArrayIndex() != null;
	}

	/**
	 * @return the row index of the last segment that has one, or null
	 */
	public Integer getLastArrayIndex() {
		for (int i = indexes.length - 1; i >= 0; i--) {
			if (indexes[i] >= 0) return Integer.valueOf(indexes[i]);
		}
		return null;
	}

	public boolean isAbsoluteName() {
		return absolute;
	}

	/**
	 * Resolves a name referred to by the component with this name. A relative name is taken as a
	 * sibling path, i.e. resolved against this name's parent. Then, along the leading segments the
	 * result shares with this name, segments without row index take this name's row index, so a
	 * reference into the same repeat addresses the same row: "/items/3/price" resolves "amount"
	 * and "/items/amount" to "/items/3/amount". The last segment of the result is never given an
	 * index, so "/items" stays the repeat itself; "*" (all rows) is kept.
	 */
	public HierarchicName makeAbsoluteName(HierarchicName referred) {
		HierarchicName result = referred;
		if (!referred.absolute) result = (names.length == 0 ? this : getParentName()).append(referred);
		if (result.absolute != absolute) return result;
		int[] newIndexes = result.indexes.clone();
		for (int i = 0; i < names.length && i < newIndexes.length - 1 && names[i].equals(result.names[i]); i++) {
			if (indexes[i] >= 0 && (newIndexes[i] == NONE || newIndexes[i] == DEFINITION)) newIndexes[i] = indexes[i];
			else if (normalized(indexes[i]) != normalized(newIndexes[i])) break;
		}
		return new HierarchicName(result.absolute, result.names, newIndexes);
	}

	/**
	 * Called on the definition name of a component that another one depends on, with the
	 * dependent's definition name. The returned name, resolved with makeAbsoluteName against an
	 * instance name of this component, addresses the dependent in the same rows for the repeats
	 * both share, and in all rows of the repeats only the dependent lies in.
	 */
	public HierarchicName createIndexReference(HierarchicName dependentDefinitionName) {
		HierarchicName dependent = dependentDefinitionName;
		int[] newIndexes = dependent.indexes.clone();
		int i = 0;
		while (i < names.length && i < dependent.names.length && names[i].equals(dependent.names[i])) {
			i++;
		}
		for (; i < newIndexes.length - 1; i++) {
			if (newIndexes[i] != NONE) newIndexes[i] = ALL;
		}
		return new HierarchicName(dependent.absolute, dependent.names, newIndexes);
	}

	/**
	 * @return the segments joined by the separator, without leading separator; row indexes and
	 *         "*" follow their segment as separate elements
	 */
	public String toString(String separator) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < names.length; i++) {
			if (i > 0) result.append(separator);
			result.append(names[i]);
			if (indexes[i] >= 0) result.append(separator).append(indexes[i]);
			else if (indexes[i] == ALL) result.append(separator).append('*');
		}
		return result.toString();
	}

	/**
	 * @return the '/' form, with a leading '/' for absolute names, e.g. "/order/items/3/price"
	 */
	@Override
	public String toString() {
		return absolute ? "/" + toString("/") : toString("/");
	}

	/**
	 * The definition marker counts as no marker, so a definition name equals the same path
	 * parsed from text.
	 */
	private static int normalized(int index) {
		return index == DEFINITION ? NONE : index;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof HierarchicName)) return false;
		HierarchicName other = (HierarchicName) o;
		if (absolute != other.absolute || !Arrays.equals(names, other.names)) return false;
		for (int i = 0; i < indexes.length; i++) {
			if (normalized(indexes[i]) != normalized(other.indexes[i])) return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int hash = absolute ? 1 : 0;
		for (int i = 0; i < names.length; i++) {
			hash = 31 * (31 * hash + names[i].hashCode()) + normalized(indexes[i]);
		}
		return hash;
	}
}
