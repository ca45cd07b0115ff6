package fr.calnofen.allexi.utils

import android.content.Context
import android.graphics.Typeface

/**
 * The app's typefaces, by index: 0 regular, 1 bold, 2 serif, 3 monospace (the card's embossed
 * name and number). The app ships no font file, so these are the system's families.
 */
class FontTypeChange(context: Context) {

    /**
     * Callers pick fonts by position, so the order is fixed: index 3 must stay MONOSPACE for the
     * card's name and number.
     */
    private val fonts = arrayOf(Typeface.DEFAULT, Typeface.DEFAULT_BOLD, Typeface.SERIF, Typeface.MONOSPACE)

    /** @return the typeface at [index], or null (the view keeps its default) for any other index. */
    fun getFontface(index: Int): Typeface? = fonts.getOrNull(index)
}
