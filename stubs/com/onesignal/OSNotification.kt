// Stand-in for the OneSignal push SDK's notification (see OneSignal.kt).
package com.onesignal

import androidx.core.app.NotificationCompat
import org.json.JSONObject

open class OSNotification(val launchURL: String?, val additionalData: JSONObject?) {

    internal var extender: NotificationCompat.Extender? = null

    fun mutableCopy(): OSMutableNotification = OSMutableNotification(launchURL, additionalData)
}

class OSMutableNotification(launchURL: String?, additionalData: JSONObject?) :
    OSNotification(launchURL, additionalData) {

    fun setExtender(extender: NotificationCompat.Extender) {
        this.extender = extender
    }
}

class OSNotificationOpenedResult(val notification: OSNotification)
