/*
 * Makes a view draggable and reloads the WebView on every touch-down with a URL taken from default
 * shared preferences. onTouch records the down point, then shifts the view on each move. It
 * returns true so the view keeps receiving the rest of the gesture.
 */
package com.evvelix.play

import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import androidx.preference.PreferenceManager

class MultiTouchListener(val webView: WebView) : View.OnTouchListener {

    private var xDown = 0f
    private var yDown = 0f

    /**
     * Returns the SHARED_PREFS_URL value, falls back to the stored "HOME" value, and uses an empty
     * string when neither exists.
     */
    private fun getHome() : String {
        val url = PreferenceManager.getDefaultSharedPreferences(webView.context).getString("HOME", "")
        return PreferenceManager.getDefaultSharedPreferences(webView.context).getString(SHARED_PREFS_URL, url)!!
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {

        when (event?.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                xDown = event!!.x
                yDown = event.y

                val url = getHome()

                webView.loadUrl(url)
            }
            MotionEvent.ACTION_MOVE -> {
                val xMove: Float = event!!.x
                val yMove: Float = event.y
                // The offset is measured in the view's own coordinates, which move with the view.
                // Example: down at x=10 and a move at x=15 shift the view 5 px right, which puts
                // the finger back at local x=10.
                val distanceX = xMove - xDown
                val distanceY = yMove - yDown

                v!!.x = v.x + distanceX

                v.y = v.y + distanceY
            }
            null -> {}
        }
        return true
    }
}
