package de.obvetec.geo;

import java.text.ParseException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A position on the earth (WGS84 latitude and longitude) with text forms in decimal degrees, degrees and minutes,
 * degrees, minutes and seconds, and UTM.
 */
public class GlobalPosition {

	/** the text forms of a position */
	public enum Format {
		/** 48.137154\u00b0N 11.576124\u00b0E */
		DECIMAL,
		/** 48\u00b08.2292'N 11\u00b034.5674'E */
		DEGREES_MINUTES,
		/** 48\u00b08'13.75"N 11\u00b034'34.05"E */
		DEGREES_MINUTES_SECONDS,
		/** 32U 691608 5334760 (zone, latitude band, easting and northing in metres) */
		UTM,
		/** 48.137154,11.576124 as used in Google Maps URLs */
		DECIMAL_GOOGLE
	}

	private static final String NUM = "(\\d+(?:\\.\\d+)?)";

	/** one coordinate: hemisphere before or after, signed degrees, optional minutes and seconds */
	private static final String COORDINATE = "([NSEW])?\\s*([+-]?\\d+(?:\\.\\d+)?)\\s*\u00b0?\\s*(?:" + NUM
			+ "\\s*['\u2032]\\s*)?(?:" + NUM + "\\s*(?:\"|\u2033|'')\\s*)?([NSEW])?";

	/** two coordinates, separated by a comma, semicolon or blanks unless the first ends with a letter or sign */
	private static final Pattern LAT_LON = Pattern.compile("\\s*" + COORDINATE + "(?:\\s*[,;]\\s*|\\s+|(?<=[^\\d.]))"
			+ COORDINATE + "\\s*",
			Pattern.CASE_INSENSITIVE);

	private static final Pattern UTM = Pattern.compile("\\s*(\\d{1,2})\\s*([C-HJ-NP-X])\\s+" + NUM + "\\s+" + NUM + "\\s*",
			Pattern.CASE_INSENSITIVE);

	/** the UTM latitude bands from 80\u00b0S, 8\u00b0 each */
	private static final String BANDS = "CDEFGHJKLMNPQRSTUVWX";

	// WGS84 ellipsoid and UTM scale
	private static final double A = 6378137, F = 1 / 298.257223563, K0 = 0.9996;
	private static final double E2 = F * (2 - F), EP2 = E2 / (1 - E2);

	private final double latitude;

	private final double longitude;

