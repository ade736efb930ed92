/*
 * Keeps paging and sort state for a list of options and returns an iterator positioned at the
 * current page. pageStart is an item offset that the goto methods and setPageSize hold at a
 * multiple of pageSize, and page numbers are derived from it by division. Navigation moves
 * pageStart without checking the list length, and getPageStart resets it to 0 when it points past
 * the end. The sort column and direction are only stored here.
 */
package de.obvetec.forms.render;

import de.obvetec.forms.type.Option;
import de.obvetec.util.SeekableIterable;

import java.util.Collection;
import java.util.Iterator;

public class ListState
{
    private int pageSize = 10; // pageSize = 0 for "no paging"
    private boolean showAll = false;
    private int pageStart = 0;
    
    private String orderBy = null;
    private boolean orderAsc = true;
    
    private Iterable<Option> optionList;
    
    public void setOptionList(Iterable<Option> optionList)
    {
        this.optionList = optionList;
    }
    
    public Iterable<Option> getOptionList()
    {
        return optionList;
    }
    
    public ListState(Iterable<Option> optionList, int pageSize)
    {
        this.optionList = optionList;
        setPageSize(pageSize);
    }
    
    public void setPageSize(int size)
    {
        if(size >= 0)
        {
            pageSize = size;
            showAll = pageSize == 0;
            // Negative sizes are ignored. Otherwise the offset is realigned to the start of its
            // page, so pageStart 25 with size 10 becomes 20. Size 0 resets the offset to 0, which
            // also avoids a division by zero.
            pageStart = showAll ? 0 : (pageStart / pageSize) * pageSize;
        }
    }
    
    public void setOrderBy(String orderBy)
    {
        // Choosing the current column again flips the direction, while a new column, or null,
        // restarts ascending.
        if(orderBy != null && orderBy.equals(this.orderBy))
        {
            orderAsc = !orderAsc;
        }
        else
        {
            // switch to column, start order ascending
            orderAsc = true;
        }
        
        this.orderBy = orderBy;
    }

    public String getOrderBy()
    {
        return orderBy;
    }
    
    public void setOrderAscending(boolean orderAscending)
    {
        this.orderAsc = orderAscending;
    }

    public boolean isOrderAscending()
    {
        return orderAsc;
    }
    
    public int getResultSize()
    {
        Iterable<Option> optionList = getOptionList();
        // Uses size() when the list offers it; otherwise the count comes from a full iteration.
        if(optionList instanceof SeekableIterable)
        {
            return ((SeekableIterable)optionList).size();
        }
        
        if(optionList instanceof Collection)
        {
            return ((Collection)optionList).size();
        }

        int size = 0;
        for(@SuppressWarnings("unused") Option option : optionList)
            size++;
        
        return size;
    }
    
    public Iterator<Option> getPageStart()
    {
        Iterable<Option> optionList = getOptionList();
        if(optionList instanceof SeekableIterable)
        {
            SeekableIterable<Option> seekList = ((SeekableIterable<Option>)optionList);
            // An offset at or past the end falls back to the first page and stores that reset.
            if(seekList.size() <= pageStart)
            {
                pageStart = 0;
            }
            return seekList.iterator(pageStart);
        }
        
        Iterator<Option> iterator = optionList.iterator();
        for(int i = 0; i < pageStart && iterator.hasNext(); i++)
        {
            iterator.next();
        }
        
        // Skipping used up all items, so the offset was past the end. A fresh iterator from the
        // first item is returned instead.
        if(!iterator.hasNext() && pageStart > 0)
        {
            // go back to the first page
            pageStart = 0;
            return optionList.iterator();
        }
        
        return iterator;
    }
    
    public int getPageNumber()
    {
        return showAll ? 0 : pageStart/pageSize;
    }
    
    public int getLastPageNumber()
    {
        if(showAll)
            return 0;
        
        int size = getResultSize();
        // Gives the last page index from the item count. For example, 25 items with size 10 gives
        // (25-1)/10 = 2, and an empty list gives 0.
        return size == 0 ? 0 : (size-1) / pageSize;
    }
    
    public void gotoNextPage()
    {
        // The offset is not checked against the list length; an offset past the end is reset by
        // the next getPageStart call.
        pageStart += pageSize;
    }
    
    public void gotoPreviousPage()
    {
        pageStart = Math.max(pageStart - pageSize, 0);
    }
    
    public void gotoFirstPage()
    {
        pageStart = 0;
    }
    
    public void gotoLastPage()
    {
        pageStart = getLastPageNumber() * pageSize;
    }
    
    public void gotoPage(int pageNumber)
    {
        if(pageNumber >= 0)
            pageStart = pageNumber * pageSize;
    }
    
    public boolean showAll()
    {
        return showAll;
    }
    
    public int getCurrentPageStart()
    {
        return pageStart;
    }
    
    public boolean isFirstPage()
    {
        return pageStart <= 0;
    }
    
    public int getPageSize()
    {
        return pageSize;
    }
}
