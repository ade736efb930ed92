/*
 * Supplies an interpreter that answers TRUE for a true input and null for a false one, and reports
 * false from getResult.
 */
package de.obvetec.forms.calculator;

public class OrCalculator extends AbstractBooleanCalculator
{

	@Override
	protected InputInterpreter createInputInterpreter()
	{
		return new InputInterpreter()
		{
			
			public Boolean nextValue(boolean value)
			{
				if (value)
				{
					return Boolean.TRUE;
				} 
				else
				{
					return null;
				}
			}
			
			public boolean getResult()
			{
				return false;
			}
		};
	}

}