	private GlobalPosition(double latitude, double longitude) {
		if (Double.isNaN(latitude) || Math.abs(latitude) > 90)
			throw new IllegalArgumentException("latitude out of range: " + latitude);
		if (Double.isNaN(longitude) || Math.abs(longitude) > 180)
			throw new IllegalArgumentException("longitude out of range: " + longitude);
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * Reads a position in any of the {@link Format}s. Latitude comes first unless the hemisphere letters say
	 * otherwise; without letters negative values mean south and west.
	 *
	 * @param text the position text
	 * @return the position
	 * @throws ParseException if the text has none of the forms
	 * @throws IllegalArgumentException if a value is out of range
	 */
	public static GlobalPosition parseGlobalPosition(String text) throws ParseException {
		Matcher m = UTM.matcher(text);
		if (m.matches())
			return fromUtm(Integer.parseInt(m.group(1)), Character.toUpperCase(m.group(2).charAt(0)),
					Double.parseDouble(m.group(3)), Double.parseDouble(m.group(4)));
		m = LAT_LON.matcher(text);
		if (!m.matches())
			throw new ParseException("invalid position '" + text + "'", 0);
		// groups 1 and 6 are letters before, 5 and 10 letters after a coordinate; in "N 48.2 E 11.5" the
		// letter after the first coordinate is the one before the second
		String[] letters = { m.group(1), m.group(5), m.group(6), m.group(10) };
		if (letters[0] != null && letters[1] != null && letters[2] == null) {
			letters[2] = letters[1];
			letters[1] = null;
		}
		if (letters[0] != null && letters[1] != null || letters[2] != null && letters[3] != null)
			throw new ParseException("two hemispheres for one coordinate in '" + text + "'", 0);
		char first = hemisphere(letters[0] != null ? letters[0] : letters[1]);
		char second = hemisphere(letters[2] != null ? letters[2] : letters[3]);
		double a = coordinate(m, 1, first);
		double b = coordinate(m, 6, second);
		if ("EW".indexOf(first) >= 0 || "NS".indexOf(second) >= 0) {
			if ("EW".indexOf(second) >= 0 || "NS".indexOf(first) >= 0)
				throw new ParseException("invalid hemispheres in '" + text + "'", 0);
			return new GlobalPosition(b, a);
		}
		return new GlobalPosition(a, b);
	}

	/** @return the upper case hemisphere letter, ' ' for none */
	private static char hemisphere(String letter) {
		return letter == null ? ' ' : Character.toUpperCase(letter.charAt(0));
	}

	private static double coordinate(Matcher m, int g, char hemisphere) {
		double degrees = Double.parseDouble(m.group(g + 1));
		double minutes = m.group(g + 2) == null ? 0 : Double.parseDouble(m.group(g + 2));
		double seconds = m.group(g + 3) == null ? 0 : Double.parseDouble(m.group(g + 3));
		if (minutes >= 60 || seconds >= 60)
			throw new IllegalArgumentException("minutes and seconds must be below 60");
		double value = Math.abs(degrees) + minutes / 60 + seconds / 3600;
		if (m.group(g + 1).startsWith("-"))
			value = -value;
		return hemisphere == 'S' || hemisphere == 'W' ? -value : value;
	}

	/**
	 * @return the position in the {@link Format#DECIMAL} form
	 */
	@Override
	public String toString() {
		return toString(null);
	}

	/**
	 * @param format the form, null for {@link Format#DECIMAL}
	 * @return the position as text
	 */
	public String toString(Format format) {
		char ns = latitude < 0 ? 'S' : 'N', ew = longitude < 0 ? 'W' : 'E';
		double lat = Math.abs(latitude), lon = Math.abs(longitude);
		if (format == null)
			format = Format.DECIMAL;
		switch (format) {
			case DECIMAL_GOOGLE:
				return String.format(Locale.US, "%.6f,%.6f", latitude, longitude);
			case DEGREES_MINUTES:
				return degreesMinutes(lat) + ns + " " + degreesMinutes(lon) + ew;
			case DEGREES_MINUTES_SECONDS:
				return degreesMinutesSeconds(lat) + ns + " " + degreesMinutesSeconds(lon) + ew;
			case UTM:
				return toUtm();
			default:
				return String.format(Locale.US, "%.6f\u00b0%c %.6f\u00b0%c", lat, ns, lon, ew);
		}
	}

	private static String degreesMinutes(double value) {
		long total = Math.round(value * 60 * 10000);
		return String.format(Locale.US, "%d\u00b0%.4f'", total / 600000, (total % 600000) / 10000.0);
	}

	private static String degreesMinutesSeconds(double value) {
		long total = Math.round(value * 3600 * 100);
		return String.format(Locale.US, "%d\u00b0%d'%.2f\"", total / 360000, (total % 360000) / 6000,
				(total % 6000) / 100.0);
	}

	/** the length of the meridian arc from the equator to latitude phi (radians) */
	private static double meridianArc(double phi) {
		double e4 = E2 * E2, e6 = e4 * E2;
		return A * ((1 - E2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi - (3 * E2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024)
				* Math.sin(2 * phi) + (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * phi) - (35 * e6 / 3072)
				* Math.sin(6 * phi));
	}

	private String toUtm() {
		int zone = Math.min(60, (int) Math.floor((longitude + 180) / 6) + 1);
		char band = BANDS.charAt(Math.max(0, Math.min(BANDS.length() - 1, (int) Math.floor((latitude + 80) / 8))));
		double phi = Math.toRadians(latitude);
		double n = A / Math.sqrt(1 - E2 * Math.sin(phi) * Math.sin(phi));
		double t = Math.tan(phi) * Math.tan(phi);
		double c = EP2 * Math.cos(phi) * Math.cos(phi);
		double a = Math.cos(phi) * Math.toRadians(longitude - ((zone - 1) * 6 - 180 + 3));
		double easting = K0 * n * (a + (1 - t + c) * Math.pow(a, 3) / 6
				+ (5 - 18 * t + t * t + 72 * c - 58 * EP2) * Math.pow(a, 5) / 120) + 500000;
		double northing = K0 * (meridianArc(phi) + n * Math.tan(phi) * (a * a / 2
				+ (5 - t + 9 * c + 4 * c * c) * Math.pow(a, 4) / 24
				+ (61 - 58 * t + t * t + 600 * c - 330 * EP2) * Math.pow(a, 6) / 720));
		if (latitude < 0)
			northing += 10000000;
		return String.format(Locale.US, "%d%c %d %d", zone, band, Math.round(easting), Math.round(northing));
	}

	private static GlobalPosition fromUtm(int zone, char band, double easting, double northing) {
		if (zone < 1 || zone > 60)
			throw new IllegalArgumentException("UTM zone out of range: " + zone);
		double x = easting - 500000;
		double y = band < 'N' ? northing - 10000000 : northing;
		double e4 = E2 * E2, e6 = e4 * E2;
		double mu = y / K0 / (A * (1 - E2 / 4 - 3 * e4 / 64 - 5 * e6 / 256));
		double e1 = (1 - Math.sqrt(1 - E2)) / (1 + Math.sqrt(1 - E2));
		double phi1 = mu + (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu)
				+ (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu)
				+ (151 * Math.pow(e1, 3) / 96) * Math.sin(6 * mu) + (1097 * Math.pow(e1, 4) / 512) * Math.sin(8 * mu);
		double sin = Math.sin(phi1), cos = Math.cos(phi1), tan = Math.tan(phi1);
		double n1 = A / Math.sqrt(1 - E2 * sin * sin);
		double t1 = tan * tan;
		double c1 = EP2 * cos * cos;
		double r1 = A * (1 - E2) / Math.pow(1 - E2 * sin * sin, 1.5);
		double d = x / (n1 * K0);
		double lat = phi1 - (n1 * tan / r1) * (d * d / 2
				- (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * EP2) * Math.pow(d, 4) / 24
				+ (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * EP2 - 3 * c1 * c1) * Math.pow(d, 6) / 720);
		double lon = (d - (1 + 2 * t1 + c1) * Math.pow(d, 3) / 6
				+ (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * EP2 + 24 * t1 * t1) * Math.pow(d, 5) / 120) / cos;
		return new GlobalPosition(Math.toDegrees(lat), (zone - 1) * 6 - 180 + 3 + Math.toDegrees(lon));
	}
}
