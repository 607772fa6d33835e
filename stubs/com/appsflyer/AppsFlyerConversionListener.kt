// Stand-in for the AppsFlyer attribution SDK's listener (see AppsFlyerLib.kt).
package com.appsflyer

interface AppsFlyerConversionListener {
    fun onConversionDataSuccess(conversionData: MutableMap<String, Any>?)
    fun onConversionDataFail(error: String?)
    fun onAppOpenAttribution(conversionDataMap: Map<String, String>?)
    fun onAttributionFailure(error: String?)
}
