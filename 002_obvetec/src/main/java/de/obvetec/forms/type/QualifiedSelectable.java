package de.obvetec.forms.type;

/**
 * This is an interface that can be implemented by {@link Option} instances to indicate whether the instance
 * should be selectable.
 */
public interface QualifiedSelectable
{
	/**
	 * Return true, if the qualified option should be shown as selectable (e.g. in an option list)
	 */
	public boolean isSelectable();
	
	public static class Helper
	{
		/**
		 * This is a convenience method that checks whether the option is a qualified selectable option and selectable
		 * or whether it's not qualified and thus selectable
		 */
		public static boolean isSelectable(Option option)
		{
			// Options not implementing the interface, including null, count as selectable.
			return (!(option instanceof QualifiedSelectable)) || ((QualifiedSelectable)option).isSelectable();
		}
	}
}
