/*
 * Exercises WebActivity after a full launch through Host: the URL it opens, the home button, link
 * routing, page scripts, the deposit bridge, connection loss, back, saving the URL on stop,
 * downloads and the file chooser. Every test opens through open(), so the getters always read the
 * newest launch. PageShadow replaces Robolectric's WebView shadow for this class so that a test
 * can answer scripts as the page would. idle and idleFor run the main looper until the posted work
 * or timers have fired.
 */
package com.evvelix.play

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.Button
import androidx.preference.PreferenceManager
import com.onesignal.OneSignal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WebActivityTest.PageShadow::class])
class WebActivityTest {

    /** Robolectric's WebView, keeping every script that the app runs with its callback, so the test can answer as the page. */
    @Implements(WebView::class)
    class PageShadow : ShadowWebView() {
        /**
         * Each pair is a script and the callback the app passed with it, kept in call order so
         * that a test can pick the first or second script of a page.
         */
        val scripts = mutableListOf<Pair<String, ValueCallback<String>?>>()

        @Implementation
        public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            scripts += script to callback
            // Passing the call on keeps Robolectric's own handling of the script as well.
            super.evaluateJavascript(script, callback)
        }
    }

    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(Host.app)
    /**
     * Set only by open; reading the getters below before that throws, since the property is
     * lateinit.
     */
    private lateinit var controller: ActivityController<Activity>
    private val activity get() = controller.get()
    private val webView get() = Host.webView(activity)
    /**
     * These getters re-read through controller, so after a second open they follow the newer
     * activity.
     */
    private val loadedUrl get() = shadowOf(webView).lastLoadedUrl

    @Before
    fun setUp() = Host.reset()

    private fun open() {
        controller = Host.launch()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun opensTheSavedUrlElseTheCampaignUrlElseTheDefault() {
        open()
        assertEquals(LaunchTest.DEFAULT_URL, loadedUrl)
        // HOME holds the default URL after the first launch, and the check after the second launch
        // shows that a campaign URL does not replace it.
        assertEquals(LaunchTest.DEFAULT_URL, prefs.getString("HOME", null))
        assertTrue(OneSignal.tags.containsKey("last_open_time"))
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") is WebActivity.AndroidJSInterface)

        // The priority is the saved URL, then NEW_URL, then the default: each step adds a
        // higher-priority key and reopens.
        prefs.edit().putString("NEW_URL", "https://a.example/campaign").commit()
        open()
        assertEquals("https://a.example/campaign", loadedUrl)
        assertEquals(LaunchTest.DEFAULT_URL, prefs.getString("HOME", null))

        prefs.edit().putString(SHARED_PREFS_URL, "https://a.example/saved").commit()
        open()
        assertEquals("https://a.example/saved", loadedUrl)
    }

    @Test
    fun homeButtonLoadsHomeAndDrags() {
        open()
        val home = activity.findViewById<Button>(R.id.home)!!
        webView.loadUrl("https://a.example/elsewhere")
        home.performClick()
        assertEquals(LaunchTest.DEFAULT_URL, loadedUrl)

        webView.loadUrl("https://a.example/elsewhere")
        // A press alone already brings the default URL back, before any move.
        home.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        assertEquals(LaunchTest.DEFAULT_URL, loadedUrl)
        val x = home.x
        val y = home.y
        // Moving from (10, 10) to (40, 30) shifts the button by the same 30 and 20 pixels, so it
        // ends at x + 30 and y + 20.
        home.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 40f, 30f, 0))
        assertEquals(x + 30f, home.x)
        assertEquals(y + 20f, home.y)
    }

    @Suppress("DEPRECATION")
    @Test
    fun linksGoToTheirAppsOrStayInTheWebView() {
        open()
        val client = shadowOf(webView).webViewClient
        // A messenger link is handed to that app's package instead of being loaded.
        client.shouldOverrideUrlLoading(webView, "https://t.me/somechannel")
        assertEquals("org.telegram.messenger", shadowOf(Host.app).nextStartedActivity.`package`)
        client.shouldOverrideUrlLoading(webView, "mailto:support@x.example")
        assertEquals("com.google.android.gm", shadowOf(Host.app).nextStartedActivity.`package`)

        // Ordinary web links return true and are loaded by the activity itself; URL_FIRST keeps
        // the address without its scheme.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://site.example/page"))
        assertEquals("https://site.example/page", loadedUrl)
        assertEquals("site.example/page", prefs.getString("URL_FIRST", null))
        client.shouldOverrideUrlLoading(webView, "https://other.example/")
        assertEquals("https://other.example/", loadedUrl)
        // Neither web link started another activity; the two earlier starts were already taken off
        // the queue.
        assertNull(shadowOf(Host.app).nextStartedActivity)
    }

    @Test
    fun signUpIsTaggedOnceAndDepositsAreAskedForEvery15Seconds() {
        open()
        val page = Shadow.extract<PageShadow>(webView)
        // Finishing a page runs two scripts in order: JS_AUTORIZATION, then the one that calls
        // Android.OnCall.
        shadowOf(webView).webViewClient.onPageFinished(webView, LaunchTest.DEFAULT_URL)
        assertEquals(2, page.scripts.size)
        val (auth, answer) = page.scripts[0]
        assertEquals(WebActivity.JS_AUTORIZATION, auth)
        assertTrue(page.scripts[1].first.contains("Android.OnCall"))
        // Answering "true" to the first script, as the page would, makes the app set reg_time.
        answer!!.onReceiveValue("true")
        assertTrue(OneSignal.tags.containsKey("reg_time"))

        page.scripts.clear()
        // Fifteen seconds later the deposit script runs once more, so it repeats on a 15-second
        // timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        assertEquals(1, page.scripts.size)
        assertTrue(page.scripts[0].first.contains("Android.OnCall"))

        // After the activity is destroyed, the timer posts nothing more.
        controller.pause().stop().destroy()
        page.scripts.clear()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        assertTrue(page.scripts.isEmpty())
    }

    @Test
    fun newDepositsAreTaggedAndStored() {
        open()
        val android = shadowOf(webView).getJavascriptInterface("Android") as WebActivity.AndroidJSInterface
        // With no stored history, ids 1 and 2 are new: the tag takes the last item's amount, 22,
        // with its currency, and the whole string is stored.
        android.OnCall(deposits(1 to 31, 2 to 22))
        assertEquals("22, AUD", OneSignal.tags["last_dep_sum"])
        assertTrue(OneSignal.tags.containsKey("last_dep_time"))
        assertEquals(deposits(1 to 31, 2 to 22), prefs.getString("JSONOBJECT", null))

        // Adding id 3 with 40 moves the tag to 40.
        android.OnCall(deposits(1 to 31, 2 to 22, 3 to 40))
        assertEquals("40, AUD", OneSignal.tags["last_dep_sum"])

        OneSignal.tags.clear()
        // The same list again holds nothing new, so no tag is sent.
        android.OnCall(deposits(1 to 31, 2 to 22, 3 to 40))
        assertTrue(OneSignal.tags.isEmpty())

        // A stored "undefined" behaves differently from no stored value: the list is only saved
        // and no tag is sent, even for the new id 4.
        prefs.edit().putString("JSONOBJECT", "undefined").commit()
        android.OnCall(deposits(4 to 50))
        assertTrue(OneSignal.tags.isEmpty())
        assertEquals(deposits(4 to 50), prefs.getString("JSONOBJECT", null))
    }

    @Test
    fun lostConnectionAsksToTryAgainUntilConnected() {
        open()
        // Two pause and resume cycles still leave exactly one registered connectivity receiver.
        controller.pause().resume().pause().resume()
        assertEquals(1, shadowOf(Host.app).registeredReceivers.count {
            it.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)
        })
        val connectivity = Host.app.getSystemService(ConnectivityManager::class.java)!!
        @Suppress("DEPRECATION")
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        // This literal action is the same string as ConnectivityManager.CONNECTIVITY_ACTION, which
        // the receiver's filter matches.
        Host.app.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Connection Error", shadowOf(dialog).title)

        // Retrying while still offline closes this dialog and shows a new one without reloading
        // the page.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val again = ShadowAlertDialog.getLatestAlertDialog()
        assertNotSame(dialog, again)
        assertTrue(again.isShowing)
        assertEquals(0, shadowOf(webView).reloadInvocations)

        shadowOf(connectivity).setActiveNetworkInfo(network)
        // Once the network is back, retrying reloads the page once and leaves no dialog showing.
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(1, shadowOf(webView).reloadInvocations)
        assertFalse(again.isShowing)
    }

    @Test
    fun backGoesBackInTheWebViewHistory() {
        open()
        // The shadow's history gets two entries, so back has one page to return to.
        shadowOf(webView).pushEntryToHistory(LaunchTest.DEFAULT_URL)
        shadowOf(webView).pushEntryToHistory("https://a.example/next")
        activity.onBackPressed()
        assertEquals(LaunchTest.DEFAULT_URL, webView.url)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun stopSavesTheUrlThatTheNextStartLoads() {
        open()
        webView.loadUrl("https://games.example/lobby")
        // Stopping saves the current URL under SHARED_PREFS_URL, and the next launch loads it
        // ahead of the default.
        controller.pause().stop()
        assertEquals("https://games.example/lobby", prefs.getString(SHARED_PREFS_URL, null))
        open()
        assertEquals("https://games.example/lobby", loadedUrl)
    }

    @Test
    fun downloadAsksFirstAndEnqueuesOnYes() {
        open()
        val downloads = shadowOf(Host.app.getSystemService(DownloadManager::class.java))
        fun offer(): AlertDialog {
            // Both the URL and the content disposition name report.pdf, so the dialog's file name
            // is the same whichever one the app reads.
            shadowOf(webView).downloadListener.onDownloadStart(
                "https://files.example/report.pdf", "agent", "attachment; filename=report.pdf", "application/pdf", 10
            )
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("Do you want to save report.pdf", shadowOf(dialog).message)
            return dialog
        }
        // No enqueues nothing; Yes enqueues exactly one download request.
        offer().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(0, downloads.requestCount)
        offer().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(1, downloads.requestCount)
    }

    @Test
    fun fileChooserOffersGalleryAndCameraAndHandsOnThePick() {
        // Registering a camera activity lets ACTION_IMAGE_CAPTURE resolve, which the single camera
        // choice below relies on.
        shadowOf(Host.app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera.example"; name = "Camera" } })
        open()
        // This starts as an empty array, not null, so the cancel check at the end proves that the
        // callback was called with null.
        var picked: Array<Uri>? = emptyArray()
        fun choose(): Intent {
            shadowOf(webView).webChromeClient.onShowFileChooser(webView, { picked = it }, null)
            // Each call offers a fresh chooser and returns the intent that was started for a
            // result.
            return shadowOf(activity).nextStartedActivityForResult.intent
        }
        val chooser = choose()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val gallery = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", gallery.action to gallery.type)
        @Suppress("DEPRECATION")
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        @Suppress("DEPRECATION")
        val output = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("content", output.scheme)
        // An OK result with no data hands on the camera's output file, whose name is the last path
        // segment of the content URI.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null)
        val photoFile = File(picked!!.single().path!!)
        assertTrue(photoFile.exists())
        assertEquals(photoFile.name, output.lastPathSegment)

        val photo = Uri.parse("content://media/external/images/1")
        // An OK result with data hands on exactly that URI.
        shadowOf(activity).receiveResult(choose(), Activity.RESULT_OK, Intent().setData(photo))
        assertEquals(listOf(photo), picked?.toList())

        shadowOf(activity).receiveResult(choose(), Activity.RESULT_CANCELED, null)
        assertNull(picked)
    }

    /**
     * In deposits, count always equals the number of pairs. deposits(1 to 31, 2 to 22) gives count
     * 2 with items for ids 1 and 2 in that order, and the order decides which amount comes last.
     */
    companion object {
        /** The page's deposit history, as Android.OnCall gets it: ids with their amounts in AUD. */
        fun deposits(vararg items: Pair<Int, Int>) = """{"data":{"count":${items.size},"items":[""" +
            items.joinToString(",") { (id, amount) -> """{"id":$id,"amount":{"amount":$amount,"currency":"AUD"}}""" } +
            "]}}"
    }
}
