package com.evvelix.play

import androidx.preference.PreferenceManager
import com.onesignal.OneSignal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(Host.app)

    @Before
    fun setUp() = Host.reset()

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

    companion object {
        const val DEFAULT_URL = "https://tracker.example/landing?param1=ver1"
    }
}
