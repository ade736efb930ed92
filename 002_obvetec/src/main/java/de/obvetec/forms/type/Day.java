package de.obvetec.forms.type;

import de.obvetec.util.ContainerType;

/**
 * A calendar day entered as separate day, month (1-12) and year fields; 0 means not entered.
 */
public class Day implements ContainerType
{
	private int day;
	private int month;
	private int year;

	public Day()
	{
	}

	public int getDay()
	{
		return day;
	}

	/**
	 * The setters take Integer, because submitted fields are set by reflection with the exact
	 * runtime class; null counts as not entered.
	 */
	public void setDay(Integer day)
	{
		this.day = day == null ? 0 : day;
	}

	public int getMonth()
	{
		return month;
	}

	public void setMonth(Integer month)
	{
		this.month = month == null ? 0 : month;
	}

	public int getYear()
	{
		return year;
	}

	public void setYear(Integer year)
	{
		this.year = year == null ? 0 : year;
	}

	/**
	 * True while no field is entered (all 0).
	 */
	public boolean isEmpty()
	{
		return day == 0 && month == 0 && year == 0;
	}

}
