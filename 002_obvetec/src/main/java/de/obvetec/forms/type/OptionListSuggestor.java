/*
 * Suggests options whose value, not label, matches the typed text case-insensitively, taking them
 * from the component context's option list and stopping once getMaxSuggestions matches are found.
 */
package de.obvetec.forms.type;

import de.obvetec.forms.ComponentContext;

import java.util.ArrayList;
import java.util.List;

public class OptionListSuggestor extends TextSuggestor
{
	public OptionListSuggestor(ComponentContext componentContext) 
	{
		super(componentContext);
	}
	
	@Override
	public List<Option> getSuggestions(String currentText)
	{
		String lowerCaseCurrentText = currentText.toLowerCase();
		Iterable<Option> options = getOptions();
		List<Option> result = new ArrayList<Option>();
		findOptionsStartingWithText(lowerCaseCurrentText, options, result);
		// Substring matches are only searched when no value starts with the text, so the option
		// iterable must allow a second pass.
		if (result.size() == 0)
		{
			findOptionsContainingText(lowerCaseCurrentText, options, result);
		}
		return result;
	}

	protected Iterable<Option> getOptions() 
	{
		return getComponentContext().getOptions();
	}

	private void findOptionsStartingWithText(String currentText, Iterable<Option> options, List<Option> result) 
	{
		for (Option option : options) 
		{
			String optionValue = option.getValue();
			if (optionValue == null) continue;
			
			if (optionValue.toLowerCase().startsWith(currentText)) 
			{
				result.add(option);
				// The limit is tested right after each add, so a maximum below one is never
				// reached and every match is kept.
				if (result.size() == getMaxSuggestions()) break;
			}
		}
	}

	private void findOptionsContainingText(String currentText, Iterable<Option> options, List<Option> result) 
	{
		for (Option option : options) 
		{
			String optionValue = option.getValue();
			if (optionValue == null) continue;
			
			if (optionValue.toLowerCase().contains(currentText)) 
			{
				result.add(option);
				if (result.size() == getMaxSuggestions()) break;
			}
		}
	}
}
