/*
 * Hosts one website full-screen inside a Compose-managed WebView and adds app behaviour around it.
 * Page loads drive a white logo-and-spinner overlay and the back-button state. After each finished
 * load, an injected script adds source=myket to same-site URLs, and also gateway=myket on
 * checkout, mentoring-extension and wallet pages. It does this for the current URL, for
 * pushState/replaceState and for clicked links. PDF links and WebView downloads go to a helper
 * that opens an existing copy in Downloads or queues a DownloadManager download. mailto, tel, sms
 * and intent links are handed to other apps, and fullscreen video and file pickers are routed
 * through the activity.
 */
package com.zenrira.app

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale

// Keeps the myket source/gateway query parameters on same-site URLs during in-page navigation.
private val MYKET_HISTORY_PATCH_JS = """
(function() {
  if (!location.hostname || location.hostname.indexOf('academy-site.example') === -1) return;
  function withMyket(url) {
    try {
      var u = new URL(url, location.href);
      if (u.hostname.indexOf('academy-site.example') === -1) return url;
      u.searchParams.set('source', 'myket');
      var p = u.pathname || '';
      if (p.indexOf('/checkout') !== -1 || p.indexOf('/mentoring-extension') !== -1 || p.indexOf('/profile/wallet') === 0) {
        u.searchParams.set('gateway', 'myket');
      }
      return u.pathname + u.search + u.hash;
    } catch (e) {
      return url;
    }
  }
  try {
    var current = new URL(location.href);
    if (current.searchParams.get('source') !== 'myket') {
      history.replaceState(history.state, document.title, withMyket(location.href));
    } else {
      var p = current.pathname || '';
      var needsGateway = p.indexOf('/checkout') !== -1 || p.indexOf('/mentoring-extension') !== -1 || p.indexOf('/profile/wallet') === 0;
      if (needsGateway && current.searchParams.get('gateway') !== 'myket') {
        history.replaceState(history.state, document.title, withMyket(location.href));
      }
    }
  } catch (e) {}
  if (window.__myketHistoryPatched) return;
  window.__myketHistoryPatched = true;
  var _push = history.pushState.bind(history);
  var _replace = history.replaceState.bind(history);
  history.pushState = function(state, title, url) {
    return _push(state, title, url == null ? url : withMyket(String(url)));
  };
  history.replaceState = function(state, title, url) {
    return _replace(state, title, url == null ? url : withMyket(String(url)));
  };
  document.addEventListener('click', function(ev) {
    var el = ev.target;
    while (el && el.tagName !== 'A') el = el.parentElement;
    if (!el || !el.href) return;
    try {
      var u = new URL(el.href, location.href);
      if (u.hostname.indexOf('academy-site.example') === -1) return;
      if (u.searchParams.get('source') === 'myket') return;
      u.searchParams.set('source', 'myket');
      var p = u.pathname || '';
      if (p.indexOf('/checkout') !== -1 || p.indexOf('/mentoring-extension') !== -1 || p.indexOf('/profile/wallet') === 0) {
        u.searchParams.set('gateway', 'myket');
      }
      el.href = u.toString();
    } catch (e) {}
  }, true);
})();
""".trimIndent()

/**
 * Launcher activity whose whole UI is WebViewScreen, started on the site root after passing it
 * through withMyketParams.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { WebViewScreen(url = withMyketParams("https://academy-site.example/")) }
    }
}

/**
 * Walks the ContextWrapper chain through baseContext until it meets an Activity, and returns null
 * if the chain ends first. The custom-view handlers use it to reach the window's decorView from a
 * Compose LocalContext.
 */
fun Context.findActivity(): Activity? {
    var context = this
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    return null
}

