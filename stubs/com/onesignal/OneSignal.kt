// Stand-in for the OneSignal push SDK: its server and Google's push delivery can't be had here.
// It keeps what the app hands it (handlers, app id, tags); receivePush and openPush play the push
// service's part when a run or a test asks for it.
package com.onesignal

import android.content.Context
import android.content.pm.PackageManager
import org.json.JSONObject

object OneSignal {

    enum class LOG_LEVEL { NONE, FATAL, ERROR, WARN, INFO, DEBUG, VERBOSE }

    fun interface OSNotificationOpenedHandler {
        fun notificationOpened(result: OSNotificationOpenedResult?)
    }

    interface OSRemoteNotificationReceivedHandler {
        fun remoteNotificationReceived(context: Context?, notificationReceivedEvent: OSNotificationReceivedEvent?)
    }

    /** The tags sent so far, by key; the newest value wins. */
    val tags = mutableMapOf<String, String>()

    var appId: String? = null
        private set

    private var context: Context? = null
    private var openedHandler: OSNotificationOpenedHandler? = null
    private var extension: OSRemoteNotificationReceivedHandler? = null

    /**
     * Ignores both levels, unlike the OneSignal SDK, which sets its logcat and on-screen log
     * levels.
     */
    fun setLogLevel(logLevel: LOG_LEVEL, visualLevel: LOG_LEVEL) {}

    fun setNotificationOpenedHandler(handler: OSNotificationOpenedHandler) {
        openedHandler = handler
    }

    /** Keeps the context and creates the class that the manifest names as the notification service extension. */
    fun initWithContext(context: Context) {
        this.context = context.applicationContext
        val metaData = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
        extension = metaData?.getString("com.onesignal.NotificationServiceExtension")?.let {
            Class.forName(it).getDeclaredConstructor().newInstance() as OSRemoteNotificationReceivedHandler
        }
    }

    fun setAppId(appId: String) {
        this.appId = appId
    }

    /**
     * Keeps the tag only in this map, while the OneSignal SDK sends it to its server for this
     * device.
     */
    fun sendTag(key: String, value: String) {
        tags[key] = value
    }

    /** The service delivers a push: the extension decides whether it is shown. */
    fun receivePush(launchURL: String?, additionalData: JSONObject?) {
        val event = OSNotificationReceivedEvent(context!!, OSNotification(launchURL, additionalData))
        val handler = extension
        if (handler != null) handler.remoteNotificationReceived(context, event) else event.complete(event.notification)
    }

    /** The user opens a push: the opened handler gets it. */
    fun openPush(launchURL: String?, additionalData: JSONObject?) {
        openedHandler?.notificationOpened(OSNotificationOpenedResult(OSNotification(launchURL, additionalData)))
    }
}
