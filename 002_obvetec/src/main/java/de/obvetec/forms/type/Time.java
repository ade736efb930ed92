/*
 * Holds a time of day as separately nullable hour, minute and second.
 */
package de.obvetec.forms.type;

import de.obvetec.util.ContainerType;

public class Time implements ContainerType
{
    private Integer hour = null;
    private Integer minute = null;
    private Integer second = null;
    
    public Time()
    {
    }
    
    public Integer getHour()
    {
        return hour;
    }
    
    public void setHour(Integer hour)
    {
        this.hour = hour;
    }
    
    public Integer getMinute()
    {
        return minute;
    }
    
    public void setMinute(Integer minute)
    {
        this.minute = minute;
    }
    
    public Integer getSecond()
    {
        return second;
    }
    
    public void setSecond(Integer second)
    {
        this.second = second;
    }
    
    @Override
    public String toString()
    {
        StringBuilder str = new StringBuilder();
        // Numbers are written without padding, so hour 9 and minute 5 give "9:5", and the second
        // is appended only when set, e.g. "9:5:30".
        str.append(hour).append(':').append(minute);
        if (second != null)
        {
            str.append(':').append(second);
        }
        return str.toString();
    }

    public boolean isEmpty()
    {
        // The second is ignored here, so a time with only a second set still counts as empty.
        return hour == null && minute == null;
    }
}
