/*
 * Turns a web colour string into an RGBColor: the static table maps each colour name to six hex
 * digits, and parseColor trims and lower-cases the input, swaps a known name for its digits or
 * drops a leading '#', requires exactly six hex digits and reads them as three two-digit channels.
 */
package de.obvetec.j2ee;

import de.obvetec.util.RGBColor;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * Parses web colour notations: "#rrggbb", "rrggbb" and the sixteen HTML colour names.
 */
public class WebColors
{
	private final static Map<String, String> names = new HashMap<String, String>();

	static
	{
		String[] table = { "black", "000000", "silver", "c0c0c0", "gray", "808080", "white", "ffffff",
				"maroon", "800000", "red", "ff0000", "purple", "800080", "fuchsia", "ff00ff",
				"green", "008000", "lime", "00ff00", "olive", "808000", "yellow", "ffff00",
				"navy", "000080", "blue", "0000ff", "teal", "008080", "aqua", "00ffff" };
		for (int i = 0; i < table.length; i += 2)
			names.put(table[i], table[i + 1]);
	}

	public static RGBColor parseColor(String color) throws ParseException
	{
		// A null color throws NullPointerException here; trimming and lower-casing let " #1A2B3C "
		// and "Red" match.
		String hex = color.trim().toLowerCase();
		if (names.containsKey(hex))
			hex = names.get(hex);
		else if (hex.startsWith("#"))
			hex = hex.substring(1);
		// Names are looked up before the '#' is stripped, so "#red" fails here, as does the
		// three-digit form "#abc".
		if (!hex.matches("[0-9a-f]{6}"))
			throw new ParseException("invalid color: " + color, 0);
		RGBColor rgb = new RGBColor();
		// For "1a2b3c" the channels are red 26, green 43 and blue 60.
		rgb.setRed(Integer.valueOf(hex.substring(0, 2), 16));
		rgb.setGreen(Integer.valueOf(hex.substring(2, 4), 16));
		rgb.setBlue(Integer.valueOf(hex.substring(4, 6), 16));
		return rgb;
	}
}
