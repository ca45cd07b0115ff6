/*
 * Runs CheckCommingTripsStateThread for real with short periods and watches each check through its
 * static onCheck hook, which is handed the current_trip preference it read. The hook is static, so
 * clearHook resets it after the test.
 */
package fr.calnofen.allexi.threads

import androidx.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import fr.calnofen.allexi.command.Command
import fr.calnofen.allexi.command.CommandType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CheckCommingTripsStateThreadTest {

    private val checks = LinkedBlockingQueue<String>()
    private val preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    @After
    fun clearHook() {
        CheckCommingTripsStateThread.onCheck = null
    }

    @Test
    fun checksTheFollowedTripOnCommandAndOftenerWhileOneIsFollowed() {
        // The hook is called on the worker thread; the blocking queue lets the test thread wait
        // for each check with a timeout.
        CheckCommingTripsStateThread.onCheck = { checks.add(it) }
        preferences.edit().putString("current_trip", "").commit()
        val thread = CheckCommingTripsStateThread(followPeriod = 300, idlePeriod = 60_000)
        thread.start()
        // A check is expected right at start, even with an empty trip id.
        assertEquals("", checks.poll(5, TimeUnit.SECONDS))
        // No trip followed: the next check waits for the long period
        assertNull(checks.poll(700, TimeUnit.MILLISECONDS))

        preferences.edit().putString("current_trip", "1001").commit()
        // addCommand is expected to bring a check at once, long before the 60-second idle period
        // ends.
        thread.addCommand()
        assertEquals("1001", checks.poll(5, TimeUnit.SECONDS))
        // A trip followed: the short period brings the next check
        assertEquals("1001", checks.poll(5, TimeUnit.SECONDS))

        // A CtShutdown command on fromThreadCommands ends the thread; join waits at most 5 seconds
        // for it.
        thread.fromThreadCommands.add(Command(CommandType.CtShutdown, null))
        thread.join(5000)
        assertFalse(thread.isAlive)
    }
}
