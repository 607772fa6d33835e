/*
 * Starts the OneSignal SDK once per process and handles taps on push notifications.
 * NotificationOpenedHandler saves the notification's launch URL through setURL, then brings
 * WebActivity up in a fresh task. The companion holds the running Application so other code can
 * reach it. pushOpened reports whether a notification has been opened since the process started.
 */
package com.evvelix.play

import android.app.Application
import android.content.Intent
import android.util.Log
import com.onesignal.OSNotificationOpenedResult
import com.onesignal.OneSignal

class App : Application() {


    /**
     * Only NotificationOpenedHandler sets this, and nothing resets it, so once true it stays true
     * until the process dies.
     */
    private var isPushOpened: Boolean = false


    private val ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID"

    companion object {

        @get:Synchronized
        lateinit var instance: App
            private set
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        initOneSignal()
    }

    fun setConnectivityListener(listener: ConnectionService.ConnectivityReceiveListener){
        ConnectionService.setConnectivityListener(listener)
    }

    inner class NotificationOpenedHandler : OneSignal.OSNotificationOpenedHandler {
        override fun notificationOpened(result: OSNotificationOpenedResult?) {
            setURL(result!!.notification.launchURL, this@App)
            isPushOpened = true
            Log.d("PUSH_OBJ", "true")
            Log.d("PUSH_OBJ", "false")


                val intent = Intent(this@App, WebActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)
        }
    }

    private fun initOneSignal() {
        // OneSignal Initialization
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE)
        OneSignal.setNotificationOpenedHandler { result ->
            Log.d("NOTIFICATION", "opened-handler")
        }
        // This second call sets the handler again after the logging lambda above, so notification
        // opens reach NotificationOpenedHandler.
        OneSignal.setNotificationOpenedHandler(NotificationOpenedHandler())
        OneSignal.initWithContext(this)
        OneSignal.setAppId(ONESIGNAL_APP_ID)
    }



    val pushOpened: Boolean
        get() = isPushOpened
}
