/*
 * Intercepts each incoming OneSignal push before it is shown, raises it to high priority and drops
 * repeats. A notification whose additional data has a "key" string is displayed only the first
 * time that key appears. The key is kept as a boolean in default shared preferences, so repeats
 * stay suppressed after restarts. Notifications without data, or without a key, are always
 * displayed.
 */
package com.evvelix.play

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager
import com.onesignal.OSNotificationReceivedEvent
import com.onesignal.OneSignal
import java.net.URL

class NotificationServiceExtension : OneSignal.OSRemoteNotificationReceivedHandler {

    override fun remoteNotificationReceived(
        context: Context?,
        notificationReceivedEvent: OSNotificationReceivedEvent?
    ) {
        val notification = notificationReceivedEvent!!.notification
        val mutableNotification = notification.mutableCopy()
        val data = notification.additionalData
        mutableNotification.setExtender { builder ->
            builder.priority = NotificationCompat.PRIORITY_HIGH
            builder
        }
        if (data != null) {
            Log.i("OneSignalExample", "Received Notification Data: $data")
            val myCustomNotificationID: String? =
                data.optString("key", null)
            // complete(null) tells OneSignal to show nothing. Example: a second push carrying key
            // "a" finds "a" already stored as true and is dropped.
            if (myCustomNotificationID == null || !checkIfSend(myCustomNotificationID, context)) {
                notificationReceivedEvent.complete(mutableNotification)
            } else {
                notificationReceivedEvent.complete(null)
            }
        } else {
            notificationReceivedEvent.complete(mutableNotification)
        }
    }

    /**
     * Check-and-mark: returns true if the value was stored earlier, otherwise stores it and
     * returns false. The first call for a key therefore returns false and every later call returns
     * true.
     */
    private fun checkIfSend(value: String, context : Context?): Boolean {
        var isSend = false
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context!!)
        if (sharedPreferences.getBoolean(value, false)) {
            isSend = true
        } else {
            saveKey(value, context)
        }
        return isSend
    }

    private fun saveKey(value: String, context: Context?) {
        val sharedPreferences = PreferenceManager
            .getDefaultSharedPreferences(context!!)
        val spEditor = sharedPreferences.edit()
        spEditor.putBoolean(value, true)
        spEditor.apply()
    }

    private fun getBitmapFromURL(imageURL: String): Bitmap? {
        return try {
            val url = URL(imageURL)
            val input = url.openConnection().inputStream
            BitmapFactory.decodeStream(input)
        } catch (e: Throwable) {
            Log.i("OneSignalExample", "COULD NOT DOWNLOAD IMAGE")
            null
        }
    }
}
