/*
 * Delivers pushes through the OneSignal singleton and checks what the app does with them. Received
 * pushes become notifications at most once per "key" in their extra data. An opened push starts
 * WebActivity on its URL, and after that, deposits are tagged under push-specific names.
 */
package com.evvelix.play

import android.app.NotificationManager
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.onesignal.OneSignal
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {

    @Before
    fun setUp() = Host.reset()

    @Test
    fun pushIsShownOncePerKey() {
        val notifications = shadowOf(Host.app.getSystemService(NotificationManager::class.java))
        OneSignal.receivePush(null, JSONObject().put("key", "k1"))
        assertEquals(1, notifications.allNotifications.size)
        // OSNotificationReceivedEvent.complete never sets a priority, so HIGH here comes from the
        // extender that the app's handler sets on the notification.
        @Suppress("DEPRECATION")
        assertEquals(NotificationCompat.PRIORITY_HIGH, notifications.allNotifications[0].priority)
        OneSignal.receivePush(null, JSONObject().put("key", "k1"))
        assertEquals(1, notifications.allNotifications.size)
        OneSignal.receivePush(null, JSONObject().put("key", "k2"))
        assertEquals(2, notifications.allNotifications.size)
        // A push with no key is still shown, which makes the third notification.
        OneSignal.receivePush(null, JSONObject().put("title", "no key"))
        assertEquals(3, notifications.allNotifications.size)
    }

    @Test
    fun openedPushOpensItsUrlAndMarksLaterDeposits() {
        OneSignal.openPush("https://p.example/promo", null)
        val intent = shadowOf(Host.app).nextStartedActivity
        assertTrue(intent.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK) ==
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        val webView = Host.webView(Host.start(intent).get())
        assertEquals("https://p.example/promo", shadowOf(webView).lastLoadedUrl)
        assertTrue(Host.app.pushOpened)

        (shadowOf(webView).getJavascriptInterface("Android") as WebActivity.AndroidJSInterface)
            .OnCall(WebActivityTest.deposits(1 to 31))
        // deposits(1 to 31) is one deposit of 31 AUD, tagged as its amount and currency joined by
        // a comma.
        assertEquals("31, AUD", OneSignal.tags["last_push_dep_sum"])
        assertTrue(OneSignal.tags.containsKey("last_push_dep_time"))
        assertFalse(OneSignal.tags.containsKey("last_dep_sum"))
    }
}
