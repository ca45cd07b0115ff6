/*
 * Checks how PictureUtils scales a picture file and its Base64 round trip on real bitmaps. NATIVE
 * graphics mode makes Robolectric encode and decode actual pixels, which the size and colour
 * checks rely on.
 */
package fr.calnofen.allexi.utils

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PictureUtilsTest {

    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun getPicScalesAPictureFileDownToItsTarget() {
        val file = folder.newFile("photo.png")
        // A 400×300 PNG written into the temporary folder, which the rule deletes after the test.
        FileOutputStream(file).use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }

        // Asked for 200×100, the width meets its target and the shape is kept: 400×300 becomes
        // 200×150.
        val pic = PictureUtils.getPic(file.path, 200, 100)!!
        assertEquals(200, pic.width)
        assertEquals(150, pic.height)
        // A target larger than the picture leaves it at its own size, with no enlargement.
        assertEquals(400, PictureUtils.getPic(file.path, 800, 800)!!.width)
        // A zero target and a missing file both give null rather than an exception.
        assertNull(PictureUtils.getPic(file.path, 0, 100))
        assertNull(PictureUtils.getPic(folder.root.path + "/absente.jpg", 100, 100))
    }

    @Test
    fun base64RoundTripGivesThePictureBack() {
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }

        val text = PictureUtils.encodeTobase64(PictureUtils.encodeToByteArray(bitmap)!!)
        // Encoding the bitmap directly must give the same text as encoding its bytes first.
        assertEquals(text, String(PictureUtils.encodeTobase64(bitmap)!!))
        val back = PictureUtils.decodeBase64(text)!!
        assertEquals(40, back.width)
        assertEquals(30, back.height)
        // Thresholds rather than exact values, so a pixel changed a little by encoding still
        // passes.
        assertTrue(Color.red(back.getPixel(20, 15)) > 200 && Color.green(back.getPixel(20, 15)) < 60)
        assertNull(PictureUtils.encodeTobase64(null as Bitmap?))
    }
}
