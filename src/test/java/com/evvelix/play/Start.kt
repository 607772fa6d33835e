/*
 * Runs one full launch and prints where it ended, without asserting anything. Without -Dcampaign,
 * the organic default set by reset stays in place.
 */
package com.evvelix.play

import com.appsflyer.AppsFlyerLib
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command (not part of the test suite): boots the app in Robolectric from the launcher,
 * as a phone would, and prints each screen that shows and the URL that the WebView loaded.
 * -Dcampaign=... and -Daf_sub1=... make the install non-organic, with that conversion data.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        Host.reset()
        val campaign = System.getProperty("campaign")
        if (campaign != null) {
            // listOfNotNull drops the af_sub1 pair when that property is absent, so -Dcampaign
            // alone gives a non-organic install with only two keys.
            AppsFlyerLib.getInstance().conversionData = listOfNotNull(
                "af_status" to "Non-organic",
                "campaign" to campaign,
                System.getProperty("af_sub1")?.let { "af_sub1" to it }
            ).toMap()
        }
        val activity = Host.launch().get()
        println("Screen: ${activity.javaClass.simpleName}")
        if (activity is WebActivity) println("URL: ${shadowOf(Host.webView(activity)).lastLoadedUrl}")
    }
}
