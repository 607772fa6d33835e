/*
 * Checks which URL the first WebActivity loads after a full launch for each kind of install, and
 * what the launch leaves in shared preferences, OneSignal tags and AppsFlyer events. Each test
 * first resets shared state, then sets the conversion or deep-link data that AppsFlyerLib will
 * post, then calls launchedUrl.
 */
package com.evvelix.play

import androidx.preference.PreferenceManager
import com.appsflyer.AppsFlyerLib
import com.appsflyer.deeplink.DeepLink
import com.appsflyer.deeplink.DeepLinkResult
import com.onesignal.OneSignal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    /**
     * It is a getter, so each read goes back to the default preferences of the current
     * application.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(Host.app)
    private val appsFlyer = AppsFlyerLib.getInstance()

    @Before
    fun setUp() = Host.reset()

    /**
     * Fails unless the launch chain ends on WebActivity, then returns the URL that its WebView
     * loaded last.
     */
    private fun launchedUrl(): String {
        val activity = Host.launch().get()
        assertTrue(activity is WebActivity)
        return shadowOf(Host.webView(activity)).lastLoadedUrl
    }

    @Test
    fun organicInstallOpensTheDefaultUrl() {
        assertEquals(DEFAULT_URL, launchedUrl())
        assertEquals("YOUR_ONESIGNAL_APP_ID", OneSignal.appId)
        assertTrue(prefs.getBoolean("first", false))
        assertFalse(prefs.contains("NEW_URL"))
    }

    @Test
    fun campaignFillsTheAfSub1PlacesAndOpensThatUrl() {
        appsFlyer.conversionData = mapOf(
            "af_status" to "Non-organic",
            "campaign" to "spring_42_x",
            "af_sub1" to "https://a.example/{one}/{two}?c={three}"
        )
        // The campaign's underscore-separated parts spring, 42 and x fill {one}, {two} and {three}
        // in order.
        val url = "https://a.example/spring/42?c=x"
        assertEquals(url, launchedUrl())
        assertEquals(url, prefs.getString("NEW_URL", null))
        assertTrue(prefs.getBoolean(IS_SECOND, false) && prefs.getBoolean(PASSED, false) && prefs.getBoolean("first", false))
        assertEquals(listOf("af_content_view" to mapOf("af_validated" to true)), appsFlyer.events)
        val openTime = OneSignal.tags.getValue("open_time").toLong()
        // open_time is compared in seconds: it must be within a minute of the current epoch
        // second.
        assertTrue(abs(System.currentTimeMillis() / 1000 - openTime) < 60)
    }

    @Test
    fun campaignWithoutAfSub1OpensTheDefaultUrl() {
        appsFlyer.conversionData = mapOf("af_status" to "Non-organic", "campaign" to "spring_42_x")
        assertEquals(DEFAULT_URL, launchedUrl())
        assertTrue(prefs.getBoolean("first", false))
        assertFalse(prefs.contains("NEW_URL"))
    }

    @Test
    fun laterLaunchKeepsTheCampaignUrl() {
        // commit writes synchronously, so the launch below already sees an earlier first run and a
        // saved campaign URL.
        prefs.edit().putBoolean("first", true).putString("NEW_URL", "https://a.example/old").commit()
        appsFlyer.conversionData = mapOf(
            "af_status" to "Non-organic", "campaign" to "new", "af_sub1" to "https://b.example/{x}"
        )
        assertEquals("https://a.example/old", launchedUrl())
        assertEquals("https://a.example/old", prefs.getString("NEW_URL", null))
        assertTrue(appsFlyer.events.isEmpty())
    }

    @Test
    fun foundDeepLinkLogsWhereItRoutes() {
        // isDeferred false is what the expected log line calls a direct deep link.
        appsFlyer.deepLinkResult = DeepLinkResult(DeepLink(false, "promo"), null)
        launchedUrl()
        val logged = ShadowLog.getLogsForTag("apps_test").map { it.msg }
        assertTrue(logged.containsAll(listOf("Deep link found", "This is a direct deep link", "The DeepLink will route to: promo")))
    }

    companion object {
        const val DEFAULT_URL = "https://tracker.example/landing?param1=ver1"
    }
}