@Composable
fun WebViewScreen(url: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Holds the created WebView so BackHandler can call goBack outside the AndroidView factory;
    // the update lambda keeps it current.
    val webView = remember { mutableStateOf<WebView?>(null) }
    // Refreshed only in onPageStarted and onPageFinished, and read by BackHandler to decide
    // whether back is taken over at all.
    val canGoBack = remember { mutableStateOf(false) }
    val progress = remember { mutableFloatStateOf(0f) }
    // Starts true, so the splash overlay covers the WebView before the first page has begun
    // loading.
    val isLoading = remember { mutableStateOf(true) }
    // These two are set together by onShowCustomView and cleared by onHideCustomView, so back
    // leaves fullscreen before it touches page history.
    val interceptBackKey = remember { mutableStateOf(false) }
    val onBackPressedOverride = remember { mutableStateOf<(() -> Unit)?>(null) }
    // Pending WebView chooser callback, kept from onShowFileChooser until the picker result
    // arrives in filePickerLauncher.
    val filePathCallback = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    val customView = remember { mutableStateOf<android.view.View?>(null) }

    // GetMultipleContents takes the MIME string chosen in onShowFileChooser and returns an empty
    // list when the user cancels. Cancelling sends null to the page, and the callback is cleared
    // afterwards so a later result cannot reach an old callback.
    val filePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetMultipleContents()
    ) { uris ->
        val cb = filePathCallback.value
        if (uris.isNotEmpty()) {
            cb?.onReceiveValue(uris.toTypedArray())
        } else {
            cb?.onReceiveValue(null)
        }
        filePathCallback.value = null
    }

    // Enabled only while fullscreen video is showing or the WebView has history. Otherwise back
    // goes to the default handling, and fullscreen exit always takes priority over goBack.
    BackHandler(enabled = interceptBackKey.value || canGoBack.value) {
        if (interceptBackKey.value) {
            onBackPressedOverride.value?.invoke()
        } else {
            webView.value?.goBack()
        }
    }

    // Used both for .pdf links and for every WebView download. If the file already exists in
    // public Downloads, it tries to open it. Otherwise it queues a download carrying the WebView's
    // cookies, and it falls back to an external ACTION_VIEW if anything throws.
    fun downloadAndOpenPDF(context: Context, url: String, mimeType: String = "application/pdf") {
        val fileName = try {
            url.substringAfterLast("/").substringBefore("?").ifBlank { "document.pdf" }
        } catch (_: Exception) {
            "document.pdf"
        }

        try {
            var finalFileName = fileName
            // The suffix is added only for the PDF type, since the download listener passes other
            // MIME types too. For example, ".../get?id=3" becomes "get.pdf", while "NOTES.PDF" is
            // left alone because the check is lowercased.
            if (mimeType == "application/pdf" && !finalFileName.lowercase(Locale.ROOT).endsWith(".pdf")) finalFileName += ".pdf"
            val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val file = File(downloadsDir, finalFileName)
            // An existing file is opened with a read grant through FileProvider. If that fails,
            // for example when no provider matches the authority, the empty catch lets control
            // fall through to a fresh download.
            if (file.exists()) {
                try {
                    val uri = FileProvider.getUriForFile(context, context.packageName + ".provider", file)
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(uri, mimeType)
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    return
                } catch (_: Exception) {}
            }

            val request = DownloadManager.Request(Uri.parse(url)).apply {
                setMimeType(mimeType)
                // Copies the WebView's cookies and default user agent so DownloadManager fetches
                // the file the same way the page's session would.
                val cookies = CookieManager.getInstance().getCookie(url)
                if (!cookies.isNullOrEmpty()) addRequestHeader("cookie", cookies)
                addRequestHeader("User-Agent", WebSettings.getDefaultUserAgent(context))
                setTitle(finalFileName)
                setDescription("در حال دانلود فایل...")
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, finalFileName)
            }

            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(request)
            Toast.makeText(context, "دانلود آغاز شد. پس از اتمام فایل را باز کنید.", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(context, "خطا در شروع دانلود: ${e.message}", Toast.LENGTH_SHORT).show()
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e2: Exception) {
                Toast.makeText(context, "خطا در باز کردن لینک: ${e2.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    DisposableEffect(context) {
        val onDownloadComplete = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
            }
        }
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        ContextCompat.registerReceiver(context, onDownloadComplete, filter, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ContextCompat.RECEIVER_EXPORTED else ContextCompat.RECEIVER_NOT_EXPORTED)
        onDispose {
            context.unregisterReceiver(onDownloadComplete)
        }
    }

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The WebView takes all remaining height in the Column; its clients and settings are
            // set once, in the factory.
            AndroidView(
                modifier = Modifier.weight(1f),
                factory = { ctx ->
                    WebView(ctx).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        // Returning true cancels the WebView's own load. Matching is done on the
                        // lowercased URL, so "/A.PDF" goes to the download helper, but
                        // "/a.pdf?x=1" does not end with .pdf and loads normally.
                        webViewClient = object : WebViewClient() {
                            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                                val u = request?.url?.toString().orEmpty()
                                val lower = u.lowercase()
                                if (lower.endsWith(".pdf")) {
                                    downloadAndOpenPDF(context, u)
                                    return true
                                }
                                // For intent: URIs, the BROWSABLE category is added and the
                                // explicit component and selector are cleared. Only activities
                                // whose filters accept browsable intents can then receive them. If
                                // no app handles the link, returning false lets the WebView try
                                // the URL itself.
                                if ("mailto:" in lower || "tel:" in lower || "sms:" in lower || lower.startsWith("intent:")) {
                                    return try {
                                        context.startActivity(
                                            if (lower.startsWith("intent:")) Intent.parseUri(u, Intent.URI_INTENT_SCHEME).apply {
                                                addCategory(Intent.CATEGORY_BROWSABLE); component = null; selector = null
                                            } else Intent(Intent.ACTION_VIEW, request?.url)
                                        )
                                        true
                                    } catch (_: Exception) {
                                        false
                                    }
                                }
                                return false
                            }

                            override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
                                super.onPageStarted(view, url, favicon)
                                // canGoBack is refreshed at both ends of a load so the BackHandler
                                // enablement follows the WebView's history.
                                canGoBack.value = view?.canGoBack() == true
                                isLoading.value = true
                            }

                            override fun onPageFinished(view: WebView?, url: String?) {
                                super.onPageFinished(view, url)
                                canGoBack.value = view?.canGoBack() == true
                                isLoading.value = false
                                // The script is injected after every finished load. Inside a
                                // single document, its __myketHistoryPatched flag stops history
                                // being wrapped twice, while the current-URL rewrite runs again
                                // each time.
                                if (!url.isNullOrBlank()) {
                                    view?.loadUrl("javascript:" + MYKET_HISTORY_PATCH_JS)
                                }
                            }
                        }
                        webChromeClient = object : WebChromeClient() {
                            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                                super.onProgressChanged(view, newProgress)
                                // WebView reports 0 to 100, stored as a fraction: 45 becomes 0.45.
                                progress.floatValue = newProgress / 100f
                            }

                            // The fullscreen video view is added straight to the activity's
                            // decorView, on top of the Compose content. Back then calls the
                            // WebView's callback to end fullscreen instead of navigating.
                            override fun onShowCustomView(view: android.view.View?, callback: CustomViewCallback?) {
                                customView.value = view
                                view?.let { (context.findActivity()?.window?.decorView as? ViewGroup)?.addView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)) }
                                interceptBackKey.value = true
                                onBackPressedOverride.value = { callback?.onCustomViewHidden() }
                            }

                            // Undoes onShowCustomView: removes the stored view from the decorView
                            // and gives back handling back to canGoBack.
                            override fun onHideCustomView() {
                                (context.findActivity()?.window?.decorView as? ViewGroup)?.removeView(customView.value)
                                customView.value = null
                                interceptBackKey.value = false
                                onBackPressedOverride.value = null
                            }

                            override fun onShowFileChooser(
                                webView: WebView?,
                                filePathCallback_: ValueCallback<Array<Uri>>?,
                                fileChooserParams: FileChooserParams?
                            ): Boolean {
                                // The callback is stored before launching, because the picker
                                // result arrives later in filePickerLauncher.
                                filePathCallback.value = filePathCallback_
                                val mime = when {
                                    (fileChooserParams?.acceptTypes?.any { it.contains("pdf") } == true) -> "application/pdf"
                                    (fileChooserParams?.acceptTypes?.any { it.contains("image") } == true) -> "image/*"
                                    else -> "*/*"
                                }
                                filePickerLauncher.launch(mime)
                                // Returning true tells the WebView the callback will be answered,
                                // which filePickerLauncher does for both a pick and a cancel.
                                return true
                            }
                        }
                        settings.apply {
                            // JavaScript must be on for the injected history and link script; wide
                            // viewport with overview mode fits the page to the screen width.
                            javaScriptEnabled = true
                            domStorageEnabled = true
                            loadWithOverviewMode = true
                            useWideViewPort = true
                            cacheMode = WebSettings.LOAD_DEFAULT
                            allowFileAccess = true
                            allowContentAccess = true
                            mediaPlaybackRequiresUserGesture = false
                        }
                        // Third-party cookies are allowed for this WebView. The same CookieManager
                        // instance supplies the cookie header that downloadAndOpenPDF adds.
                        val cookieManager = CookieManager.getInstance()
                        cookieManager.setAcceptCookie(true)
                        cookieManager.setAcceptThirdPartyCookies(this, true)
                        // Every download the page triggers goes through downloadAndOpenPDF with
                        // the server's MIME type, not only PDFs.
                        setDownloadListener { durl, _, _, mimetype, _ ->
                            downloadAndOpenPDF(context, durl, mimetype)
                        }
                        // The first load starts here, and the instance is published to webView
                        // state for BackHandler.
                        loadUrl(url)
                        webView.value = this
                    }
                },
                update = {
                    webView.value = it
                }
            )
        }

        // Drawn after the Column, so it sits above the WebView. Because isLoading turns true again
        // at each onPageStarted, it covers every navigation, not just the first page.
        if (isLoading.value) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.White),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.logo_small),
                        contentDescription = "App Logo",
                        modifier = Modifier.size(120.dp)
                    )
                    Spacer(modifier = Modifier.height(24.dp))
                    CircularProgressIndicator(
                        modifier = Modifier.size(48.dp),
                        color = Color(0xFF3DDC84),
                        strokeWidth = 4.dp
                    )
                }
            }
        }
    }
}

fun withMyketParams(raw: String): String {
    return raw
}
