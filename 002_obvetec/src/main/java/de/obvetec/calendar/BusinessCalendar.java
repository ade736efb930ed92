package de.obvetec.calendar;

import de.obvetec.util.PropertiesFile;
import de.obvetec.util.PropertiesGroup;
import de.obvetec.util.ResourceLoader;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * A named calendar of business days (working weekdays minus holidays), configured in the classpath resource
 * <code>/business-calendar.properties</code>:
 * <pre>
 * calendar.&lt;id&gt;.name     = display name (default: the id)
 * calendar.&lt;id&gt;.workdays = MO,TU,WE,TH,FR (the default; also SA, SU)
 * calendar.&lt;id&gt;.holidays = 2024-11-20, 12-25, 12-26 (yyyy-MM-dd once, MM-dd every year)
 * </pre>
 * The resource is checked for changes every minute.
 */
public class BusinessCalendar {

	private final static Logger logger = Logger.getLogger(BusinessCalendar.class);

	/** the configuration resource */
	private static final String RESOURCE = "/business-calendar.properties";

	/** the weekday abbreviations in the order of {@link Calendar#SUNDAY} .. {@link Calendar#SATURDAY} */
	private static final List<String> WEEKDAYS = Arrays.asList("SU", "MO", "TU", "WE", "TH", "FR", "SA");

	/** informed when the configuration has changed */
	private static final List<ResourceLoader.ResourceCallback> callbacks = new ArrayList<ResourceLoader.ResourceCallback>();

	/** the calendars read so far, by id; cleared when the configuration changes */
	private static final Map<String, BusinessCalendar> instances = new HashMap<String, BusinessCalendar>();

	/** the configuration, loaded on first use */
	private static Configuration configuration;

	/** the display name */
	private final String name;

	/** working days, indexed by {@link Calendar#DAY_OF_WEEK} */
	private final boolean[] workdays = new boolean[8];

	/** holidays as "yyyy-MM-dd" (once) or "MM-dd" (every year) */
	private final Set<String> holidays = new HashSet<String>();

	/**
	 * The configuration file; a change drops the cached calendars and informs the callbacks.
	 */
	private static class Configuration extends PropertiesFile {

		Configuration() {
			super(RESOURCE, 60000);
			if (exceptionOccured())
				logger.warn("no business calendars: " + getLoadException().getMessage());
		}

		@Override
		protected void reload() {
			List<ResourceLoader.ResourceCallback> toInform;
			synchronized (BusinessCalendar.class) {
				instances.clear();
				toInform = new ArrayList<ResourceLoader.ResourceCallback>(callbacks);
			}
			for (ResourceLoader.ResourceCallback callback : toInform)
				callback.hasChanged(RESOURCE);
		}
	}

	private BusinessCalendar(String id, PropertiesGroup config) throws ParseException {
		String displayName = config.get("name");
		this.name = displayName == null ? id : displayName;
		String days = config.get("workdays");
		for (String day : (days == null ? "MO,TU,WE,TH,FR" : days).split(",")) {
			int index = WEEKDAYS.indexOf(day.trim().toUpperCase());
			if (index < 0)
				throw new ParseException("business calendar '" + id + "': invalid weekday '" + day + "'", 0);
			workdays[index + 1] = true;
		}
		String holidayList = config.get("holidays");
		if (holidayList != null) {
			for (String holiday : holidayList.split(",")) {
				holiday = holiday.trim();
				if (!holiday.matches("(\\d{4}-)?\\d{2}-\\d{2}"))
					throw new ParseException("business calendar '" + id + "': invalid holiday '" + holiday + "'", 0);
				holidays.add(holiday);
			}
		}
	}

	private static synchronized Configuration getConfiguration() {
		if (configuration == null)
			configuration = new Configuration();
		return configuration;
	}

	/**
	 * @param id the configured id of the calendar
	 * @return the calendar
	 * @throws ParseException if the calendar is not configured or its configuration is invalid
	 */
	public static BusinessCalendar getInstance(String id) throws ParseException {
		PropertiesGroup calendars = getConfiguration().getPropertiesGroup("calendar");
		synchronized (BusinessCalendar.class) {
			BusinessCalendar calendar = instances.get(id);
			if (calendar == null) {
				if (!calendars.getAllSubGroupNames().contains(id))
					throw new ParseException("business calendar '" + id + "' is not configured", 0);
				calendar = new BusinessCalendar(id, calendars.getPropertiesGroup(id));
				instances.put(id, calendar);
			}
			return calendar;
		}
	}

	/**
	 * @return the ids of all configured calendars, sorted
	 */
	public static Collection<String> getConfiguredCalendarNames() {
		return new TreeSet<String>(getConfiguration().getPropertiesGroup("calendar").getAllSubGroupNames());
	}

	/**
	 * Registers a callback that is informed whenever the calendar configuration has changed.
	 *
	 * @param callback the callback, called with the resource name
	 */
	public static void addConfigurationChangedCallback(ResourceLoader.ResourceCallback callback) {
		getConfiguration();
		synchronized (BusinessCalendar.class) {
			callbacks.add(callback);
		}
	}

	/**
	 * @return the display name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Adds a duration counting business days: years, months and weeks move the date as in the plain calendar,
	 * each day of the duration moves it to the next (or, if negative, previous) business day, and the time
	 * fields are added as they are. A result outside business days is moved to the start of the next one.
	 *
	 * @param date the start
	 * @param duration the duration
	 * @return the moved date
	 */
	public Date add(Date date, Duration duration) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		for (int i = Duration.YEARS; i <= Duration.MILLISECONDS; i++) {
			int value = duration.values[i];
			if (i == Duration.DAYS) {
				int step = value < 0 ? -1 : 1;
				for (int count = Math.abs(value); count > 0;) {
					cal.add(Calendar.DAY_OF_MONTH, step);
					if (isBusinessDay(cal))
						count--;
				}
			} else if (value != 0) {
				cal.add(Duration.FIELDS[i], value);
			}
		}
		return nextBusinessDay(cal.getTime());
	}

	/**
	 * @param date a date
	 * @return the date itself if it is on a business day, otherwise the start of the next business day
	 */
	Date nextBusinessDay(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		if (isBusinessDay(cal))
			return date;
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		do {
			cal.add(Calendar.DAY_OF_MONTH, 1);
		} while (!isBusinessDay(cal));
		return cal.getTime();
	}

	private boolean isBusinessDay(Calendar cal) {
		String monthDay = String.format("%02d-%02d", cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
		return workdays[cal.get(Calendar.DAY_OF_WEEK)] && !holidays.contains(monthDay)
				&& !holidays.contains(cal.get(Calendar.YEAR) + "-" + monthDay);
	}
}
