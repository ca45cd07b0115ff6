package fr.calnofen.allexi.helper

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.main.BaseActivity
import fr.calnofen.allexi.main.MainApplication
import fr.calnofen.allexi.model.TripList
import fr.calnofen.allexi.utils.Variables

/**
 * Alerts the user of a trip's change of state: a notification with sound and vibration, on the
 * channel of the followed trip or of the other trips (Variables.NOTIFICATION_CHANNEL), that opens
 * the main screen. Nothing is shown while the user has turned notifications off.
 * AlertHelper.init(id) gives the alert of notification id; AlertHelper.get().cancelAll() takes
 * every alert down.
 */
class AlertHelper private constructor(private val notificationId: Int) {

    fun start(context: Context, booking: TripList.Booking, message: String, currentTrip: Boolean) {
        val appContext = context.applicationContext
        val preferences = PreferenceManager.getDefaultSharedPreferences(appContext)
        // A preference never set counts as enabled.
        if (!preferences.getBoolean(Variables.NOTIFICATIONS_ENABLED, true)) return
        val manager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager? ?: return

        val channelId = if (currentTrip) Variables.NOTIFICATION_CHANNEL.CURRENT_TRIP_CHANNEL_ID
        else Variables.NOTIFICATION_CHANNEL.OTHER_TRIP_CHANNEL_ID
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = if (currentTrip) Variables.NOTIFICATION_CHANNEL.CURRENT_TRIP_CHANNEL_NAME
            else Variables.NOTIFICATION_CHANNEL.OTHER_TRIP_CHANNEL_NAME
            val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)
            channel.enableVibration(true)
            // Creating an existing channel again keeps the importance and vibration it was first
            // created with, or that the user chose.
            manager.createNotificationChannel(channel)
        }

        val intent = Intent(appContext, BaseActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // FLAG_IMMUTABLE exists only from API 23, hence the version check.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        val builder = NotificationCompat.Builder(appContext, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(appContext.getString(R.string.app_name))
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setContentIntent(PendingIntent.getActivity(appContext, notificationId, intent, flags))
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)
        // The sub text appears only when the booking has an axygestId.
        booking.axygestId?.let { builder.setSubText(appContext.getString(R.string.alert_trip_number, it)) }
        // An alert posted with the same notificationId replaces the earlier one.
        manager.notify(notificationId, builder.build())
    }

    /** Takes down every notification of the app: the trip alerts are over. */
    fun cancelAll() {
        // This removes every notification of the app, not only this instance's id.
        val context = MainApplication.getInstance() ?: return
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?)?.cancelAll()
    }

    companion object {
        /**
         * get() always returns this instance, which uses notification id 0.
         */
        private val DEFAULT = AlertHelper(0)

        @JvmStatic
        fun get(): AlertHelper = DEFAULT

        @JvmStatic
        fun init(notificationId: Int): AlertHelper = AlertHelper(notificationId)
    }
}
