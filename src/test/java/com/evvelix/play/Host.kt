/*
 * Drives the app in Robolectric for the tests and Start. reset must come before each launch,
 * because the SDK singletons and WebActivity's statics outlive one test in the sandbox. launch
 * idles the main looper after each start so that posted work can start the next screen.
 */
package com.evvelix.play

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import com.appsflyer.AppsFlyerLib
import com.appsflyer.deeplink.DeepLinkResult
import com.onesignal.OneSignal
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Plays the phone's part for the tests and the start command: it starts the activities that the app asks for. */
object Host {

    val app: App
        get() = RuntimeEnvironment.getApplication() as App

    /** Clears what the stand-ins and the app's statics kept from an earlier test in the same sandbox. */
    fun reset() {
        OneSignal.tags.clear()
        AppsFlyerLib.getInstance().apply {
            // This is the same organic answer that the AppsFlyerLib singleton starts with, so a
            // test that sets nothing gets an organic install.
            conversionData = mapOf("af_status" to "Organic")
            deepLinkResult = DeepLinkResult(null, null)
            events.clear()
        }
        WebActivity.isFirst = true
        WebActivity.firstUrl = ""
        WebActivity.isDomain = false
    }

    /** Starts the activity that the intent names, through its whole start-up. */
    @Suppress("UNCHECKED_CAST")
    fun start(intent: Intent): ActivityController<Activity> {
        // This needs an explicit intent: an intent without a component throws at the !!.
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(activityClass, intent).setup()
    }

    /** Taps the launcher icon, then starts each activity that the app opens in turn; returns the last one. */
    fun launch(): ActivityController<Activity> {
        var controller = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            // nextStartedActivity removes the intent it returns, so each start is followed once,
            // and the loop ends when nothing new was started.
            val next = shadowOf(app).nextStartedActivity ?: return controller
            controller = start(next)
        }
    }

    fun webView(activity: Activity): WebView = activity.findViewById<WebView>(R.id.webView)!!
}
