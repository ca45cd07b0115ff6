package fr.calnofen.allexi.utils

import java.util.Calendar

/**
 * Date arithmetic on times in milliseconds, in the operator's time zone (Paris).
 */
object TimeUtils {

    /**
     * datetime moved by amount units of field, a Calendar field (Calendar.MINUTE = 12, …):
     * addTimeToDatetime(t, Calendar.MINUTE, -30) is half an hour before t.
     */
    fun addTimeToDatetime(datetime: Long, field: Int, amount: Int): Long {
        // In the Paris zone, adding one DAY keeps the wall-clock hour, so across a daylight-saving
        // change it moves 23 or 25 hours.
        val calendar = Calendar.getInstance(Utils.getParisTimeZone())
        calendar.timeInMillis = datetime
        calendar.add(field, amount)
        return calendar.timeInMillis
    }
}
