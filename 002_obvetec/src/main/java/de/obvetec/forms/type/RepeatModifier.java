/*
 * Records row create and delete requests in call order without applying them; the list is returned
 * as is, so callers read and may alter it directly.
 */
package de.obvetec.forms.type;

import java.util.ArrayList;
import java.util.List;

/**
 * A class to store a list of row modifications without applying them immediately.
 */
public class RepeatModifier
{
	public enum Action { CREATE_ROW, DELETE_ROW }
	
	public static class Modifier
	{
		private final Action action;
		private final int index;
		
		/**
		 * Private, so entries are only made through addModification.
		 */
		private Modifier(Action action, int index)
		{
			this.action = action;
			this.index = index;
		}
		
		public Action getAction()
		{
			return action;
		}
		
		public int getIndex()
		{
			return index;
		}
	}
	
	private final List<Modifier> modifications = new ArrayList<Modifier>(1);
	
	public void addModification(Action action, int index)
	{
		modifications.add(new Modifier(action, index));
	}
	
	public List<Modifier> getModifications()
	{
		return modifications;
	}
}
