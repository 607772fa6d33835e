/*
 * Hosts one WebView that opens a stored or fallback URL and sends each clicked link into the view,
 * to another app, or to the browser, based on a comma-separated domain list kept in preferences.
 * It also handles downloads, popup windows and file uploads with an optional camera capture.
 * Preferences carry state between launches: onStop saves the current URL, and a one-time flag
 * stops the page's login check once it has passed. After every page finish, and every 15 seconds,
 * evalueJS runs page scripts whose deposit history comes back through the "Android" bridge to
 * Checker. A ConnectionService receiver registered in onResume reports connectivity to
 * onNetworkConnection, which keeps a retry dialog up while the device is offline.
 */
package com.evvelix.play

import android.app.AlertDialog
import android.app.Application
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.util.Log
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.preference.PreferenceManager

import com.evvelix.play.json.Checker
import com.onesignal.OneSignal

import kotlinx.android.synthetic.main.activity_web.*

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

class WebActivity : AppCompatActivity(), ConnectionService.ConnectivityReceiveListener {

    /**
     * Bound to the looper of the thread that builds the activity, so the 15-second script loop
     * runs there. The !! throws if that thread has no looper. onDestroy clears every pending post.
     */
    private val handler = Handler(Looper.myLooper()!!)

    private val LOG_TAG = "apps_test"

    /**
     * Works as a one-shot gate. The first call for a key stores true and returns false; every
     * later call with that key returns true. A null context throws through !!.
     */
    private fun checkIfSend(key: String, application: Context?): Boolean {
        var isSend = false
        if (PreferenceManager.getDefaultSharedPreferences(application!!).getBoolean(key, false))
            isSend = true else saveKey(key, application)
        return isSend
    }

    /**
     * Stores true under the key with an asynchronous apply(), so the value may not be on disk yet
     * when this returns.
     */
    private fun saveKey(key: String, context: Context?) {
        PreferenceManager.getDefaultSharedPreferences(context!!).edit().apply {
            putBoolean(key, true)
            apply()
        }
    }

