/*
 * Checks Utils' Paris-time helpers, its checks on days and time slots, the arithmetic of the
 * window around a booking, and lookups by id in the static payment maps. Times are built through
 * paris(), so results don't depend on the machine's zone. The maps are emptied after each test
 * because they are static.
 */
package fr.calnofen.allexi.utils

import com.google.gson.Gson
import fr.calnofen.allexi.model.Spe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class UtilsTest {

    @After
    fun emptyTheMaps() {
        Variables.SPE.PAYMENT_MAP = arrayOf()
        Variables.SPE.INITIAL_PAYMENT_MAP = arrayOf()
    }

    /** A time in Paris, whatever the machine's zone. */
    private fun paris(year: Int, month: Int, day: Int, hour: Int, minute: Int): Long =
        Calendar.getInstance(Utils.getParisTimeZone()).apply {
            // clear() also drops the current seconds and milliseconds, so two calls with the same
            // fields give the same instant, which the equality check below needs.
            clear()
            set(year, month, day, hour, minute)
        }.timeInMillis

    @Test
    fun accountPaymentSlotsFollowParisDaysAndTimes() {
        // Wednesday 12 June 2024, 13:00 in Paris (11:00 UTC).
        val wednesday = paris(2024, Calendar.JUNE, 12, 13, 0)
        // Days are expected from 1 for Monday to 7 for Sunday, unlike Calendar, where Sunday is 1.
        assertEquals(3, Utils.getDay(wednesday))
        assertEquals(7, Utils.getDay(paris(2024, Calendar.JUNE, 16, 23, 30)))
        assertEquals("13:00", Utils.getFormattedTime(wednesday))
        assertTrue(Utils.isAllowedDay(listOf(1, 2, 3, 4, 5), Utils.getDay(wednesday)))
        assertFalse(Utils.isAllowedDay(listOf(6, 7), Utils.getDay(wednesday)))
        // A null list of allowed days allows every day.
        assertTrue(Utils.isAllowedDay(null, 6))

        assertFalse(Utils.isTimeBetweenTwoTime("08:00", "12:00", "13:00"))
        assertTrue(Utils.isTimeBetweenTwoTime("14:00", "18:00", "15:30"))
        // The start of a slot is inside and the end outside: 08:00 is in 08:00–12:00, and 12:00 is
        // not.
        assertTrue(Utils.isTimeBetweenTwoTime("08:00", "12:00", "08:00"))
        assertFalse(Utils.isTimeBetweenTwoTime("08:00", "12:00", "12:00"))
        // A slot over midnight.
        assertTrue(Utils.isTimeBetweenTwoTime("22:00", "02:00:00", "23:30"))
        assertTrue(Utils.isTimeBetweenTwoTime("22:00", "02:00", "01:00"))
        // Noon lies in neither part of the 22:00–02:00 slot.
        assertFalse(Utils.isTimeBetweenTwoTime("22:00", "02:00", "12:00"))
        // A null bound, or a bound not written as hours and minutes, gives false.
        assertFalse(Utils.isTimeBetweenTwoTime(null, "02:00", "01:00"))
        assertFalse(Utils.isTimeBetweenTwoTime("8h", "12:00", "09:00"))
    }

    @Test
    fun duplicateTripWindowIsHalfAnHourEachSide() {
        val booked = paris(2024, Calendar.JUNE, 12, 10, 0)
        // The window starts half an hour before the booking.
        val start = TimeUtils.addTimeToDatetime(booked, Calendar.MINUTE, -30)
        assertEquals(paris(2024, Calendar.JUNE, 12, 9, 30), start)
        // The read format is "yyyy-MM-dd HH:mm:ss" in Paris time.
        assertEquals("2024-06-12 09:30:00", Utils.timeToBookingReadFormat(start))
        // The end bound is inclusive: a value equal to it, 1 800 000 ms or 30 minutes after the
        // booking, counts, and one millisecond later does not.
        assertTrue(Utils.isTimestampBetweenTwoTimestamp(start, booked + 1_800_000, booked + 1_800_000))
        assertFalse(Utils.isTimestampBetweenTwoTimestamp(start, booked + 1_800_000, booked + 1_800_001))
        // The ISO 8601 text carries Paris's offset for that instant, +02:00 in summer.
        assertEquals("2024-06-12T10:00:00+02:00", Utils.getTimeISO8601(booked))
    }

    @Test
    fun specificitiesAreFoundByIdInTheirOwnMap() {
        // The first value has no id; lookups by id are expected to pass over it.
        val values = Gson().fromJson("""[{"label":"sans id"},{"id":94,"label":"CB"},{"id":21,"label":"Espèces"}]""",
            Array<Spe.Value>::class.java)
        Variables.SPE.PAYMENT_MAP = values
        assertEquals("CB", Utils.getPaymentSpeFromId(94)?.label)
        assertEquals("Espèces", Utils.getPaymentSpeFromId(21)?.label)
        assertNull(Utils.getPaymentSpeFromId(2))
        // The initial map is another list: an id offered here may be unknown there.
        assertNull(Utils.getInitialPaymentSpeFromId(94))
        // Once the initial map holds the same values, the same id is found there too.
        Variables.SPE.INITIAL_PAYMENT_MAP = values
        assertEquals("CB", Utils.getInitialPaymentSpeFromId(94)?.label)
    }
}
