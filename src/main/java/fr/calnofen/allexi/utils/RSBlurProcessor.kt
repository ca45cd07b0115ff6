/*
 * Blurs bitmaps with RenderScript's intrinsic blur, using the RenderScript context given at
 * construction. getBitmapFromView captures a view's drawing as an ARGB_8888 bitmap, which matches
 * the RGBA_8888 allocations. blur copies the bitmap into an input allocation and runs 1 + repeat
 * passes. It writes the result back into the same bitmap and returns it.
 */
package fr.calnofen.allexi.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.renderscript.Type
import android.view.View

class RSBlurProcessor(private var rs: RenderScript?) {

    companion object {
        /**
         * Radii above this are clamped to 25 before being passed to the script.
         */
        private const val MAX_RADIUS = 25

        fun getBitmapFromView(view: View?): Bitmap? {
            if (view == null) {
                return null
            }
            // The view must already be measured, since createBitmap throws for a zero width or
            // height.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            view.layout(view.left, view.top, view.right, view.bottom)
            view.draw(canvas)
            return bitmap
        }
    }

    fun blur(bitmap: Bitmap?, radius: Float, repeat: Int): Bitmap? {
        if (bitmap == null) return null

        var radius = radius
        radius = if (radius > MAX_RADIUS) MAX_RADIUS.toFloat() else radius

        val width = bitmap.width
        val height = bitmap.height

        val builder = Type.Builder(rs, Element.RGBA_8888(rs))
                .setX(width)
                .setY(height)
        val type = builder.setMipmaps(false)
                .create()

        val alloc_in = Allocation.createTyped(rs, type)
        val alloc_out = Allocation.createTyped(rs, type)
        var script: ScriptIntrinsicBlur
        script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
        if (script != null) {
            script.setRadius(radius)
        }
        if (alloc_in != null) {
            alloc_in.copyFrom(bitmap)
        }
        if (script != null) {
            // The blur reads alloc_in and writes alloc_out; each later pass blurs the previous
            // result, copied back into alloc_in.
            script.setInput(alloc_in)
        }
        if (script != null) {
            script.forEach(alloc_out)
        }
        // repeat = 2 means three passes in total, each stronger than the last.
        for (i in 0 until repeat) {
            if (script != null) {
                alloc_in.copyFrom(alloc_out)
                script.forEach(alloc_out)
            }
        }
        if (alloc_out != null) {
            // The bitmap is blurred in place, so the caller's original pixels are overwritten.
            alloc_out.copyTo(bitmap)
        }
        // The script, allocations and type hold native memory: released now they are done with.
        script.destroy()
        alloc_in.destroy()
        alloc_out.destroy()
        type.destroy()
        return bitmap
    }
}
