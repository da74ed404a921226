package com.belrerix.atomssbrowser

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Patterns
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat

import java.util.Locale

class Welcome : AppCompatActivity() {

// ---------Variables-----------------
    lateinit var fullscreenView: View
    /**
     * Holds the URL of the page last started, so share() sends null if no page has started loading
     * yet.
     */
    var share_url: String? = null

@SuppressLint("SetJavaScriptEnabled")
override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

//      ----It is used to load our html page in Webview ---
        findViewById<WebView>(R.id.webview).loadUrl("file:///android_asset/index.html")

//      ---getting the support of toolbar to added into activity---
        setSupportActionBar(findViewById(R.id.toolbar))

//      ---It allows us to use JavaScript in our Webview---
        findViewById<WebView>(R.id.webview).settings.javaScriptEnabled =true

//      ----Creating the object of web chrome client---
        findViewById<WebView>(R.id.webview).setWebChromeClient(object : WebChromeClient() {

            override fun onProgressChanged(view: WebView?, newProgress: Int) {

//              ----It is used for increase the progress of progress bar---
                findViewById<ProgressBar>(R.id.progressbar).setProgress(newProgress)
                super.onProgressChanged(view, newProgress)

//              ----It stops showing the progressbar when it reaches to 100 and hides it---
                if (newProgress == 100) {
                    findViewById<ProgressBar>(R.id.progressbar).visibility = View.GONE
                }
            }

//          ----It is used for displaying the full screen---
            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                // Only a FrameLayout is kept and shown; any other view still reaches the super
                // call but is never added to the full-screen container.
                if (view is FrameLayout) {
                    fullscreenView = view
                    findViewById<FrameLayout>(R.id.fulscreen_contain).addView(fullscreenView)
                    findViewById<FrameLayout>(R.id.fulscreen_contain).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.maincontain).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.search_layout).visibility = View.GONE
                    findViewById<Toolbar>(R.id.toolbar).visibility = View.GONE

                }
                super.onShowCustomView(view, callback)
            }

//          ----It is used to exit the full screen---
            override fun onHideCustomView() { //its called to exit from fullscreen
                // fullscreenView is lateinit, so reaching this before onShowCustomView has stored
                // a FrameLayout throws an uninitialized-property error.
                findViewById<FrameLayout>(R.id.fulscreen_contain).removeView(fullscreenView)
                findViewById<FrameLayout>(R.id.fulscreen_contain).visibility = View.GONE
                findViewById<LinearLayout>(R.id.maincontain).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.search_layout).visibility = View.VISIBLE
                findViewById<Toolbar>(R.id.toolbar).visibility = View.VISIBLE
                super.onHideCustomView()

            }
        })

//      ----creating the object of web view client---
        findViewById<WebView>(R.id.webview).webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                findViewById<ProgressBar>(R.id.progressbar).visibility = View.VISIBLE
                share_url = url
                // The bundled start page leaves the address box empty, while any other URL is
                // echoed into it, including redirects, since this runs for every page start.
                if ("file:///android_asset/index.html" != url) {
                    findViewById<EditText>(R.id.edit_text).setText(url)
                } else {
                    findViewById<EditText>(R.id.edit_text).text.clear()
                }
                super.onPageStarted(view, url, favicon)
            }
        }

//      -----It is used to start downloading the downloadable file---
        findViewById<WebView>(R.id.webview).setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            // DownloadManager takes only http and https addresses, not blob: or data: ones.
            if (!URLUtil.isNetworkUrl(url)) return@setDownloadListener
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From API 23 storage access is granted at runtime; when it is missing, only the
                // permission request is made and this download is dropped, so the user has to
                // start it again after granting.
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    downloadDialog(url, userAgent, contentDisposition, mimetype)
                } else {
                    ActivityCompat.requestPermissions(
                            this,
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            1
                    )
                }
            } else {
                downloadDialog(url, userAgent, contentDisposition, mimetype)
            }
        }
    }