    /**
     * setContentView has to run before any use of the synthetic webView and home views. Settings
     * are configured before the first loadUrl so that JavaScript and storage are on for the first
     * page.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)

        checkInternetConnection()
        Log.e("WEB_VIEW", "onCreate")
        // A comma-separated list of domains. The else branch of shouldOverrideUrlLoading matches
        // each entry as a plain substring of the clicked URL.
        val urlData = PreferenceManager.getDefaultSharedPreferences(applicationContext).getString("DOMAIN", "")

        getCustomWebChromeClient()

        // Tags the install with the open time in whole epoch seconds. toSeconds truncates, so
        // 1,700,000,000,999 ms becomes "1700000000".
        OneSignal.sendTag("last_open_time", TimeUnit.MILLISECONDS.toSeconds(
                Calendar.getInstance().time.time
        ).toString())

        webView.webViewClient = object : WebViewClient() {
            // The switch only picks a log message; SSL_INVALID keeps the starting text. Calling
            // super keeps the default WebViewClient behaviour, which cancels the load, so a page
            // with a certificate error is not shown.
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler, error: SslError) {
                var message = "The certificate is not valid."
                when (error.primaryError) {
                    SslError.SSL_UNTRUSTED -> {
                        Log.d("TEST_OF_ORDER_LINK", "SslError : The certificate authority is not trusted.")
                        message = "The certificate authority is not trusted."
                    }
                    SslError.SSL_DATE_INVALID -> {
                        Log.d("TEST_OF_ORDER_LINK", "The certificate date is not valid.")
                        message = "The certificate date is not valid."
                    }
                    SslError.SSL_EXPIRED -> {
                        Log.d("TEST_OF_ORDER_LINK", "SslError : The certificate has expired.")
                        message = "The certificate has expired."
                    }
                    SslError.SSL_IDMISMATCH -> {
                        Log.d("TEST_OF_ORDER_LINK", "The certificate Hostname mismatch.")
                        message = "The certificate Hostname mismatch."
                    }
                    SslError.SSL_NOTYETVALID -> {
                        Log.d("TEST_OF_ORDER_LINK", "The certificate is not yet valid.")
                        message = "The certificate is not yet valid."
                    }
                    SslError.SSL_INVALID -> {
                        Log.d("TEST_OF_ORDER_LINK", "The certificate is not valid.")
                    }
                    else -> message = "SSL Certificate error."
                }
                Log.d("TEST_OF_ORDER_LINK", "SSL Certificate Error : $message")
                super.onReceivedSslError(view, handler, error)
            }

            // Always returns true, so the WebView never follows a link on its own; every in-app
            // load goes through an explicit loadUrl below. The branches are tried in order: social
            // and mail links, then URLs containing the stored first URL, then the domain-list
            // check.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                Log.e("Success", "URL $url")
                // Re-read from preferences on every click, so a value stored by the branch below
                // takes effect on the next click.
                firstUrl = PreferenceManager.getDefaultSharedPreferences(this@WebActivity).getString("URL_FIRST", "")!!
                Log.e("Success", "URL First $firstUrl")
                when {
                    // Matches on substrings anywhere in the URL, and `or` evaluates every test.
                    // The inner when pins the app by the first match in its own order, so a URL
                    // containing both "instagram" and "facebook" targets the instagram package.
                    url!!.contains("facebook") or url.contains("instagram") or url.contains("t.me") or url.contains("twitter") or url.contains("mailto:support") -> {
                        val uri = Uri.parse(url)
                        val intent = Intent(Intent.ACTION_VIEW, uri)

                        when {
                            url.contains("instagram") -> {
                                intent.setPackage("com.instagram.android")
                            }
                            url.contains("facebook") -> {
                                intent.setPackage("com.facebook.katana")
                            }
                            url.contains("twitter") -> {
                                intent.setPackage("com.twitter.android")
                            }
                            url.contains("t.me") -> {
                                intent.setPackage("org.telegram.messenger")
                            }
                            url.contains("mailto:support") -> {
                                intent.setPackage("com.google.android.gm")
                            }
                        }
                        // If the pinned package is not installed, the same URI is opened again
                        // without a package, so any app that handles it can take it.
                        try {
                            startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        }
                    }
                    url.contains(firstUrl) -> {
                        if (isFirst)
                            PreferenceManager.getDefaultSharedPreferences(this@WebActivity).edit().apply {
                                putString("URL_FIRST", url.substringAfter("://"))
                            }.apply()
                        if (url.contains("http")) {
                            Log.e("LOG_TAG", "shouldOverrideUrlLoading URL1: $url ")
                            view?.loadUrl(url)
                            isFirst = false
                        }
                    }
                    else -> {
                        var isInDomain = false

                        // Marks the URL as in-domain if any listed entry is a substring of it.
                        // isDomain sits in the companion, so once any URL matches it stays true
                        // for the rest of the process.
                        for (domainOne in urlData!!.split(",")) {
                            if (url.contains(domainOne)) {
                                isInDomain = true
                                isDomain = true
                            }
                        }
                        // Until some in-domain URL has been seen, every URL loads in the view.
                        // After that, URLs off the list go to an external handler as a new task,
                        // and a failure is only logged.
                        if (isDomain && !isInDomain) {
                            try {
                                val launcherIntent = Intent(Intent.ACTION_VIEW)
                                launcherIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                launcherIntent.data = Uri.parse(url)
                                startActivity(launcherIntent)
                            } catch (e: Exception) {
                                Log.e("TAG", "Error no such program")
                            }
                        } else {
                            Log.e("LOG_TAG", "shouldOverrideUrlLoading URL1: $url ")
                            view?.loadUrl(url)
                        }
                    }
                }
                return true
            }

            // Runs the page scripts each time a page finishes, on top of the 15-second loop.
            override fun onPageFinished(view: WebView?, url: String?) {
                evalueJS()
                super.onPageFinished(view, url)
            }
        }

        configureWebViewSettings()
        val defaultURL = "https://tracker.example/landing?param1=ver1"
        // getURL prefers the saved last URL, then NEW_URL. The hard-coded default is used only
        // when neither key holds a value.
        val mainURLWithOldLogic = if (getURL() == "") defaultURL else getURL()
        val homeURL = getHome()
        // HOME is written only while it is blank, so it keeps the first launch URL. getHome still
        // prefers the saved last URL over HOME.
        if (homeURL.isBlank())
            setHome(mainURLWithOldLogic)

        // Exposes the object as window.Android, which is the name JS_DEP_SET calls. init sets the
        // lateinit context before any page can load, so OnCall cannot run without it.
        webView.addJavascriptInterface(AndroidJSInterface, "Android")
        AndroidJSInterface.init(application)

        // When the activity is recreated from a saved state, no URL is loaded here.
        if (savedInstanceState == null)
            webView.loadUrl(mainURLWithOldLogic)

        home.setOnClickListener { webView.loadUrl(getHome()) }
        home.setOnTouchListener(MultiTouchListener(webView))

        // Asks before downloading, and names the file from the URL, Content-Disposition and MIME
        // type. For example, "attachment; filename=report.pdf" gives "report.pdf".
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)

            val builder: AlertDialog.Builder = AlertDialog.Builder(this)
            builder.setTitle("Download")
            builder.setMessage("Do you want to save $fileName")
            builder.setPositiveButton("Yes") { dialog, which ->
                val request: DownloadManager.Request = DownloadManager.Request(Uri.parse(url))
                // Sends the WebView's cookies and user agent with the download, so the server sees
                // the same session as the page.
                val cookies = CookieManager.getInstance().getCookie(url)
                request.addRequestHeader("Cookie", cookies)
                request.addRequestHeader("User-Agent", userAgent)
                request.allowScanningByMediaScanner()
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                val mgr: DownloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                // Saves into the shared public Downloads directory under the guessed name.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                mgr.enqueue(request)
            }
            builder.setNegativeButton("Cancel") { dialog, which -> dialog.cancel() }
            val dialog: AlertDialog = builder.create()
            dialog.show()
        }

        // re-run the page scripts every 15 seconds
        val evalRunnable = object : Runnable {
            // Posts itself again after each run, so the loop continues until onDestroy removes the
            // handler's callbacks.
            override fun run() {
                evalueJS()
                handler.postDelayed(this, 15000L)
            }
        }
        // The first run comes 15 seconds after onCreate; later runs repeat at the same interval.
        handler.postDelayed(evalRunnable, 15000)
    }

    /**
     * The login check runs only until SHARED_REG is set. The history dispatch runs on every call,
     * and its result reaches AndroidJSInterface.OnCall through the page script.
     */
    private fun evalueJS() {
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(SHARED_REG, false))
            webView.evaluateJavascript(JS_AUTORIZATION) {
                val event = HashMap<String, Any>()
                // evaluateJavascript returns the value as JSON text, for example "true" or "null",
                // so the code checks for a substring. A true result sends reg_time once and sets
                // the flag, which ends the checks.
                if (it.contains("true")) {
                    event["af_validated"] = true
                    Log.e("JS_REG", "USER AFTORIZATION")
                    OneSignal.sendTag("reg_time", TimeUnit.MILLISECONDS.toSeconds(Calendar.getInstance().time.time).toString())
                    setShared()
                } else Log.e("JS_REG", "USER NOT SIG UP")
            }

