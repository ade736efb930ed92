package de.obvetec.forms.render;

import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Class to store positions 
 */
public enum Position
{
    /** Position on the left of the object */
    LEFT,
    /** Position on the right of the object */
    RIGHT,
    /** Position on the top of the object */
    TOP,
    /** Position on the bottom of the object */
    BOTTOM,
    /** No position */
    NONE;
    
    private final static Logger logger = Logger.getLogger(Position.class);
    
    // *************************************************************************
    // public value methods
    // *************************************************************************
    /** Returns the position which corresponds to the given string */
    public static Position valueOf(String str, Position def)
    {
        // Matching ignores case. Null or an unknown name returns def, and an unknown name is
        // logged as an error.
        if(str != null)
        {
            try
            {
                return Enum.valueOf(Position.class, str.toUpperCase(Locale.ROOT));
            }
            catch(IllegalArgumentException e)
            {
                logger.error(e.getMessage());
            }
        }
        return def;
    }
    
    /**
     * Checks whether <code>this</code> position is before the
     * counter-directional position.
     * @return <code>true</code> for {@link #LEFT left position} or
     *         {@link #TOP top position}
     */
    public boolean isBefore()
    {
        return (this == LEFT || this == TOP);    
    }
    
    /**
     * Checks whether <code>this</code> position is behind the
     * counter-directional position.
     * @return <code>true</code> for {@link #RIGHT right position} or
     *         {@link #BOTTOM bottom position}
     */
    public boolean isBehind()
    {
        return (this == RIGHT || this == BOTTOM);    
    }
    
    /**
     * Checks whether <code>this</code> position is located above
     * or below the actual position.
     * @return <code>true</code> if the object of this position
     *         have to render on a own line
     */
    public boolean breakLine()
    {
        // NONE is neither before nor behind and causes no line break.
        return (this == BOTTOM || this == TOP);    
    }
}
