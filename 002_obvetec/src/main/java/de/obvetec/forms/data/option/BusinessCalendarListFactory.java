/*
 * Supplies form option lists with one option per configured business calendar. Each option's value
 * is the configuration name and its label is the calendar's own name. The full list is built
 * lazily and kept in a static field that all instances share. A change callback, registered when
 * the class loads, clears that field so the next request rebuilds the list. A request may pass a
 * comma-separated exclude parameter; the named values are then filtered into a new list, and the
 * shared list is left untouched.
 */
package de.obvetec.forms.data.option;

import de.obvetec.calendar.BusinessCalendar;
import de.obvetec.forms.DataContext;
import de.obvetec.forms.type.Option;
import de.obvetec.forms.type.OptionListFactory;
import de.obvetec.forms.type.RuntimeParameters;
import de.obvetec.util.ResourceLoader;
import de.obvetec.util.Strings;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class BusinessCalendarListFactory extends OptionListFactory
{
    private static final Logger logger = Logger
	    .getLogger(BusinessCalendarListFactory.class);

    /**
     * Names the parameter that lists option values to leave out, separated by commas and trimmed,
     * so "a, b" excludes a and b.
     */
    public static final String PARAM_EXCLUDE = "exclude";

    /**
     * Shared cache of all options; null means it has not been built yet or was reset by a
     * configuration change.
     */
    private static List<Option> allOptions = null;

    static
    {
	// Any configuration change only resets the cache, so the rebuild happens on the next request
	// rather than inside the callback.
	BusinessCalendar.addConfigurationChangedCallback(new ResourceLoader.ResourceCallback()
	{

	    @Override
	    public void hasChanged(String resourceName)
	    {
		allOptions = null;
	    }
	});
    }

    @Override
    public Iterable<? extends Option> getOptions(RuntimeParameters parameters,
	    DataContext dataContext)
    {
	Object excludeNames = getParameters().getParameter(PARAM_EXCLUDE,
		dataContext, null);
	// Without an exclude parameter the cached list itself is returned, so every such caller gets
	// the same instance.
	if (excludeNames == null)
	{
	    return getAllOptions();
	}
	List<String> excludeList = Strings.split(excludeNames.toString(), ',',
		Strings.TRIM_PARSER);
	List<Option> allOptions = getAllOptions();
	List<Option> resultList = new ArrayList<Option>(allOptions.size());
	for (Option option : allOptions)
	{
	    // Compares against the option value, which is the configured calendar name, not the
	    // display label.
	    if (excludeList.contains(option.getValue()))
	    {
		continue;
	    }
	    resultList.add(option);
	}
	return resultList;
    }

    private static List<Option> getAllOptions()
    {
	// Reads the field once into a local, so the method still returns a non-null list even if the
	// callback resets the field meanwhile.
	List<Option> options = allOptions;
	if (options == null)
	{
	    options = createAllOptions();
	    allOptions = options;
	}
	return options;
    }

    private static List<Option> createAllOptions()
    {
	Collection<String> names = BusinessCalendar.getConfiguredCalendarNames();
	List<Option> options = new ArrayList<Option>();
	for (String name : names)
	{
	    try
	    {
		// A calendar whose configuration cannot be parsed is logged and skipped, so the list can
		// hold fewer entries than there are configured names.
		BusinessCalendar bc = BusinessCalendar.getInstance(name);
		Option option = new Option(name, bc.getName());
		options.add(option);
	    }
	    catch (ParseException e)
	    {
		logger.error(e.getMessage(), e);
	    }
	}
	return options;
    }
}
