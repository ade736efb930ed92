/*
 * Combines child validators into one logical AND or OR check. Children are added one by one or
 * read from XML until ValidatorFactory returns no further validator. AND runs every child and
 * merges the failures into one exception. OR passes at the first child that passes and fails only
 * when every child has failed. Both subclasses pass when there are no children, and toString joins
 * the children with the operator.
 */
package de.obvetec.forms.validator;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.DefinitionException;
import de.obvetec.i18n.I18n;
import de.obvetec.util.naming.HierarchicName;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

public abstract class BooleanValidator extends Validator
	implements ComplexValidator
{
	private static final I18n i18n = I18n.getInstance(BooleanValidator.class);
	
	private static final Logger logger = Logger.getLogger(BooleanValidator.class);
	
	/**
	 * Shared by both subclasses; children run in insertion order.
	 */
	protected final List<Validator> validators = new ArrayList<Validator>();

	public static class AndValidator extends BooleanValidator
	{
		@Override
		protected void validate(DataContext component) throws ValidatorException
		{
			ValidatorException resultException = null;
			for (Validator validator: validators)
			{
				
				try
				{
					validator.process(component);
				}
				catch (ValidatorException ve)
				{
					if (resultException == null)
					{
						resultException = new ValidatorException(this, component, i18n.message("failedAnd"));
					}
					resultException.addException(ve);
				}
				catch (RuntimeException re)
				{
					// A runtime error before any failure propagates unchanged; after a failure it
					// is only logged and the loop stops, so the failures collected so far are
					// thrown.
					if (resultException == null)
					{
						throw re;
					}
					if (logger.isDebugEnabled())
					{
						logger.warn(re.getMessage(), re);
					}
					else
					{
						logger.warn(re.getMessage());
					}
					break;
				}
			}
			if (resultException != null)
			{
				// With exactly one failed child and no special message on the combined exception,
				// the child's exception is rethrown for this component, so the user sees the
				// child's message instead of the generic AND text.
				if  (resultException.getExceptionList().size() == 1
					&& !resultException.hasSpecialMessage())
				{
					ValidatorException exc = (ValidatorException)resultException.getExceptionList().get(0);
					exc = new ValidatorException(exc, component);
					throw exc;
				}
				throw resultException;
			}
		}
		
		public NotValidator createNotValidator()
		{
			NotValidator notValidator = new NotValidator();
			// The NotValidator gets the same child validator objects, not copies.
			for (Validator validator: this.validators)
			{
				notValidator.addValidator(validator);
			}
			return notValidator;
		}

		@Override
		protected String getOperatorString()
		{
			return "AND";
		}
	}
	
	public static class OrValidator extends BooleanValidator
	{
		@Override
		protected void validate(DataContext component) throws ValidatorException
		{
			ValidatorException resultException = null;
			for (Validator validator: validators)
			{
				try
				{
					validator.process(component);
					// The first passing child ends the check; later children are not run.
					return;
				}
				catch (ValidatorException ve)
				{
					if (resultException == null)
					{
						resultException = new ValidatorException(this, component, i18n.message("failedOr"));
					}
					resultException.addException(ve);
				}
			}
			// Unlike AND, runtime errors from a child are not caught here and propagate at once.
			if (resultException != null)
			{
				throw resultException;
			}
		}

		@Override
		protected String getOperatorString()
		{
			return "OR";
		}
	}
	
	public BooleanValidator addValidator(Validator validator)
	{
		validators.add(validator);
		return this;
	}

	public void initFromXml(XMLStreamReader parser,
	        DefinitionContext definition) throws XMLStreamException,
	        DefinitionException
	{
		while (true)
		{
			// Reads sibling validators until the factory returns null, which ends the loop.
			Validator validator = ValidatorFactory.parseNextValidator(parser,definition);
			if (validator == null)
			{
				return;
			}
			this.addValidator(validator);
		}
	}
	
	public List<HierarchicName> dependsOnComponents()
	{
		List<HierarchicName> result = new ArrayList<HierarchicName>();
		for (Validator validator: validators)
		{
			// Collects the dependencies of every child into one list; duplicates across children
			// are kept.
			ValidatorFactory.appendComponentDependencies(validator, result);
		}
		return result;
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		boolean isFirst = true;
		for (Validator validator: validators)
		{
			if (isFirst)
			{
				isFirst = false;
			}
			else
			{
				// The operator goes between children only, e.g. "A AND B AND C"; with no children
				// the result is an empty string.
				sb.append(' ').append(getOperatorString()).append(' ');
			}
			sb.append(validator.toString());
		}
		return sb.toString();
	}
	
	protected abstract String getOperatorString();
}
