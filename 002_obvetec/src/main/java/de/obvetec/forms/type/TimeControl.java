/*
 * Holds either an absolute date-time or a duration. Each setter clears the other field, so after
 * any setter call at most one of the two is set. Each constructor sets only its own field, and
 * isDuration tells callers which kind is present.
 */
package de.obvetec.forms.type;

import de.obvetec.calendar.Duration;
import de.obvetec.util.Strings;

import java.util.Date;

public class TimeControl
{
    private Date dateTime = null;
    
    private Duration duration = null;
    
    public TimeControl(Duration duration)
    {
        this.duration = duration;
    }
    
    public TimeControl(Date dateTime)
    {
        this.dateTime = dateTime;
    }
    
    public boolean isEmpty()
    {
        // Both fields null happens only when the value passed to a constructor or setter was null.
        return dateTime == null && duration == null;
    }
    
    public boolean isDuration()
    {
        return duration != null;
    }
    
    public void setDateTime(Date dateTime)
    {
        this.dateTime = dateTime;
        duration = null;
    }
    
    public void setDuration(Duration duration)
    {
        this.duration = duration;
        dateTime = null;
    }
    
    public Date getDateTime()
    {
        return dateTime;
    }
    
    public Duration getDuration()
    {
        return duration;
    }
    
    @Override
    public String toString()
    {
        // Both parts are always printed, e.g. a set duration and no date show the duration, then "
        // / ", then whatever Strings.toString gives for null.
        return Strings.toString(duration) + " / " + Strings.toString(dateTime);
    }
}
