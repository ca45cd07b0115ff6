package fr.calnofen.allexi.utils

import android.content.Context
import android.util.TypedValue
import com.welremex.tessa.demo.R

/**
 * Colours the current theme gives.
 */
object ThemeUtils {

    /** The colour resource of the theme's colorControlNormal (the colour of an option not chosen). */
    fun getColorControlNormal(context: Context): Int {
        val value = TypedValue()
        // resourceId stays 0 when the attribute is missing or holds a plain colour rather than a
        // resource.
        context.theme.resolveAttribute(R.attr.colorControlNormal, value, true)
        return value.resourceId
    }
}