//  ----It is used to create dialog box for asking to download for downloadable file---
    private fun downloadDialog(
            url: String?,
            userAgent: String?,
            contentDisposition: String?,
            mimetype: String?
    ) {
        // The file name is derived from the URL, Content-Disposition and MIME type, and the same
        // name is used for both the prompt and the saved file.
        val filename = URLUtil.guessFileName(url, contentDisposition, mimetype)
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Download")
        builder.setIcon(R.drawable.atoms)
        builder.setMessage("Do you want to save $filename")

        //  If user wants to be download the file
        builder.setPositiveButton("Yes") { dialogInterface, i ->
            val request = DownloadManager.Request(Uri.parse(url))
            request
                    .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
            request.addRequestHeader("User-Agent", userAgent)
            request.allowScanningByMediaScanner()
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

            //---to get the instance of download manager --
            val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // Saved under the public Downloads directory using the guessed file name.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
            dm.enqueue(request)
        }

        //----if user wants not to download the file---
        builder.setNegativeButton("Cancel") { dialogInterface, i -> dialogInterface.cancel() }

        //---to show the dialog box--
        val dialog = builder.create()
        dialog.show()
    }

//  ---it is application level to stop webview and pause the timers in case app goes to background---
    override fun onPause() {
        super.onPause()
        // pauseTimers() affects every WebView in the process, not only this one, so it has to be
        // matched by resumeTimers() in onResume.
        findViewById<WebView>(R.id.webview).onPause()
        findViewById<WebView>(R.id.webview).pauseTimers()
    }

//  ---it is application level to enable webview and paused timers is released in case of returning back to app---
    override fun onResume() {
        super.onResume()
        findViewById<WebView>(R.id.webview).onResume()
        findViewById<WebView>(R.id.webview).resumeTimers()
    }

//  ----to implement functionality of back button---
    fun goBack(view: View) {
        if (findViewById<WebView>(R.id.webview).canGoBack()) {
            findViewById<WebView>(R.id.webview).goBack()
        }
    }

//  ----to implement functionality of forward button---
    fun goForward(view: View) {
        if (findViewById<WebView>(R.id.webview).canGoForward()) {
            findViewById<WebView>(R.id.webview).goForward()
        }
    }

//  ----to implement functionality of home button---
    fun goHome(view: View) {
        findViewById<WebView>(R.id.webview).loadUrl("file:///android_asset/index.html")
    }

//  ----to implement functionality of go button---
    fun go(view: View) {
        val txt_url = findViewById<EditText>(R.id.edit_text).text.toString()
        searchorload(txt_url)
    }

//  ----to implement functionality of reload button---
    fun refresh(view: View) {
        findViewById<WebView>(R.id.webview).reload()
    }

//  ----to implement functionality of system back button---

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back steps through the page history first, and the activity only handles back itself
        // once there is no history left.
        if (keyCode == KeyEvent.KEYCODE_BACK && findViewById<WebView>(R.id.webview).canGoBack()) {
            findViewById<WebView>(R.id.webview).goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

//  ----While typing text into a URL edit text and the user presses the enter key---

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Any Enter key release reaching the activity submits the address box text, whichever view
        // has focus.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            val txt_url: String =findViewById<EditText>(R.id.edit_text).text.toString()
            searchorload(txt_url)
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

//  -----To implement functionality of sharing via Intents------
    fun share(view: View) {
        val sharingIntent = Intent()
        sharingIntent.action = Intent.ACTION_SEND
        sharingIntent.type = "text/plain"
        sharingIntent.putExtra(Intent.EXTRA_TEXT, share_url)
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "URL")
        startActivity(Intent.createChooser(sharingIntent, "Share with your Friends"))
    }

//  ---It is used to search the url to the url box of to open the http or https link---
    private fun searchorload(txt_url: String) {
        if (Patterns.WEB_URL.matcher(txt_url.lowercase(Locale.getDefault())).matches()) {
            if (txt_url.contains("http://", ignoreCase = true) || txt_url.contains("https://", ignoreCase = true)) findViewById<WebView>(R.id.webview).loadUrl(
                    txt_url
            ) else findViewById<WebView>(R.id.webview).loadUrl("http://$txt_url")
        } else {
            findViewById<WebView>(R.id.webview).loadUrl("https://duckduckgo.com/$txt_url")
        }
        hideKeyboard()
    }

//  ---It is used to hide the keyboard when website is loading--
    private fun hideKeyboard() {
        val imm: InputMethodManager =
        getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // When no view has focus the token is null and the call has nothing to close.
        imm.hideSoftInputFromWindow(currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }
}
