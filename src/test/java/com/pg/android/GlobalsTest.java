/*
 * Checks the valid-until preference. Before any sign-in it reads back a fixed time long in the
 * past. A calendar time written through Globals.convertToHorstDate and Prefs.setValidUntil reads
 * back unchanged.
 */
package com.pg.android;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class GlobalsTest {

    @Test
    public void validUntilRoundTripsThroughPrefsAndStartsLongPast() {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(new GregorianCalendar(2000, Calendar.OCTOBER, 10, 12, 12, 12).getTime(), Prefs.getValidUntil(app));

        Calendar cal = new GregorianCalendar(2027, Calendar.JANUARY, 16, 9, 5, 7);
        // The long holds year, month, day, hour, minute and second as decimal digits. The month
        // counts from one here, although Calendar.JANUARY is zero.
        assertEquals(20270116090507L, Globals.convertToHorstDate(cal));
        Prefs.setValidUntil(app, String.valueOf(Globals.convertToHorstDate(cal)));
        assertEquals(cal.getTime(), Prefs.getValidUntil(app));
    }
}
