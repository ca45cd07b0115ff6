package fr.calnofen.allexi.threads

import androidx.preference.PreferenceManager
import fr.calnofen.allexi.command.Command
import fr.calnofen.allexi.command.CommandType
import fr.calnofen.allexi.main.MainApplication
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Checks the state of the user's coming trips: one check when the thread starts, one at once for each
 * addCommand(), and one each period: Variables.DELAY_CHECK_TRIPS_NO_PUSH while a trip is followed (the
 * "current_trip" preference holds its booking id; no push tells its changes), Variables.DELAY_CHECK_TRIPS
 * otherwise. Each check hands the followed trip's id ("" for none) to [onCheck], on this thread. The
 * thread ends when it reads a CtShutdown command from fromThreadCommands, or when interrupted.
 */
class CheckCommingTripsStateThread(
    private val followPeriod: Long = Variables.DELAY_CHECK_TRIPS_NO_PUSH.toLong(),
    private val idlePeriod: Long = Variables.DELAY_CHECK_TRIPS.toLong()
) : Thread("CheckCommingTripsStateThread") {

    /** Commands to the thread: CtCheckTrips, CtShutdown. */
    val fromThreadCommands: BlockingQueue<Command> = LinkedBlockingQueue()

    /**
     * Asks for a check now (a trip was just booked or is to be followed); the period starts again
     * after it.
     */
    fun addCommand() {
        // add on an unbounded LinkedBlockingQueue never blocks, so any thread may call this.
        fromThreadCommands.add(Command(CommandType.CtCheckTrips, null))
    }

    override fun run() {
        // Starts true, so the first check runs at once, before any wait.
        var check = true
        try {
            while (true) {
                if (check) {
                    // One check answers every check asked for until now.
                    fromThreadCommands.removeIf { it.type == CommandType.CtCheckTrips }
                    check(currentTripId())
                }
                // Read before every wait, so starting or ending a followed trip changes the period
                // from the next wait on.
                val period = if (currentTripId() != "") followPeriod else idlePeriod
                // poll returns null when the period runs out with no command; that counts as a
                // periodic check.
                val command = fromThreadCommands.poll(period, TimeUnit.MILLISECONDS)
                // A command of any other type is dropped, and the loop waits a full period without
                // checking.
                check = when (command?.type) {
                    null, CommandType.CtCheckTrips -> true
                    CommandType.CtShutdown -> {
                        Utils.logw(TAG, "Arrêt de la vérification des courses")
                        return
                    }
                    else -> false
                }
            }
        } catch (e: InterruptedException) {
            Utils.logw(TAG, "Vérification des courses interrompue")
        }
    }

    private fun check(tripId: String) {
        // A failing check is logged; the next one still runs.
        try {
            onCheck?.invoke(tripId)
        } catch (e: Exception) {
            Utils.loge(TAG, "Erreur de vérification des courses : ${e.message}")
        }
    }

    private fun currentTripId(): String {
        // Before the application exists, no trip counts as followed, so the idle period applies.
        val application = MainApplication.getInstance() ?: return ""
        return PreferenceManager.getDefaultSharedPreferences(application).getString("current_trip", "") ?: ""
    }

    companion object {
        private const val TAG = "CheckCommingTrips"

        /**
         * What a check does: the main screen sets it to its request of the followed trip's state (taxi
         * found, taxi position, trip ended or cancelled) and of the coming trips. Null: the checks do
         * nothing.
         */
        @Volatile
        @JvmStatic
        var onCheck: ((String) -> Unit)? = null
    }
}
