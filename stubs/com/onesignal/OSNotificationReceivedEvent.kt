// Stand-in for the OneSignal push SDK's received event (see OneSignal.kt): complete(n) shows n as a
// real Android notification, complete(null) drops the push.
package com.onesignal

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat

class OSNotificationReceivedEvent(private val context: Context, val notification: OSNotification) {

    fun complete(notification: OSNotification?) {
        if (notification == null) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Push", NotificationManager.IMPORTANCE_DEFAULT))
        // Here the title is the app's label and the text is the launch URL; the OneSignal SDK uses
        // the push's own title and body.
        var builder = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(context.applicationInfo.loadLabel(context.packageManager))
            .setContentText(notification.launchURL)
        notification.extender?.let { builder = builder.extend(it) }
        manager.notify(++shown, builder.build())
    }

    private companion object {
        const val CHANNEL = "push"
        var shown = 0
    }
}