        webView.evaluateJavascript(JS_DEP_SET, null)
    }

    private fun setShared() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().apply {
            putBoolean(SHARED_REG, true)
            apply()
        }
    }

    /**
     * Replaced on every onResume and unregistered in onDestroy.
     */
    private lateinit var receiver: ConnectionService

    /**
     * Returns ConnectionService's static connectivity state.
     */
    private fun checkInternetConnection(): Boolean {
        return ConnectionService.isConnected()
    }

    /**
     * Unregisters the previous receiver before creating a new one, so repeated resumes never leave
     * two registered. The App singleton's listener then points back at this activity's
     * onNetworkConnection.
     */
    override fun onResume() {
        super.onResume()
        val filter = IntentFilter()
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        if (::receiver.isInitialized) unregisterReceiver(receiver)
        receiver = ConnectionService()
        registerReceiver(receiver, filter)
        App.instance.setConnectivityListener(this)
    }


    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * JavaScript and DOM storage are needed by the page-store scripts in evalueJS. The user agent
     * is replaced by a fixed string, so every page sees the same client no matter which WebView is
     * installed.
     */
    private fun configureWebViewSettings() {
        webView.settings.javaScriptEnabled = true
        webView.settings.setAppCacheEnabled(true)
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        webView.settings.setSupportZoom(true)
        webView.settings.builtInZoomControls = false
        webView.settings.blockNetworkImage = false
        webView.settings.loadsImagesAutomatically = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.allowFileAccess = true

        webView.settings.domStorageEnabled = true
        // With multiple-window support off, the WebView opens links that target a new window in
        // this same view.
        webView.settings.setSupportMultipleWindows(false)
        webView.settings.userAgentString = "Mozilla/5.0 (Linux; Android 4.1.1; Galaxy Nexus Build/JRO03C) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Mobile Safari/535.19 WebViewApp"
        webView.settings.loadWithOverviewMode = true
        webView.settings.allowContentAccess = true
        webView.settings.setGeolocationEnabled(true)
        // Setting the chrome client here makes the file chooser and window handling below active.
        webView.webChromeClient = getCustomWebChromeClient()
    }


    private fun getCustomWebChromeClient(): WebChromeClient {
        return object : WebChromeClient() {

            /**
             * The transport is given the activity's own WebView, so content for the requested
             * window loads into the main view. Returning true after sendToTarget tells the WebView
             * the window was supplied.
             */
            override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                Log.d("NEW_WINDOW", "onCreateWindow$resultMsg")
                val popUpWeb = WebView(this@WebActivity)

                val webSettings: WebSettings = popUpWeb.settings

                webSettings.javaScriptEnabled = true
                popUpWeb.webViewClient = object : WebViewClient() {
                    // Each navigation builds a non-cancelable "Registration" dialog around the
                    // view that made the request. The companion flag dismised lets only one dialog
                    // show at a time: it becomes false when a dialog is shown and true when one is
                    // dismissed. Dismissing removes the view from its parent so it can be shown
                    // again. Returning false lets the WebView load the request as well.
                    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                        val str = request!!.url.toString()
                        var alertD: androidx.appcompat.app.AlertDialog.Builder? = androidx.appcompat.app.AlertDialog.Builder(this@WebActivity)
                        alertD?.setCancelable(false)
                        alertD?.setTitle("Registration")

                        alertD?.setOnDismissListener {
                            dismised = true
                            (view?.parent as ViewGroup).removeView(view)
                            alertD = null
                        }

                        view!!.loadUrl(str)
                        alertD?.setView(view)

                        alertD?.setNegativeButton("Close") { dialog, which ->
                            dialog.dismiss()
                            dialog.cancel()
                        }
                        if (dismised) {
                            dismised = false
                            alertD?.show()
                        }
                        return false
                    }

                }
                // The message has to carry a WebViewTransport; the cast throws if it does not.
                val transport = resultMsg!!.obj as WebView.WebViewTransport
                transport.webView = findViewById(R.id.webView)
                resultMsg.sendToTarget()
                return true
            }

            // Add support for <input type=file>
            override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
                // The camera permission request is not waited for; the chooser opens right away
                // either way.
                if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(arrayOf(android.Manifest.permission.CAMERA), CAMERA_REQUEST_CODE)
                }
                // make sure there is no existing message
                if (mUploadMessage != null) {
                    // The WebView expects each upload callback to be answered once, so a pending
                    // callback gets null before the new one replaces it.
                    mUploadMessage!!.onReceiveValue(null)
                }
                mUploadMessage = null
                mUploadMessage = filePathCallback

                // prepare capture image intent
                val takePictureIntent = createImageCaptureIntent()

                // prepare pick image from gallery intent
                val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
                // Limits the gallery or file-manager picker to images.
                contentSelectionIntent.type = INTENT_FILE_TYPE

                // capture image intent offered next to the gallery picker
                val intentArray = arrayOf(takePictureIntent)

                // create file manager intent
                val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent) // intent that launches a file manager
                chooserIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.file_chooser_title)) // text your file dialog
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray) // additional intent (camera)

                // launch embedded file manger
                try {
                    startActivityForResult(chooserIntent, REQUEST_SELECT_FILE)
                } catch (e: ActivityNotFoundException) {
                    // Clears the pending callback and camera path. Returning false tells the
                    // WebView the chooser was not shown.
                    mUploadMessage = null
                    cameraImagePath = null
                    Toast.makeText(this@WebActivity, getString(R.string.cannot_open_file_chooser_txt), Toast.LENGTH_LONG).show()
                    return false
                }
                return true
            }
        }
    }

    /**
     * Only when a camera app resolves does this create a temp file and point EXTRA_OUTPUT at it,
     * through a FileProvider URI whose authority is the package name plus ".fileprovider". If no
     * camera app resolves, the bare capture intent is returned; if file creation fails, null is
     * returned.
     */
    private fun createImageCaptureIntent(): Intent? {
        var resultIntent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (resultIntent?.resolveActivity(packageManager) != null) {
            // create temp file
            var imageFile: File? = null
            try {
                imageFile = createImageFile()
                resultIntent.putExtra("CameraImagePath", cameraImagePath)
            } catch (ex: IOException) {
                ex.printStackTrace()
            }

            // create uri from image file
            if (imageFile != null) {
                // The camera writes into the file and returns no data, so onActivityResult uses
                // this "file:" path as the result.
                cameraImagePath = CAMERA_PHOTO_PATH_PREFIX + imageFile.absolutePath
                resultIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "$packageName.fileprovider", imageFile))
            } else {
                resultIntent = null
            }
        }
        return resultIntent
    }

    /**
     * The prefix is "JPEG_", the locale's default date text, and "_". createTempFile adds a unique
     * number and ".jpg". If getExternalFilesDir returns null, Java places the file in the default
     * temp directory.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        val dateFormat = SimpleDateFormat.getDateInstance()
        val imageFileName = dateFormat.format(Date())
        val dateStr = PHOTO_NAME_PREFIX + imageFileName + "_"

        return File.createTempFile(dateStr, PHOTO_FORMAT, getExternalFilesDir(Environment.DIRECTORY_PICTURES))
    }

    /**
     * On RESULT_OK the choice is: no data intent means the camera path; a data string means the
     * picked URI; data without a string falls back to the camera path. Any other result answers
     * the callback with null.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        var results: Array<Uri>? = null

        // check that the response is a good one
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_SELECT_FILE && mUploadMessage != null) {
                if (data == null) {
                    // if there is not data, then we may have taken a photo
                    val cameraImagePath = cameraImagePath
                    if (cameraImagePath != null) {
                        results = arrayOf(Uri.parse(cameraImagePath))
                    }
                } else {
                    val dataString = data.dataString
                    if (dataString != null) {
                        results = arrayOf(Uri.parse(dataString))
                    } else {
                        val cameraImagePath = cameraImagePath
                        if (cameraImagePath != null) results = arrayOf(Uri.parse(cameraImagePath))
                    }
                }
            }
        }
        // The callback is answered for every REQUEST_SELECT_FILE result, including a cancel, and
        // then cleared so the next chooser starts fresh.
        if (requestCode == REQUEST_SELECT_FILE && mUploadMessage != null) {
            mUploadMessage!!.onReceiveValue(results)
            mUploadMessage = null
        }
    }

    /**
     * Holds the WebView's upload callback from onShowFileChooser until onActivityResult answers
     * it.
     */
    private var mUploadMessage: ValueCallback<Array<Uri>>? = null
    private var cameraImagePath: String? = null


    override fun onStop() {
        super.onStop()
        // Hands the current page URL to setURL on every stop.
        setURL(webView.url, this)
    }


    private fun getURL(): String {
        // Precedence is SHARED_PREFS_URL, then NEW_URL, then an empty result.
        return PreferenceManager.getDefaultSharedPreferences(this).getString(SHARED_PREFS_URL, PreferenceManager.getDefaultSharedPreferences(this).getString("NEW_URL", ""))!!
    }


    /**
     * A persistent flag under the DOMAIN key, separate from the in-memory isDomain.
     */
    private fun setDomain() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().apply {
            putBoolean(DOMAIN, true)
            apply()
        }
    }

    private fun getDomain(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(DOMAIN, false)
    }

    private fun setHome(url: String) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().apply {
            putString(HOME, url)
            apply()
        }
    }

    private fun getHome(): String {
        // Uses the same precedence as getURL, so after any save the home button goes to the last
        // saved URL, and HOME is only the fallback.
        return PreferenceManager.getDefaultSharedPreferences(this).getString(SHARED_PREFS_URL, PreferenceManager.getDefaultSharedPreferences(this).getString(HOME, ""))!!
    }

    /**
     * Each character gets a random key from 1 to 9: random*8+1 lies in [1,9) and rounding gives
     * 1–9. The output is the key digit, the hex of the character code XOR the key, and a dash. For
     * example, 'A' (0x41) with key 3 gives "342-".
     */
    fun hideToLog(value: String) {
        var result = ""
        for (i in value.indices) {
            val key: Int = Math.round(Math.random().toFloat() * 8 + 1)
            result += "$key${Integer.toHexString(value[i].toInt() xor key)}-"
        }
        Log.i("HIDE", "OK $result")
    }

    /**
     * Reverses hideToLog by reading fixed 3-character groups: one key digit and two hex digits. It
     * only round-trips characters whose XORed code has exactly two hex digits (0x10–0xFF); any
     * other length shifts every later group.
     */
    private fun unHideToLog(str: String): String {
        val strNew = str.replace("-", "")
        var result = ""
        var index = 0
        while (index < strNew.length) {
            val key: Int = strNew.substring(index + 1, index + 3).toInt(16) xor strNew[index].toString().toInt()
            result += key.toChar()
            index += 3
        }
        Log.i("UNHIDE", "OK $result")

        return result
    }

    /**
     * Returns whether the WebView had history to go back through.
     */
    private fun doBack(): Boolean {
        return if (webView.canGoBack()) {
            webView.goBack()
            true
        } else false
    }

    /**
     * super is never called, so Back only moves through the WebView's history and never closes the
     * activity.
     */
    override fun onBackPressed() {
        doBack()
    }

    /**
     * Offline, this shows a non-cancelable dialog. "Try Again" checks again and reloads once
     * connected; otherwise the same builder shows a fresh dialog.
     */
    override fun onNetworkConnection(isConnected: Boolean) {
        if (!isConnected) {
            val builder: AlertDialog.Builder = AlertDialog.Builder(this)
            builder.setMessage("Internet is not connected, please connect to internet")
                    .setTitle("Connection Error")
                    .setCancelable(false)
                    .setPositiveButton("Try Again") { dialog, id ->
                        if (checkInternetConnection()) {
                            dialog.dismiss()
                            webView.reload()
                        } else builder.show()
                    }.show()
        }
    }

    /**
     * Unregisters the receiver, stops the script loop by removing every handler callback, and
     * passes false to setPushDeposit before the activity goes away.
     */
    override fun onDestroy() {
        unregisterReceiver(receiver)
        handler.removeCallbacksAndMessages(null)
        setPushDeposit(false, this)
        super.onDestroy()
    }

    /**
     * These mutable flags are static, so they outlive a recreated activity and are shared by every
     * instance in the process.
     */
    companion object {
        const val SHARED_PREFS_URL: String = "SHARED URL"
        private const val DOMAIN = "domain"

        var isDomain = false
        var firstUrl = ""
        var isFirst = true
        var dismised = true

        val HOME = "HOME"

        private const val REQUEST_SELECT_FILE = 1
        private const val CAMERA_REQUEST_CODE = 113
        private const val INTENT_FILE_TYPE = "image/*"
        private const val CAMERA_PHOTO_PATH_PREFIX = "file:"
        private const val PHOTO_NAME_PREFIX = "JPEG_"
        private const val PHOTO_FORMAT = ".jpg"

        const val PUSH_DEPOSIT = "push_DEPOSIT"

        /**
         * Reads the page store's user login flag. evalueJS checks the result for "true".
         */
        val JS_AUTORIZATION: String = "window.\$nuxt.\$store.state.user.isAuth"

        /**
         * Asks the page store for up to 15 finished deposits and passes the result, turned into
         * JSON text, to Android.OnCall.
         */
        private val JS_DEP_SET: String = "window.\$nuxt.\$store.dispatch('getHistoryItems', {\n" +
                "  count: 15,\n" +
                "  type: 'deposit',\n" +
                "  statuses: 'finished'\n" +
                "}).then((data) => {return Android.OnCall(JSON.stringify(data))})"

        private val SHARED_REG = "REG"
    }


    object AndroidJSInterface {

        private lateinit var context: Application

        /**
         * JSON in the same data.count and items shape that OnCall receives, holding four, zero and
         * one deposit item.
         */
        val string: String =
                "{\"data\":{\"count\":4,\"items\":[{\"id\":12264347,\"requisites\":\"\",\"method\":\"mastercard\",\"type\":\"deposit\",\"created_at\":\"2021-03-02T11:53:36+03:00\",\"updated_at\":\"2021-03-02T11:54:09+03:00\",\"amount\":{\"amount\":31,\"currency\":\"AUD\"},\"status\":\"finished\",\"domain\":\"games.example\"},{\"id\":10122508,\"requisites\":\"\",\"method\":\"mastercard\",\"type\":\"deposit\",\"created_at\":\"2021-03-02T11:53:27+03:00\",\"updated_at\":\"2021-03-02T11:54:07+03:00\",\"amount\":{\"amount\":22,\"currency\":\"AUD\"},\"status\":\"finished\",\"domain\":\"games.example\"},{\"id\":11164503,\"requisites\":\"\",\"method\":\"mastercard\",\"type\":\"deposit\",\"created_at\":\"2021-03-02T11:53:21+03:00\",\"updated_at\":\"2021-03-02T11:54:04+03:00\",\"amount\":{\"amount\":22,\"currency\":\"AUD\"},\"status\":\"finished\",\"domain\":\"games.example\"},{\"id\":11200514,\"requisites\":\"\",\"method\":\"mastercard\",\"type\":\"deposit\",\"created_at\":\"2021-03-02T11:53:14+03:00\",\"updated_at\":\"2021-03-02T11:54:01+03:00\",\"amount\":{\"amount\":33,\"currency\":\"AUD\"},\"status\":\"finished\",\"domain\":\"games.example\"}]}}"
        val empty: String =
                "{\"data\":{\"count\":0,\"items\":[]}}"
        val single: String = "{\"data\":{\"count\":1,\"items\":[{\"id\":11114349,\"requisites\":\"\",\"method\":\"mastercard\",\"type\":\"deposit\",\"created_at\":\"2021-03-02T11:53:36+03:00\",\"updated_at\":\"2021-03-02T11:54:09+03:00\",\"amount\":{\"amount\":42,\"currency\":\"AUD\"},\"status\":\"finished\",\"domain\":\"games.example\"}]}}"

        fun init(context: Application) {
            this.context = context
        }

        /**
         * Passes the raw JSON text from the page to Checker.checkJsonObject, using the Application
         * context set in init.
         */
        @JavascriptInterface
        fun OnCall(data: String) {
            Checker(this.context).checkJsonObject(data)
        }

    }

}
