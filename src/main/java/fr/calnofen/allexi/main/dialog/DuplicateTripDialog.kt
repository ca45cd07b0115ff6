package fr.calnofen.allexi.main.dialog

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.model.TripList
import fr.calnofen.allexi.utils.Utils

/**
 * Warns that a trip is already booked near the chosen time: shows that trip (extra
 * "duplicateTrip", a TripList.Booking as JSON) and asks whether to order anyway. Ordering answers
 * RESULT_OK; cancelling, or going back, RESULT_CANCELED. An unreadable trip warns of nothing and
 * answers RESULT_OK at once.
 */
class DuplicateTripDialog : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val trip = try {
            // A missing extra gives a null string, which Gson reads as null. Malformed JSON throws
            // and is caught below.
            Gson().fromJson(intent.getStringExtra(EXTRA_TRIP), TripList.Booking::class.java)
        } catch (e: Exception) {
            Utils.loge("DuplicateTripDialog", "Course en double illisible : ${e.message}")
            null
        }
        if (trip == null) {
            // The caller goes on ordering as if there were no duplicate.
            setResult(RESULT_OK)
            finish()
            return
        }
        setContentView(R.layout.dialog_duplicate_trip)
        // Only the two buttons answer; a touch outside does not close the dialog.
        setFinishOnTouchOutside(false)
        // This is the answer until "confirm": going back, or any other finish, reports a cancel.
        setResult(RESULT_CANCELED)

        findViewById<TextView>(R.id.duplicate_trip_date).text =
            trip.timestamp?.let { Utils.timeToStrDate(it) } ?: ""
        // Number "12", street "Rue Paradis", zip code "13001" and city "Marseille" give "12 Rue
        // Paradis, 13001 Marseille". With every part null the text is empty.
        findViewById<TextView>(R.id.duplicate_trip_from).text =
            listOfNotNull(
                listOfNotNull(trip.number, trip.street).joinToString(" ").ifBlank { null },
                listOfNotNull(trip.zipcode, trip.city).joinToString(" ").ifBlank { null }
            ).joinToString(", ")
        findViewById<TextView>(R.id.duplicate_trip_to).text =
            if (trip.destination.isNullOrBlank()) getString(R.string.duplicate_trip_no_destination) else trip.destination

        findViewById<Button>(R.id.duplicate_trip_confirm).setOnClickListener {
            setResult(RESULT_OK)
            finish()
        }
        findViewById<Button>(R.id.duplicate_trip_cancel).setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    private companion object {
        const val EXTRA_TRIP = "duplicateTrip"
    }
}
