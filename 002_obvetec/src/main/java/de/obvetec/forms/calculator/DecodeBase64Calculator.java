/*
 * Decodes Base64 input from the default input calculator into a Binary. Decoding options come from
 * an options attribute or setter, and the runtime options parameter is also passed along.
 */
package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.DefinitionException;
import de.obvetec.forms.type.Binary;
import de.obvetec.util.Numbers;

public class DecodeBase64Calculator extends InputCalculator<Binary> {

	public static final String PARAM_ENCODING = "encoding";
	public static final String PARAM_OPTIONS = "options";
	
	private int options = 0;
	
	public DecodeBase64Calculator() {
		
	}

	/**
	 * Routes the encoding through setAttribute, so it is stored like any other attribute.
	 */
	public void setEncoding(String encoding) {
		this.setAttribute(PARAM_ENCODING, encoding);
	}
	

	public void setOptions(int options) {
		this.options = options;
	}


	@Override
	public void setAttribute(String name, String value) {
		if(name.equals(PARAM_OPTIONS)){
			// The previous options value is passed to Numbers.parseInt as its default argument.
			this.options = Numbers.parseInt(value, this.options);
		}
		try {
			super.setAttribute(name, value);
		} catch (DefinitionException e) {
			throw new RuntimeException(e);
		}
	}


	@Override
	public Binary getValue(DataContext dataContext) {
		
		Object value = this.getCalculatorValue(null, dataContext);
		if(value == null){
			return null;
		}
			
		// A null input or a missing input stream both yield null rather than an empty Binary.
		Base64Calculator.HandleData data = Base64Calculator.getHandleData(value, this, dataContext, -1);
		if(data.inStream == null){
			return null;
		}

		Object options = this.getParameterValue(PARAM_OPTIONS, dataContext, null);
		// The runtime options parameter and the configured field together determine the flags used
		// for decoding.
		int o = Base64Calculator.getOptions(options, this.options);
		
		return Base64Calculator.decode(data, o);
	}

}
