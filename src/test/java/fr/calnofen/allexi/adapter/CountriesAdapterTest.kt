/*
 * Checks the rows of the two country adapters under Robolectric: the plain one shows name, dial
 * code and flag and fills a row passed back to it for reuse, while the account one shows name and
 * flag and has no dial code view at all.
 */
package fr.calnofen.allexi.adapter

import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.model.CountriesModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CountriesAdapterTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * Monaco has no ISO code, which drives the case with no flag.
     */
    private val countries = listOf(CountriesModel("France", "FR", "+33"), CountriesModel("Monaco", null, "+377"))

    @Test
    fun rowShowsNameDialCodeAndFlag() {
        val adapter = CountriesAdapter(context, countries)
        // A parent is passed so that the row is inflated against a ViewGroup.
        val row = adapter.getView(0, null, FrameLayout(context))

        assertEquals("France", row.findViewById<TextView>(R.id.country_name).text.toString())
        assertEquals("+33", row.findViewById<TextView>(R.id.country_code).text.toString())
        // The flag is checked through the resource id its drawable was created from, the code FR
        // giving flag_fr.
        assertEquals(R.mipmap.flag_fr, shadowOf(row.findViewById<ImageView>(R.id.country_image).drawable).createdFromResId)

        // Without an ISO code the flag is skipped, and the recycled row still gets the dial code.
        val recycled = adapter.getView(1, row, FrameLayout(context))
        assertEquals("Monaco", recycled.findViewById<TextView>(R.id.country_name).text.toString())
        assertEquals("+377", recycled.findViewById<TextView>(R.id.country_code).text.toString())
    }

    @Test
    fun accountRowShowsNameAndFlagOnly() {
        val row = CountriesAccountAdapter(context, countries).getView(0, null, FrameLayout(context))

        assertEquals("France", row.findViewById<TextView>(R.id.country_name).text.toString())
        assertEquals(R.mipmap.flag_fr, shadowOf(row.findViewById<ImageView>(R.id.country_image).drawable).createdFromResId)
        // The account row's layout has no country_code view, so the lookup gives null.
        assertNull(row.findViewById<TextView>(R.id.country_code))
    }
}
