package fr.calnofen.allexi.threads

import fr.calnofen.allexi.command.Command
import fr.calnofen.allexi.command.CommandType
import fr.calnofen.allexi.command.RadarMessage
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Polls the taxi radar: one round when the thread starts, then one each period (Variables.DELAY_RADAR)
 * and one at once for each requestRadar. Each round hands its RadarMessage to [onRadar], on this
 * thread. The thread ends when it reads a CtShutdown command from fromThreadCommands, or when
 * interrupted; a Thread runs once, so a stopped radar is restarted with a new RadarThread.
 */
class RadarThread(private val period: Long = Variables.DELAY_RADAR.toLong()) : Thread("RadarThread") {

    /** Commands to the thread: CtRadar (data: RadarMessage), CtShutdown. */
    val fromThreadCommands: BlockingQueue<Command> = LinkedBlockingQueue()

    /**
     * Asks for a radar round now; the period starts again after it.
     */
    fun requestRadar(message: RadarMessage) {
        fromThreadCommands.add(Command(CommandType.CtRadar, message))
    }

    override fun run() {
        // Non-null, so the first round runs at once, around the map's centre.
        var message: RadarMessage? = RadarMessage()
        try {
            while (true) {
                if (message != null) radar(message)
                // Each wait starts after the round ends, so rounds come one period apart plus the
                // round's own time.
                val command = fromThreadCommands.poll(period, TimeUnit.MILLISECONDS)
                message = when (command?.type) {
                    // The period has passed: a round around the map's centre
                    null -> RadarMessage()
                    CommandType.CtShutdown -> {
                        Utils.logw(TAG, "Arrêt du radar")
                        return
                    }
                    // A CtRadar whose data is not a RadarMessage gives null: no round, then a full
                    // wait.
                    CommandType.CtRadar -> command.data as? RadarMessage
                    // Not a command for the radar: no round
                    else -> null
                }
            }
        } catch (e: InterruptedException) {
            // An interrupt during a wait ends the thread. One during a round still ends it at the
            // next poll, unless the round clears the flag.
            Utils.logw(TAG, "Radar interrompu")
        }
    }

    private fun radar(message: RadarMessage) {
        // A failing round is logged; the next one still runs.
        try {
            onRadar?.invoke(message)
        } catch (e: Exception) {
            Utils.loge(TAG, "Erreur radar : ${e.message}")
        }
    }

    companion object {
        private const val TAG = "RadarThread"

        /**
         * What a radar round does: the main screen sets it to its radar request
         * (CommandFragment.requestRadar(message.inCommand), which reaches the map on the UI thread).
         * Null: the rounds do nothing.
         */
        @Volatile
        @JvmStatic
        var onRadar: ((RadarMessage) -> Unit)? = null
    }
}
