package fr.calnofen.allexi.main

import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceManager
import fr.calnofen.allexi.utils.Variables

/** The user's settings, kept in the app's default SharedPreferences (those of BaseActivity.mPreferences). */
val prefs = Prefs()

class Prefs {
    private val preferences: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstance())

    /** Push notifications wanted; on until the user turns them off. */
    var notifications: Boolean
        get() = preferences.getBoolean(Variables.NOTIFICATIONS_ENABLED, true)
        set(value) = preferences.edit().putBoolean(Variables.NOTIFICATIONS_ENABLED, value).apply()

    /** Booked trips added to the calendar: 1 when on, 0 when off. */
    var calendar: Int
        get() = preferences.getInt(Variables.CALENDAR, 0)
        set(value) = preferences.edit().putInt(Variables.CALENDAR, value).apply()

    /** In-app card payments (AKOS CB) offered. */
    var akosCbEnabled: Boolean
        get() = preferences.getBoolean(AKOSCB_ENABLED, false)
        set(value) = preferences.edit().putBoolean(AKOSCB_ENABLED, value).apply()

    /** The chosen night mode, one of AppCompatDelegate's MODE_NIGHT_* values. */
    var theme: Int
        get() = preferences.getInt(Variables.THEME, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        set(value) = preferences.edit().putInt(Variables.THEME, value).apply()

    private companion object {
        const val AKOSCB_ENABLED = "akoscb_enabled"
    }
}
