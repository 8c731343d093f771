/*
 * Robolectric tests that drive MainActivity through its WebView's client, chrome client and
 * download listener, then check the intents, download requests, toasts and Compose semantics that
 * result. Each test starts from launch, which builds the activity with the choreographer paused,
 * pumps frames and finds the WebView in the view tree; finish tears the activity down and pumps
 * again. Frames only advance when frames() is called, so every step that changes Compose state
 * (page finished, custom view shown or hidden) is followed by frames() before anything is
 * asserted. Helpers build fake web requests and file chooser parameters and read the logo and
 * spinner out of the semantics tree.
 */
package com.zenrira.app

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView

    @Before
    fun launch() {
        // the spinner asks for frames forever: they are given by hand
        ShadowChoreographer.setPaused(true)
        // setup() runs create, start, resume and visible, so the WebView exists and has begun its
        // first load before a test body runs.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        frames()
        // The !! makes launch fail at once if the activity's content holds no WebView; the tests
        // read its shadow for the clients and history.
        webView = find(activity.window.decorView, WebView::class.java)!!
    }

    // a frame that Compose still waits for when the test ends would be lost, and no later test would recompose
    @After
    fun finish() {
        controller.pause().stop().destroy()
        frames()
    }

    /**
     * Four steps of 16 ms each, about 64 ms of main-looper time, so posted work and a few paused
     * choreographer frames run before the next assertion.
     */
    private fun frames() = repeat(4) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

    /**
     * Depth-first search of the view tree returning the first view of the given type, checking the
     * view itself before its children in index order; null when nothing matches.
     */
    private fun <T> find(view: View, type: Class<T>): T? {
        if (type.isInstance(view)) return type.cast(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), type)?.let { return it }
        return null
    }

    /**
     * Flattens the semantics subtree in pre-order, each node before its descendants.
     */
    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    /**
     * Reads the unmerged semantics of the Compose root in the window and reports, as (logo,
     * spinner), whether a node described as "App Logo" and an indeterminate progress bar are
     * present; both true means the loading overlay is showing.
     */
    private fun overlay(): Pair<Boolean, Boolean> {
        val nodes = find(activity.window.decorView, ViewRootForTest::class.java)!!.semanticsOwner.unmergedRootSemanticsNode.all()
        val logo = nodes.any { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("App Logo") }
        val spinner = nodes.any { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) == ProgressBarRangeInfo.Indeterminate }
        return logo to spinner
    }

    /**
     * A main-frame GET with a user gesture and no headers, so shouldOverrideUrlLoading can only
     * route on the URL.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * A multi-select chooser whose only varying input is the accept list; the tests check which
     * MIME type the activity derives from it.
     */
    private fun chooserParams(vararg accept: String) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf(*accept)
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent()
    }

    @Test
    fun backGoesBackInHistoryUnlessCustomViewShows() {
        val shadow = shadowOf(webView)
        shadow.pushEntryToHistory("https://academy-site.example/")
        shadow.pushEntryToHistory("https://academy-site.example/courses")
        shadow.pushEntryToHistory("https://academy-site.example/courses/1")
        // Finishing a page clears the overlay, so the back press below reaches the history
        // handling with three entries to go back through.
        shadow.webViewClient.onPageFinished(webView, "https://academy-site.example/courses/1")
        frames()
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadow.goBackInvocations)

        var hidden = 0
        val video = View(activity)
        // While a custom view is up, back should call its hide callback rather than goBack, so
        // hidden counts those calls.
        shadow.webChromeClient.onShowCustomView(video) { hidden++ }
        frames()
        // The custom view is attached straight to the decor view.
        assertEquals(activity.window.decorView, video.parent)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1 to 1, hidden to shadow.goBackInvocations)

        // Once hidden, the view is detached and back returns to history, taking goBackInvocations
        // from 1 to 2 while hidden stays at 1.
        shadow.webChromeClient.onHideCustomView()
        frames()
        assertNull(video.parent)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1 to 2, hidden to shadow.goBackInvocations)
    }

    @Test
    fun mailLinkGoesToAnotherAppAndWebLinkStays() {
        val client = shadowOf(webView).webViewClient
        // true means the activity consumed the link and started an ACTION_VIEW intent carrying the
        // same URI.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:info@academy-site.example")))
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "mailto:info@academy-site.example", mail.action to mail.dataString)

        // false leaves the web link to the WebView, and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://academy-site.example/courses")))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun pdfIsDownloadedOrOpenedFromDownloads() {
        val client = shadowOf(webView).webViewClient
        val url = "https://academy-site.example/files/guide.pdf"
        assertTrue(client.shouldOverrideUrlLoading(webView, request(url)))
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        // Request index 0 is the first enqueued download; its title is the last path segment of
        // the URL and its destination lies in the public Downloads directory.
        val download = shadowOf(manager.getRequest(0))
        assertEquals(url to "guide.pdf", download.uri.toString() to download.title)
        assertTrue(download.destination.path!!.endsWith("/Download/guide.pdf"))
        assertEquals("دانلود آغاز شد. پس از اتمام فایل را باز کنید.", ShadowToast.getTextOfLatestToast())

        // a download that the page offers takes the same way, its name ending in .pdf
        shadowOf(webView).downloadListener.onDownloadStart("https://academy-site.example/get?id=7", "", "", "application/pdf", 0)
        // The last segment "get" has no extension, so ".pdf" is appended because the MIME type is
        // application/pdf.
        assertEquals("get.pdf", shadowOf(manager.getRequest(1)).title)
        // any other download keeps its own name and type
        shadowOf(webView).downloadListener.onDownloadStart("https://academy-site.example/files/pack.zip", "", "", "application/zip", 0)
        val zip = shadowOf(manager.getRequest(2))
        assertEquals("pack.zip" to "application/zip", zip.title to zip.mimeType)

        // DownloadManager takes only http/https: the link is handed to another app
        val ftp = "ftp://academy-site.example/guide.pdf"
        assertTrue(client.shouldOverrideUrlLoading(webView, request(ftp)))
        // After the toast with this prefix, the ftp URI goes out in a view intent instead of a
        // download request.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("خطا در شروع دانلود: "))
        assertEquals(ftp, shadowOf(activity).nextStartedActivity.dataString)

        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // Points external storage at the Downloads directory's parent so the file written next is
        // found where the activity looks for it.
        ShadowEnvironment.setExternalStorageDirectory(downloads.parentFile!!.toPath())
        File(downloads, "guide.pdf").writeText("%PDF-1.4")
        // With guide.pdf already on disk, the same link opens it through the content provider
        // instead of enqueueing; requestCount stays 3, from the three earlier downloads.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(url)))
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/pdf", open.action to open.type)
        assertEquals("content://com.zenrira.app.provider/downloads/guide.pdf", open.dataString)
        assertEquals(3, manager.requestCount)
    }

    @Test
    fun pageFinishedInjectsHistoryPatchAndHidesOverlay() {
        val client = shadowOf(webView).webViewClient
        // An empty URL makes the client load the start page again rather than inject the script.
        client.onPageFinished(webView, "")
        assertEquals("https://academy-site.example/", shadowOf(webView).lastLoadedUrl)

        client.onPageFinished(webView, "https://academy-site.example/")
        frames()
        // The script goes in through loadUrl with a javascript: URL, so the shadow's last loaded
        // URL is the script itself, which must set the source search parameter.
        val js = shadowOf(webView).lastLoadedUrl
        assertTrue(js.startsWith("javascript:(function() {"))
        assertTrue("u.searchParams.set('source', 'myket');" in js)
        // Both false means the overlay went away once the page finished and frames ran.
        assertEquals(false to false, overlay())
    }

    @Test
    fun startLoadsSiteUnderLoadingOverlay() {
        assertEquals("https://academy-site.example/", shadowOf(webView).lastLoadedUrl)
        // Before any page finishes, the logo and spinner both show over the WebView.
        assertEquals(true to true, overlay())
    }

    @Test
    fun uploadPicksFilesForThePage() {
        val chrome = shadowOf(webView).webChromeClient
        var picked: Array<Uri>? = null
        // Each call opens the chooser, requires it to be accepted and returns the intent started
        // for result; picked receives whatever array the callback gets.
        fun choose(vararg accept: String): Intent {
            assertTrue(chrome.onShowFileChooser(webView, { picked = it }, chooserParams(*accept)))
            return shadowOf(activity).nextStartedActivityForResult.intent
        }

        // When the accept types include ".pdf", the chooser asks for application/pdf even though
        // an image type is also listed.
        val pdf = choose("image/*", ".pdf")
        assertEquals(Intent.ACTION_GET_CONTENT to "application/pdf", pdf.action to pdf.type)
        val file = Uri.parse("content://media/external/file/12")
        shadowOf(activity).receiveResult(pdf, Activity.RESULT_OK, Intent().setData(file))
        assertEquals(listOf(file), picked?.toList())

        assertEquals("image/*", choose("image/jpeg").type)
        val any = choose()
        assertEquals("*/*", any.type)
        // A cancelled result hands null to the callback, replacing the earlier pick.
        shadowOf(activity).receiveResult(any, Activity.RESULT_CANCELED, null)
        assertNull(picked)
    }
}
