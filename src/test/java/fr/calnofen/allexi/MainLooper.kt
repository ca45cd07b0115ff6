package fr.calnofen.allexi

import org.robolectric.shadows.ShadowLooper

/** Runs the main looper until [done] holds (answers of network calls are posted to it), for 5 s at most. */
fun idleMainLooperUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!done() && System.currentTimeMillis() < end) {
        // Sleeps between passes so that work on other threads can post its answers to the looper.
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }
}
