package fr.calnofen.allexi.main

import android.os.Handler
import android.os.Looper

/**
 * Critical mode: the app's degraded mode, on while the preference "critical_mode" is true
 * (Utils.criticalMode() reads it). Its timer runs on the main thread's handler.
 */
object CriticalModeManager {

    private const val CRITICAL_MODE = "critical_mode"

    private val timerHandler = Handler(Looper.getMainLooper())

    /** Drops the pending steps of the critical mode timer. */
    fun cancelCriticalModeTimer() {
        timerHandler.removeCallbacksAndMessages(null)
    }

    /** Leaves critical mode: Utils.criticalMode() answers false from now on. */
    fun stopCriticalMode() {
        BaseActivity.mPreferences?.edit()?.putBoolean(CRITICAL_MODE, false)?.apply()
    }
}
