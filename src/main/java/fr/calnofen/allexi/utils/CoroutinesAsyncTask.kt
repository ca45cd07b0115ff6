/*
 * Runs a one-shot job: execute marks it RUNNING, runs doInBackground on the IO dispatcher, then
 * marks it FINISHED and hands the result to onPostExecute on the main thread.
 */
package fr.calnofen.allexi.utils

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.Executor

/**
 * AsyncTask on coroutines: execute runs doInBackground on a background thread, then onPostExecute
 * with its result on the main thread. A task runs once.
 */
abstract class CoroutinesAsyncTask<Params, Progress, Result>(private val taskName: String) {

    var status: Variables.CoroutineStatus = Variables.CoroutineStatus.PENDING
        private set

    abstract fun doInBackground(vararg params: Params?): Result

    open fun onPostExecute(result: Result) {}

    fun execute(vararg params: Params) {
        when (status) {
            Variables.CoroutineStatus.RUNNING -> throw IllegalStateException("$taskName : la tâche est déjà en cours")
            Variables.CoroutineStatus.FINISHED -> throw IllegalStateException("$taskName : la tâche a déjà été exécutée")
            Variables.CoroutineStatus.PENDING -> status = Variables.CoroutineStatus.RUNNING
        }
        val mainHandler = Handler(Looper.getMainLooper())
        // The dispatcher posts each step to the main looper, so only the withContext block runs
        // off the main thread.
        CoroutineScope(Executor { mainHandler.post(it) }.asCoroutineDispatcher()).launch {
            val result = withContext(Dispatchers.IO) { doInBackground(*params) }
            // Set before onPostExecute, so execute throws even when called from it; if
            // doInBackground throws, status stays RUNNING.
            status = Variables.CoroutineStatus.FINISHED
            onPostExecute(result)
        }
    }
}
