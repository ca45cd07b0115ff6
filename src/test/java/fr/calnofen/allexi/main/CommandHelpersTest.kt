/*
 * Checks that RotateMarkerRunnable.rotationAt moves a heading along the shorter arc, so 350 to 10
 * passes through 0 and 10 to 310 passes through 340.
 */
package fr.calnofen.allexi.main

import org.junit.Assert.assertEquals
import org.junit.Test

class CommandHelpersTest {

    @Test
    fun taxiTurnsTheShorterWay() {
        assertEquals(0f, RotateMarkerRunnable.rotationAt(350f, 10f, 0.5f), 0.001f)
        assertEquals(340f, RotateMarkerRunnable.rotationAt(10f, 310f, 0.5f), 0.001f)
        assertEquals(90f, RotateMarkerRunnable.rotationAt(0f, 90f, 1f), 0.001f)
    }
}
