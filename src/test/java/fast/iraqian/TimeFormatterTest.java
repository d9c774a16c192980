/*
 * Checks TimeFormatter.format on milliseconds: 187999 shows as 3:07, and 3725000 gains an hour
 * field, 1:02:05.
 */
package fast.iraqian;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

    @Test
    public void formatsMinutesSecondsAndHours() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("3:07", TimeFormatter.format(187999));
        assertEquals("1:02:05", TimeFormatter.format(3725000));
    }
}
