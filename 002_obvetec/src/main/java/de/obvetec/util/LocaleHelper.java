package de.obvetec.util;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Static helpers to parse locale names and to read the browser's locale from a request.
 */
public final class LocaleHelper {

	private LocaleHelper() {
	}

	/**
	 * @return the first locale of the request's Accept-Language header, or fallback when the
	 *         browser sent none
	 */
	public static Locale getFirstAcceptedBrowserLocale(HttpServletRequest request, Locale fallback) {
		if (request == null || Strings.isWhite(request.getHeader("Accept-Language"))) return fallback;
		Locale locale = request.getLocale();
		return locale == null ? fallback : locale;
	}

	/**
	 * "de_DE" gives language de and country DE; a third part ("-" also separates) is the variant.
	 */
	public static Locale parseLocale(String name) {
		List<String> parts = Strings.split(name.trim().replace('-', '_'), '_');
		return new Locale(parts.get(0), parts.size() > 1 ? parts.get(1) : "", parts.size() > 2 ? parts.get(2) : "");
	}
}
