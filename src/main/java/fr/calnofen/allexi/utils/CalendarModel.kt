package fr.calnofen.allexi.utils

/**
 * A booked trip as an event of the user's calendar (BaseActivity.addEnventIntoCalendar): its date
 * in milliseconds and its two addresses (no destination: null).
 */
data class CalendarModel(val date: Long, val departure: String?, val destination: String?)
