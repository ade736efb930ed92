/*
 * Holds the rows of a repeating form section as GroupComponent entries keyed by server row index 0
 * to count minus one, and maps those indexes to the stable row ids the client sees. Insert, delete
 * and move shift neighbouring rows and carry their client ids along; hierarchic names are resolved
 * by picking the row from the base index and handing the tail to that row's Group. After
 * resetRowMapping, the first structural change snapshots the rows so resetRows can bring them
 * back.
 */
package de.obvetec.forms.type;

import de.obvetec.forms.AbstractContainer;
import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.ComponentDefinition;
import de.obvetec.forms.ComponentList;
import de.obvetec.forms.DefinitionContainer;
import de.obvetec.forms.FormComponent;
import de.obvetec.forms.FormContext;
import de.obvetec.forms.GroupComponent;
import de.obvetec.forms.GroupDefinition;
import de.obvetec.forms.RepeatComponent;
import de.obvetec.forms.RepeatDefinition;
import de.obvetec.forms.connector.ConnectorConfiguration;
import de.obvetec.forms.connector.NameMapping;
import de.obvetec.forms.connector.ReadConnector;
import de.obvetec.forms.connector.SubmissionConnector;
import de.obvetec.forms.validator.ValidatorException;
import de.obvetec.forms.validator.ValidatorFactory;
import de.obvetec.util.IntHashMap;
import de.obvetec.util.naming.HierarchicName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Repeat extends AbstractContainer<Integer,GroupComponent>
{
	private final RepeatComponent myComponent;
	/**
	 * Server row index to client row id; a row with no entry uses its own index as id, which
	 * getClientSideIndex and moveClientRow both rely on.
	 */
	private final IntHashMap<Integer> row2clientRow = new IntHashMap<Integer>();
	/**
	 * Rows deleted since the last resetRowMapping; createNewRow adds it to the row count so a new
	 * client id never repeats an issued one, e.g. 3 rows with one deleted give the next row id
	 * 2+1=3.
	 */
	private int deletedRows = 0;
	private Integer startRowCount = null;
	/**
	 * Stays null until resetRowMapping starts history, then holds at most one snapshot.
	 */
	private List<Map<Integer,GroupComponent>> rowHistory = null;
	
	public Repeat(RepeatComponent myComponent)
	{
		this.myComponent = myComponent;
	}
	
	public FormContext getFormContext()
	{
		return myComponent.getContext().getParentForm();
	}

	public ComponentContext getContext()
	{
		return myComponent.getContext();
	}
	
	public RepeatDefinition getDefinitionContainer()
	{
		return (RepeatDefinition) getContext().getComponentDefinition();
	}
	
	@Override
	public GroupComponent getComponent(Integer localName) 
	{
		return name2component.get(localName);
	}
	
	@Override
	public FormComponent getComponent(HierarchicName instanceName, boolean isClientSideName, boolean createNewRows)
	{
		// Only names whose base carries an array index are accepted; a client-side index is first
		// mapped back to its server row.
		if(instanceName.baseIsArray())
		{
			int rowIndex = instanceName.getBaseIndex();
			if(isClientSideName) rowIndex = getServerSideIndex(rowIndex);
			
			// A definition or all-elements name addresses the same child in every row, so the
			// lookup runs over all rows and the results are gathered in one ComponentList.
			if(instanceName.isBaseDefinitionName() || instanceName.isBaseAllElementsName())
			{
				ComponentList components = new ComponentList(instanceName.getTailFromBase().getBaseName());
				int rowCount = getRowCount();
				for(int row=0;row < rowCount;row++)
				{
					FormComponent component = getComponentFromRow(instanceName, row, isClientSideName, createNewRows);
					components.addComponent(component);
				}
				return components;
			}
			else
			{
				return getComponentFromRow(instanceName, rowIndex, isClientSideName, createNewRows);				
			}
		}
		else throw new RuntimeException("base must be an array element");		
	}

	private FormComponent getComponentFromRow(HierarchicName instanceName, int rowIndex, boolean isClientSideName, boolean createNewRows) 
	{
		FormComponent baseComponent = getComponent(Integer.valueOf(rowIndex));
		// A missing row is only created when asked to and when its index lies below the start row
		// count, so a lookup cannot grow the repeat past that count.
		if((baseComponent == null) && createNewRows && (rowIndex < getStartRowCount()))
		{
			baseComponent = getOrCreateRow(rowIndex);
		}
		if(baseComponent instanceof GroupComponent)
		{
			HierarchicName tail = instanceName.getTailFromBase();
			// Without a tail the name addresses the row itself; otherwise the row's Group resolves
			// the rest.
			if(tail == null) return baseComponent;
			Group group = ((GroupComponent)baseComponent).getValue();
			return group.getComponent(tail, isClientSideName, createNewRows);
		}
		return null;
	}

	@Override
	public HierarchicName getClientSideComponentId(HierarchicName instanceName)
	{
		if(instanceName.baseIsArray())
		{
			int rowIndex = instanceName.getBaseIndex();
			FormComponent baseComponent = getComponent(Integer.valueOf(rowIndex));
			if(baseComponent instanceof GroupComponent)
			{
				Group group = ((GroupComponent)baseComponent).getValue();
				HierarchicName tailName = group.getClientSideComponentId(instanceName.getTailFromBase());
				
				// The row is found by server index but the rebuilt name carries its client id,
				// e.g. server row 1 with client id 3 yields the same head with index 3, followed
				// by the tail as translated by the row's Group.
				int clientRowIndex = getClientSideIndex(rowIndex);
				return new HierarchicName(instanceName.getHeadName().toString(), clientRowIndex).append(tailName);
			}
			return null;
		}
		else
		{
			throw new RuntimeException("base must must be array element");
		}
	}
	
	@Override
	protected Integer getBaseName(HierarchicName instanceName) 
	{
		return Integer.parseInt(instanceName.getBaseName());
	}

	public void validateAll(GroupDefinition definition, boolean stopAtError, List<ValidatorException> allExceptions) throws ValidatorException
	{
		// Walks keys 0 to componentCount minus one, so rows must be numbered without gaps.
		for(int i=0;i < componentCount;i++)
		{
			Group group = name2component.get(i).getValue();
			Iterator<ComponentDefinition> definitions = definition.componentIterator();
			ValidatorFactory.validateAllComponents(definitions, group.getName2component(), stopAtError, allExceptions);
		}
	}

	public int getRowCount()
	{
		return componentCount;
	}
	
	public int getMinRowCount()
	{
		return Math.max(getRowCount(), getDefinitionContainer().getMinRowCount());
	}
	
	public int getStartRowCount()
	{
		if(startRowCount == null)
		{
			RepeatDefinition definition = getDefinitionContainer();
			// Example: 0 rows, 1 additional row, minimum 3, maximum 2 gives max(0+1, 3) = 3, then
			// capped to 2; a negative maximum means no cap. The result is cached, so later row
			// changes do not alter it.
			startRowCount = Math.max(getRowCount()+definition.getAdditionalRowCount(), definition.getMinRowCount());
			if(definition.getMaxRowCount() >= 0) startRowCount = Math.min(startRowCount, definition.getMaxRowCount());
		}
		
		return startRowCount;
	}
	
	public GroupComponent getOrCreateRow(Integer index)
	{
		// Negative indexes yield null; an existing row is returned as is, otherwise one is created
		// there or, if the index lies past the end, appended.
		if(index < 0) return null;
		
		GroupComponent groupComponent = name2component.get(index);
		if(groupComponent == null) return createNewRow(index);
		
		return groupComponent;
	}
	
	public synchronized GroupComponent createNewRow(int position)
	{
		// The snapshot must be taken before anything shifts so resetRows can return to the earlier
		// row set.
		saveStateToHistory();

		// Fill new rows at the end if index too large
		if((position > componentCount) || (position < 0)) position = componentCount;
		
		shiftRowsUp(position, componentCount, null);
		
		// The id uses the count before the new row is stored; e.g. inserting at 1 among 3 rows
		// with no deletions leaves client ids 0, 3, 1, 2 for server rows 0 to 3.
		row2clientRow.put(position, componentCount + deletedRows);
		GroupComponent groupComponent = new GroupComponent(Integer.toString(position));
		setComponentInternal(position, groupComponent);
		return groupComponent;
	}
	
	
	public synchronized void deleteRow(int row)
	{
		saveStateToHistory();

		// The count is lowered first so the shift below moves rows row+1 through the old last row
		// down by one, closing the gap.
		componentCount--;
		
		// The row must exist; its group is cleaned up, its client id dropped, and deletedRows
		// grows so that id is not reissued.
		GroupComponent rowGroup = name2component.remove(Integer.valueOf(row)); 
		rowGroup.cleanupAllAfterDelete();
		
		row2clientRow.remove(row);
		deletedRows++;

		// Move rows
		shiftRowsDown(row, componentCount, null);
	}
	
	private GroupComponent shiftRowsUp(int position, int end, Collection<GroupComponent> changedRows)
	{
		GroupComponent rowComponent = null;
		// Runs from the top down so each target index is already free when a row moves into it.
		for(int i=end;i > position; i--)
		{
			moveClientRow(i-1, +1);
			rowComponent = name2component.remove(Integer.valueOf(i-1));
			rowComponent.setLocalName(i);
			name2component.put(i, rowComponent);
			if(changedRows != null) changedRows.add(rowComponent);
		}
		return rowComponent;
	}
	
	private GroupComponent shiftRowsDown(int fromRow, int end, Collection<GroupComponent> changedRows)
	{
		GroupComponent rowComponent = null;
		for(int i=fromRow;i < end; i++)
		{
			moveClientRow(i+1, -1);
			rowComponent = name2component.remove(Integer.valueOf(i+1));
			rowComponent.setLocalName(i);
			name2component.put(i, rowComponent);
			if(changedRows != null) changedRows.add(rowComponent);
		}
		return rowComponent;
	}
	
	/**
	 * Move a row by a number of rows up or down. The positive number moves the row down (higher index), a negative
	 * number moves the row up (lower index). The target position must lie between zero and the row count
	 * @param row Local row number. 
	 * @param direction number of position up (negative) or down (positive) 
	 * @return Null if invalid, otherwise the last shifted row
	 */
	public GroupComponent moveRow(int row, int direction)
	{
		int newPosition = row + direction;
		// Example: among 5 rows, moveRow(1, 2) targets 3; rows 2 and 3 shift down to 1 and 2, the
		// moved row lands at 3 with its old client id, and the row now at 2 is returned.
		if((newPosition >= componentCount) || (newPosition < 0) || (direction == 0)) return null;
		
		saveStateToHistory();
		
		GroupComponent rowComponent = name2component.remove(Integer.valueOf(row));
		Integer clientRow = row2clientRow.remove(row);
		if(clientRow == null) clientRow = row;
		
		GroupComponent returnRow;
		// Move rows
		if(direction > 0)
		{
			returnRow = shiftRowsDown(row, newPosition, null);
		}
		else
		{
			returnRow = shiftRowsUp(newPosition, row, null);
		}
		rowComponent.setLocalName(newPosition);
		row2clientRow.put(newPosition, clientRow);
		name2component.put(newPosition, rowComponent);
		
		return returnRow;		
	}
	
	private void moveClientRow(int rowIndex, int direction)
	{
		Integer clientRow = row2clientRow.remove(rowIndex);
		if(clientRow == null) clientRow = rowIndex;
		row2clientRow.put(rowIndex+direction, clientRow);
	}
	
	@Override
	public void loadValues(ReadConnector connector, DefinitionContainer definition, NameMapping mapping, boolean overwriteWithNull)
	{
		// The connector sets how many rows to fill; missing rows are created and rows at or above
		// that count are left untouched.
		int rowCount = connector.getRepeatCount(getContext().getInstanceName());
		for(int i=0;i < rowCount; i++)
		{
			Group rowGroup = getOrCreateRow(i).getValue();
			rowGroup.loadValues(connector, definition, mapping, overwriteWithNull);
		}
	}
	
	@Override
	public void createComponents(DefinitionContainer definition) 
	{
		int rowCount = getStartRowCount();
		for(int i=0;i < rowCount; i++)
		{				
			Group rowGroup = getOrCreateRow(i).getValue();
			rowGroup.createComponents(definition);
		}
	}
	
	@Override
	public void loadDefaultValues(DefinitionContainer definition)
	{
		// Uses getComponent without creating rows, so createComponents must have made the start
		// rows first.
		int rowCount = getStartRowCount();
		for(int i=0;i < rowCount; i++)
		{
			Group rowGroup = getComponent(Integer.valueOf(i)).getValue();
			rowGroup.loadDefaultValues(definition);
		}
	}
	
	@Override
	public void setSubmitValues(SubmissionConnector connector, ConnectorConfiguration cConfig, NameMapping mapping)
	{
		int rowCount = getRowCount();
		connector.setRepeatCount(getContext().getInstanceName(), rowCount);
		// Row failures go to handleSetException with the previous result and are judged once by
		// checkSetExceptions after the loop, so later rows are still written unless the handler
		// itself throws.
		CollectException throwException = null;
		for(int i=0;i < rowCount; i++)
		{
			Group rowGroup = getComponent(Integer.valueOf(i)).getValue();
			try
			{
				rowGroup.setSubmitValues(connector, cConfig, mapping);
			}
			catch(RuntimeException re)
			{
				throwException = handleSetException(re, cConfig, throwException);				
			}
		}
		checkSetExceptions(throwException);
	}

	
	public int getClientSideIndex(int rowIndex)
	{
		Integer clientRow = row2clientRow.get(rowIndex);
		if(clientRow == null) return rowIndex;
		else return clientRow;
	}
	
	public int getServerSideIndex(int rowIndex)
	{
		// Reverse lookup by linear scan for the entry holding this client id; with no match the
		// index is taken as already server-side.
		Iterator<IntHashMap.MapElement<Integer>> entryIterator = row2clientRow.entryIterator();
		while(entryIterator.hasNext())
		{
			IntHashMap.MapElement<Integer> entry = entryIterator.next();
			if(entry.getValue().equals(rowIndex)) return entry.getKey();
		}
		return rowIndex;
	}
	
	public void resetRowMapping()
	{
		// Current indexes become the client ids again; an existing snapshot is kept.
		deletedRows = 0;
		row2clientRow.clear();
		
		startHistory();
	}
	
	private void startHistory()
	{
		if(rowHistory == null) rowHistory = new ArrayList<Map<Integer,GroupComponent>>(1);
	}
	
	private void saveStateToHistory()
	{
		if(rowHistory == null) return;
		
		// Only store first entry - all others irrelevant after reset
		if(rowHistory.size() > 0) return;
		
		// Only references are copied, so a restore brings back which row objects exist and their
		// order, not values changed inside them.
		Map<Integer, GroupComponent> currentRows = new HashMap<Integer, GroupComponent>(name2component.size());
		currentRows.putAll(name2component);
		rowHistory.add(currentRows);
	}
	
	public void resetRows()
	{
		// Takes a snapshot if none exists, clears the mapping, then rebuilds rows 0 to n-1 from
		// the first snapshot; that snapshot is never removed, so every later call returns to the
		// same rows.
		saveStateToHistory();
		resetRowMapping();
		if((rowHistory != null) && (rowHistory.size() > 0))
		{
			name2component.clear();
			Map<Integer, GroupComponent> historyRows = rowHistory.get(0);
			componentCount = historyRows.size();
			for(int i=0;i < componentCount;i++)
			{	
				GroupComponent rowGroup = historyRows.get(i);
				rowGroup.setLocalName(i);
				name2component.put(i, rowGroup);
			}	
		}		
	}
	
	@Override
	public Set<FormComponent> getChildComponents(boolean recursive)
	{
		Set<FormComponent> result = new HashSet<FormComponent>();
		for(Map.Entry<Integer, GroupComponent> rowGroupComponent : name2component.entrySet())
		{
			GroupComponent rowComponent = rowGroupComponent.getValue();
			result.addAll(rowComponent.getValue().getChildComponents(recursive));
		}
		return result;
	}
	
	/**
	 * Returns a list of rows of the repeat component within the given index range
	 * @param firstRow The index of the first row to add (inclusive)
	 * @param end The last row index to add or -1 to add all following rows (exclusive)
	 * @return The rows within the given range
	 */
	public List<GroupComponent> getRows(int firstRow, int end)
	{
		// A negative end means up to the row count; firstRow must not exceed end, and a missing
		// row key adds null.
		if(end < 0) end = componentCount;
		
		List<GroupComponent> result = new ArrayList<GroupComponent>(end-firstRow);
		for(int i=firstRow;i < end; i++)
		{
			result.add(name2component.get(Integer.valueOf(i)));
		}
		return result;
	}

	/**
	 * Limit the given insert position to a valid row index. Negative positions count from the end.
	 * @param insertPosition The requested insert position
	 * @return The valid insert position
	 */
	public int getValidInsertPosition(int insertPosition)
	{
		int oldRowCount = getRowCount();
		if(insertPosition > oldRowCount) insertPosition = oldRowCount;
		else if(insertPosition < 0)
		{
			// Example with 5 rows: -1 gives 5 (append), -2 gives 4, -10 is clamped to 0, and 7 is
			// lowered to 5.
			insertPosition = oldRowCount + 1 + insertPosition;
			if(insertPosition < 0) insertPosition = 0;
		}
		
		return insertPosition;
	}
	
	public int getInsertPosition(int selectedRowId, int offset)
	{
		int oldRowCount = getRowCount();
		int row;
		// A negative row id means no selection: offset 0 inserts at the start, any other offset at
		// the end; otherwise the client id is mapped to its server row plus offset, unclamped.
		if(selectedRowId < 0) row = (offset == 0) ? 0 : oldRowCount;
		else row = getServerSideIndex(selectedRowId)+offset;
		
		return row;
	}
	
}
