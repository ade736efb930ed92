package de.obvetec.forms.type;

import java.util.List;

/**
 * orderBy changes the iteration order of the options. Valid field names come from
 * getSortableFieldNames, and getDefaultOrder with isDefaultOrderAscending describe the order used
 * when none is chosen.
 */
public interface SortableOptionIterable
{
	/**
	 * Define a list of field names or tags by which the options can be sorted. This list
	 * can be used in orderBy(fieldname, boolean).
	 * 
	 * @return List of valid field or tag names
	 */
	public List<String> getSortableFieldNames();

	/**
	 * Order the options by the given field
	 * 
	 * @param fieldName
	 *            The name of the field by which the options should be sorted. Must be element of the list from
	 *            getSortableFieldNames()
	 * @param isAscending
	 *            Indicator whether the option should be ordered ascending. If the parameter
	 *            is set to false, then the ordering should run descending
	 */
	public void orderBy(String fieldName, boolean isAscending);
	
	/**
	 * Return the name of the field by which the options are ordered by default. This field name must match a value from
	 * getSortableFieldNames()
	 */
	public String getDefaultOrder();
	
	/**
	 * Indication of the default sort order (true = ascending, false = descending)
	 * 
	 * @return true ascending, false descending
	 */
	public boolean isDefaultOrderAscending();
}
