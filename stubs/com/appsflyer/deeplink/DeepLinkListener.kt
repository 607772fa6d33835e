// Stand-in for the AppsFlyer attribution SDK's deep links (see ../AppsFlyerLib.kt).
package com.appsflyer.deeplink

fun interface DeepLinkListener {
    fun onDeepLinking(deepLinkResult: DeepLinkResult)
}

/** FOUND with a deep link, ERROR with an error, else NOT_FOUND. */
class DeepLinkResult(private val link: DeepLink?, private val failure: Error?) {

    enum class Status { FOUND, NOT_FOUND, ERROR }

    enum class Error { TIMEOUT, NETWORK, HTTP_STATUS_CODE, UNEXPECTED, DEVELOPER_ERROR }

    val status: Status
        get() = when {
            failure != null -> Status.ERROR
            link != null -> Status.FOUND
            else -> Status.NOT_FOUND
        }

    val error: Error
        get() = failure!!

    /**
     * Throws when no deep link was given, unlike the AppsFlyer SDK, whose getter then returns
     * null.
     */
    val deepLink: DeepLink
        get() = link!!
}

data class DeepLink(val isDeferred: Boolean?, val deepLinkValue: String?)
