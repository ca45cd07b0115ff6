/*
 * Runs RadarThread for real and records each round through its static onRadar hook, which is
 * cleared after each test because it is static. The first test covers a round at start, one on
 * request and one from the period, then shutdown. The second checks that an exception thrown by
 * the hook leaves the thread running.
 */
package fr.calnofen.allexi.threads

import fr.calnofen.allexi.command.Command
import fr.calnofen.allexi.command.CommandType
import fr.calnofen.allexi.command.RadarMessage
import fr.calnofen.allexi.model.PlaceModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RadarThreadTest {

    private val rounds = LinkedBlockingQueue<RadarMessage>()

    @After
    fun clearHook() {
        RadarThread.onRadar = null
    }

    /**
     * Waits up to 5 seconds for the next round and gives null if none comes.
     */
    private fun nextRound(): RadarMessage? = rounds.poll(5, TimeUnit.SECONDS)

    @Test
    fun roundsAtStartOnRequestAndEachPeriodUntilShutdown() {
        RadarThread.onRadar = { rounds.add(it) }
        val thread = RadarThread(period = 300)
        thread.start()
        // The round at start comes without any request: a default message, not in command and with
        // no place.
        val first = nextRound()!!
        assertFalse(first.inCommand)
        assertNull(first.placeModel)

        val place = PlaceModel()
        thread.requestRadar(RadarMessage().apply { inCommand = true; placeModel = place })
        val asked = nextRound()!!
        assertTrue(asked.inCommand)
        // The requested message is expected to reach the hook as the same object, not a copy.
        assertSame(place, asked.placeModel)

        // Nothing asked: the period brings a round around the map's centre
        assertFalse(nextRound()!!.inCommand)

        thread.fromThreadCommands.add(Command(CommandType.CtShutdown, null))
        thread.join(5000)
        assertFalse(thread.isAlive)
    }

    @Test
    fun aFailingRoundDoesNotStopTheRadar() {
        var calls = 0
        // The first call records its message before throwing, so nextRound still sees it.
        RadarThread.onRadar = { calls++; rounds.add(it); if (calls == 1) throw IllegalStateException("no map") }
        // A 60-second period keeps periodic rounds out of this test, so the second round can only
        // come from requestRadar, and calls ends at exactly 2.
        val thread = RadarThread(period = 60_000)
        thread.start()
        nextRound()!!
        thread.requestRadar(RadarMessage())
        nextRound()!!
        assertTrue(thread.isAlive)
        assertEquals(2, calls)
        thread.fromThreadCommands.add(Command(CommandType.CtShutdown, null))
        thread.join(5000)
        assertFalse(thread.isAlive)
    }
}
