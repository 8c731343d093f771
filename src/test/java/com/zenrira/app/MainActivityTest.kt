package com.zenrira.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the upload test starts an activity for a result: it runs last
class MainActivityTest {
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView

    @Before
    fun launch() {
        // the spinner asks for frames forever: they are given by hand
        ShadowChoreographer.setPaused(true)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        frames()
        webView = find(activity.window.decorView, WebView::class.java)!!
    }

    private fun frames() = repeat(4) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

    private fun <T> find(view: View, type: Class<T>): T? {
        if (type.isInstance(view)) return type.cast(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), type)?.let { return it }
        return null
    }

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    private fun overlay(): Pair<Boolean, Boolean> {
        val nodes = find(activity.window.decorView, ViewRootForTest::class.java)!!.semanticsOwner.unmergedRootSemanticsNode.all()
        val logo = nodes.any { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("App Logo") }
        val spinner = nodes.any { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) == ProgressBarRangeInfo.Indeterminate }
        return logo to spinner
    }

    @Test
    fun pageFinishedInjectsHistoryPatchAndHidesOverlay() {
        val client = shadowOf(webView).webViewClient
        client.onPageFinished(webView, "")
        assertEquals("https://academy-site.example/", shadowOf(webView).lastLoadedUrl)

        client.onPageFinished(webView, "https://academy-site.example/")
        frames()
        val js = shadowOf(webView).lastLoadedUrl
        assertTrue(js.startsWith("javascript:(function() {"))
        assertTrue("u.searchParams.set('source', 'myket');" in js)
        assertEquals(false to false, overlay())
    }

    @Test
    fun startLoadsSiteUnderLoadingOverlay() {
        assertEquals("https://academy-site.example/", shadowOf(webView).lastLoadedUrl)
        assertEquals(true to true, overlay())
    }
}
