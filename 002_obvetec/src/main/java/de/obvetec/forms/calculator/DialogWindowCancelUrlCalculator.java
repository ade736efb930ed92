package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;
import de.obvetec.util.Strings;

/**
 * Calculator to get the dialog window cancel URL, built from the HTML
 * context path followed by "/FEDialogCancel".
 * 
 * 
 */
public class DialogWindowCancelUrlCalculator extends Calculator<String> {

	
	@Override
	public String getValue(DataContext dataContext) {
		
		String contextPath = (String)dataContext.getRuntimeParameter("fe:html.context.path");
		
		
		// For a context path "/app" this gives "/app/FEDialogCancel".
		return Strings.emptyIfNull(contextPath) + "/" + "FEDialogCancel";
	}
}
