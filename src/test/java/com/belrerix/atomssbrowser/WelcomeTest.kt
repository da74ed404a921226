/*
 * Tests the Welcome browser screen on Robolectric, with each test working on its own freshly
 * set-up activity. The fields hold the activity, its WebView with its shadow, and the address
 * field. The helpers click a view by its label, send a full key press and read a view's
 * visibility. The tests call the WebView's registered client, chrome client and download listener
 * directly instead of loading real pages. They then assert on the views, the loaded URLs, the
 * history, the started intents, the dialogs and the DownloadManager requests.
 */
package com.belrerix.atomssbrowser

import android.Manifest
import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.util.Pair
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class WelcomeTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own activity;
     * setup() runs it through create, start and resume.
     */
    private val controller = Robolectric.buildActivity(Welcome::class.java).setup()
    private val activity = controller.get()
    private val webView = activity.findViewById<WebView>(R.id.webview)
    private val web = shadowOf(webView)
    private val address = activity.findViewById<EditText>(R.id.edit_text)

    /**
     * single() fails the test unless exactly one view in the window matches the label.
     */
    private fun click(label: String) {
        val found = ArrayList<View>()
        activity.window.decorView.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT)
        found.single().performClick()
    }

    /**
     * Sends a down and then an up event, as a real key press would, so handlers acting on either
     * one fire.
     */
    private fun key(code: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    private fun visibility(id: Int) = activity.findViewById<View>(id).visibility

    @Test
    fun homeOpensTheStartPageAgain() {
        // A page is loaded first, so the assertion proves that Home replaced it with the start
        // page.
        webView.loadUrl("https://example.org/")
        click("Home")
        assertEquals("file:///android_asset/index.html", web.lastLoadedUrl)
    }

    @Test
    fun goButtonAndEnterKeyLoadAnAddressOrSearch() {
        // The keyboard is shown first, so the hidden-keyboard check below shows that Go closed it.
        val keyboard = activity.getSystemService(InputMethodManager::class.java)
        keyboard.showSoftInput(address, 0)
        address.setText("example.com")
        click("Go")
        assertEquals("http://example.com", web.lastLoadedUrl)
        assertFalse(shadowOf(keyboard).isSoftInputVisible)

        // Key events go to the focused view, so the address field must hold focus for Enter to
        // reach it.
        address.requestFocus()
        address.setText("https://example.org/a")
        key(KeyEvent.KEYCODE_ENTER)
        assertEquals("https://example.org/a", web.lastLoadedUrl)

        address.setText("hello world")
        key(KeyEvent.KEYCODE_ENTER)
        // Text with a space is treated as a search and is added to the search URL unencoded.
        assertEquals("https://duckduckgo.com/hello world", web.lastLoadedUrl)
    }

    @Test
    fun buttonsAndBackKeyMoveThroughHistoryAndRefreshReloads() {
        // With no history, the Back key finishes the activity; resetting the flag lets the later
        // assertFalse check only the history case.
        key(KeyEvent.KEYCODE_BACK)
        assertTrue(activity.isFinishing)
        shadowOf(activity).resetIsFinishing()

        // After two pushes the current entry is b, with a behind it.
        web.pushEntryToHistory("https://a.example/")
        web.pushEntryToHistory("https://b.example/")
        click("Back")
        assertEquals("https://a.example/", webView.url)
        click("Forward")
        assertEquals("https://b.example/", webView.url)
        // With history present, the Back key goes back a page instead of finishing.
        key(KeyEvent.KEYCODE_BACK)
        assertEquals("https://a.example/", webView.url)
        assertFalse(activity.isFinishing)

        click("Refresh")
        // Exactly one reload is expected from a single Refresh click.
        assertEquals(1, web.reloadInvocations)
    }

    @Test
    fun pageLoadShowsProgressAndAddress() {
        val bar = activity.findViewById<ProgressBar>(R.id.progressbar)
        // Calling the callbacks directly stands in for a real page load.
        web.webViewClient.onPageStarted(webView, "https://example.org/page", null)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals("https://example.org/page", address.text.toString())
        web.webChromeClient.onProgressChanged(webView, 40)
        assertEquals(40, bar.progress)
        assertEquals(View.VISIBLE, bar.visibility)
        web.webChromeClient.onProgressChanged(webView, 100)
        // At 100 percent the bar is hidden.
        assertEquals(View.GONE, bar.visibility)

        // For the start page the address field is cleared instead of showing the file URL.
        web.webViewClient.onPageStarted(webView, "file:///android_asset/index.html", null)
        assertEquals("", address.text.toString())
    }

    @Test
    fun shareSendsTheStartedPageUrlThroughTheChooser() {
        // Share uses the URL reported by onPageStarted.
        web.webViewClient.onPageStarted(webView, "https://example.org/page", null)
        click("Share")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("https://example.org/page", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun fullScreenViewReplacesTheBrowserUntilHidden() {
        val video = FrameLayout(activity)
        val container = activity.findViewById<FrameLayout>(R.id.fulscreen_contain)
        val browser = intArrayOf(R.id.toolbar, R.id.search_layout, R.id.maincontain)
        // A null callback is passed, so the activity must cope without one.
        web.webChromeClient.onShowCustomView(video, null)
        assertEquals(video, container.getChildAt(0))
        assertEquals(View.VISIBLE, container.visibility)
        // The toolbar, the search row and the main container are all hidden while the custom view
        // is showing.
        for (id in browser) assertEquals(View.GONE, visibility(id))

        web.webChromeClient.onHideCustomView()
        assertEquals(0, container.childCount)
        assertEquals(View.GONE, container.visibility)
        for (id in browser) assertEquals(View.VISIBLE, visibility(id))
    }

    @Test
    fun downloadAsksPermissionThenQueuesOnYesOnly() {
        val url = "https://example.org/files/report.pdf"
        // The cookie is set for this URL so the test can expect it as a Cookie header on the
        // request.
        CookieManager.getInstance().setCookie(url, "session=42")
        // Without the permission granted, the listener only asks for WRITE_EXTERNAL_STORAGE and
        // shows no dialog.
        web.downloadListener.onDownloadStart(url, "TestAgent/1.0", "", "application/pdf", 10)
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        // Even with the permission granted, a blob: URL opens no dialog.
        web.downloadListener.onDownloadStart("blob:https://example.org/1", "TestAgent/1.0", "", "application/pdf", 10)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        web.downloadListener.onDownloadStart(url, "TestAgent/1.0", "", "application/pdf", 10)
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Download", shadowOf(dialog).title)
        // The file name in the message is the last path segment of the URL.
        assertEquals("Do you want to save report.pdf", shadowOf(dialog).message)
        assertEquals(R.drawable.atoms, shadowOf(dialog).iconId)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Idling runs the dismissal and any posted work before the state is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        // Answering No queues nothing.
        assertEquals(0, downloads.requestCount)

        web.downloadListener.onDownloadStart(url, "TestAgent/1.0", "", "application/pdf", 10)
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Index 0 is the only request queued, the one from the Yes answer.
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(url, request.uri.toString())
        // The cookie from above and the listener's user agent are both passed on as request
        // headers.
        assertTrue(request.requestHeaders.containsAll(listOf(
            Pair.create("Cookie", "session=42"), Pair.create("User-Agent", "TestAgent/1.0"))))
        // The file is saved as report.pdf inside a Download directory.
        assertTrue(request.destination.toString().endsWith("/Download/report.pdf"))
    }

    @Test
    fun leavingAndReturningPausesAndResumesTheWebView() {
        // Pausing and resuming the activity are passed on to the WebView.
        controller.pause()
        assertTrue(web.wasOnPauseCalled())
        controller.resume()
        assertTrue(web.wasOnResumeCalled())
    }
}
