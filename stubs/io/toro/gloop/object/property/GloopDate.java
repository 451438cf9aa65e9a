// Stand-in for the engine's property types (stubs/): the engine itself can't be had here.
package io.toro.gloop.object.property;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** A date; text is parsed with the declared formats in order, then as an ISO-8601 instant. */
public class GloopDate extends GloopObject<Date> {

    private List<String> dateFormats = new ArrayList<>();

    public GloopDate(String name) { super(name); }

    public List getDateFormats() { return dateFormats; }

    public void setDateFormats(List<String> dateFormats) { this.dateFormats = dateFormats; }

    @Override
    Object convert(Object raw) {
        if (raw instanceof Date) return raw;
        if (raw instanceof Number) return new Date(((Number) raw).longValue());
        String text = raw.toString().trim();
        for (String format : dateFormats) {
            try {
                return new SimpleDateFormat(format).parse(text);
            } catch (ParseException e) {
                // try the next format
            }
        }
        return Date.from(Instant.parse(text));
    }
}
