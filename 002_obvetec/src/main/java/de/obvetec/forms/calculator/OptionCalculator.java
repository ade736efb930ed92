/*
 * Builds an Option from the value, label, label-key (or labelKey) and style-class attributes;
 * getValue passes the data context in as the I18nProvider.
 */
package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.type.I18nProvider;
import de.obvetec.forms.type.Option;
import de.obvetec.i18n.I18n;

public class OptionCalculator extends Calculator<Option>
{

	@Override
	public Option getValue(DataContext currentComponent)
	{
		return getOption(currentComponent);
	}

	public Option getOption(final I18nProvider i18nProvider)
	{
		final String value = getAttribute("value");
		final String label = getAttribute("label");
		final Option option = new Option(value);

		if (label != null)
		{
			option.setLabel(label);
		}

		String labelKey = getAttribute("label-key");
		if (labelKey == null)
		{
			labelKey = getAttribute("labelKey");
		}

		// The i18n bundle is fetched only when a label key exists, but setLabelKey is called
		// either way, with a null key and bundle when none is set.
		final I18n bundle = labelKey == null ? null : i18nProvider.getI18nBundle();
		option.setLabelKey(labelKey, bundle);

		final String styleClass = getAttribute("style-class");
		if (styleClass != null)
		{
			option.setStyleClass(styleClass);
		}

		return option;
	}

}
