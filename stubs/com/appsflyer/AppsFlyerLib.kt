// Stand-in for the AppsFlyer attribution SDK (an ad service; its servers can't be had here).
// It keeps what the app hands it (listeners, events). start() answers later on the main thread, as
// the service does: the install's conversion data (organic unless a run or a test gave other data)
// goes to the conversion listener, and the deep-link result (not found unless one was given) to the
// deep-link listener.
package com.appsflyer

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.appsflyer.deeplink.DeepLinkListener
import com.appsflyer.deeplink.DeepLinkResult

class AppsFlyerLib private constructor() {

    /** What the service reports for this install. */
    var conversionData: Map<String, Any> = mapOf("af_status" to "Organic")
    var deepLinkResult = DeepLinkResult(null, null)

    /** The events logged so far, as (name, values). */
    val events = mutableListOf<Pair<String, Map<String, Any>?>>()

    private var conversionListener: AppsFlyerConversionListener? = null
    private var deepLinkListener: DeepLinkListener? = null

    /**
     * Both this and setDebugLog have empty bodies, unlike the AppsFlyer SDK, which uses them to
     * set the session interval and debug logging.
     */
    fun setMinTimeBetweenSessions(seconds: Int) {}

    fun setDebugLog(shouldEnable: Boolean) {}

    fun init(devKey: String, conversionListener: AppsFlyerConversionListener?, context: Context): AppsFlyerLib {
        this.conversionListener = conversionListener
        return this
    }

    fun subscribeForDeepLink(deepLinkListener: DeepLinkListener) {
        this.deepLinkListener = deepLinkListener
    }

    fun start(context: Context) {
        Handler(Looper.getMainLooper()).post {
            conversionListener?.onConversionDataSuccess(conversionData.toMutableMap())
            deepLinkListener?.onDeepLinking(deepLinkResult)
        }
    }

    /**
     * The event is only recorded in events, while the SDK reports it to its service.
     */
    fun logEvent(context: Context, eventName: String, eventValues: Map<String, Any>?) {
        events += eventName to eventValues
    }

    companion object {
        private val instance = AppsFlyerLib()

        fun getInstance(): AppsFlyerLib = instance
    }
}
