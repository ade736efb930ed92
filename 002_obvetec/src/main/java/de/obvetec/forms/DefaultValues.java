package de.obvetec.forms;

import de.obvetec.calendar.Duration;
import de.obvetec.calendar.DurationParser;

import java.text.ParseException;
import java.util.Date;

public class DefaultValues {

    /**
     * Hilfsmethode, um mit Hilfe des {@link DurationParser} ein um die Duration verschobenes
     * Datum als Standardwert zu definieren.
     *
     * @param fullRelation die Verschiebung als Duration-Ausdruck
     * @return das um die Verschiebung verschobene Datum
     * @throws ParseException wenn die Verschiebung nicht korrekt geparst werden konnte
     */
    public static Date relativeDate(String fullRelation) throws ParseException {
        // An unparsable expression propagates as ParseException.
        Duration duration = DurationParser.parse(fullRelation);
        // The cast selects the Date overload of addToDate for the null base date.
        return duration.addToDate((Date)null);
    }
}
