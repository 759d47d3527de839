/*
 * Checks that a Temperature is valid only when its year lies within one year of now or equals
 * 2010, or when it is explicitly marked invalid.
 */
package cn.pelvalor.bracelet.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;

public class TemperatureTest {
    @Test
    public void validWithinAYearOfNowOrIn2010() {
        int now = Calendar.getInstance().get(Calendar.YEAR);
        int[] years = {now - 2, now - 1, now, now + 1, now + 2, 2010};
        // Pairs with years by index: now-2 and now+2 are refused, while the three middle years and
        // 2010 are accepted.
        boolean[] valid = {false, true, true, true, false, true};
        for (int i = 0; i < years.length; i++)
            assertEquals("year " + years[i], valid[i], at(years[i]).isValid());
        Temperature marked = at(now);
        marked.setValid(false);
        assertEquals(false, marked.isValid());
        assertEquals(false, new Temperature().isValid());
    }

    private static Temperature at(int year) {
        Temperature t = new Temperature();
        // Only the year is changed; the month, day and time stay at the current instant.
        t.calendar = Calendar.getInstance();
        t.calendar.set(Calendar.YEAR, year);
        return t;
    }
}
