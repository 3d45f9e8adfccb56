/*
 * Hosts one full-screen WebView for a single home site and switches among three panes: a loading
 * view, a message view with a Retry button, and the web content. onCreate binds the views,
 * configures the WebView and back handling, then either restores saved WebView history or checks
 * connectivity and loads the home URL. The WebViewClient drives the panes. Page start shows
 * loading, page finish shows content unless a message is already up, and main-frame, offline or
 * SSL failures show a message. After each finished page, a script is injected that fixes the size
 * and scroll of a sidebar menu rail in the page.
 */
package com.example.apkxima

import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import java.util.Locale

class MainActivity : ComponentActivity() {

    /**
     * These views are lateinit and set only in bindViews, so bindViews must run before
     * configureWebView or any pane switch reads them.
     */
    private lateinit var webView: WebView
    private lateinit var loadingView: View
    private lateinit var stateView: View
    private lateinit var stateMessageText: TextView
    private lateinit var retryButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        bindViews()
        configureWebView()
        configureBackNavigation()

        // Retry goes through the same connectivity check, so tapping it while still offline just
        // shows the offline message again.
        retryButton.setOnClickListener {
            checkConnectionAndLoad()
        }

        if (savedInstanceState != null) {
            // If WebView already has state, keep user where they were.
            // restoreState returns null when the bundle holds no WebView history. In that case
            // this falls through to a fresh home load. Returning here keeps that load from
            // replacing the restored page.
            if (webView.restoreState(savedInstanceState) != null) {
                showWebContent()
                return
            }
        }

        // forceHome ignores any current URL, so a fresh start always opens HOME_URL rather than
        // reloading.
        checkConnectionAndLoad(forceHome = true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saving before super puts the WebView history into the bundle that restoreState reads
        // back in onCreate.
        webView.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        // Forwarding the lifecycle lets the WebView resume page work that onPause suspended.
        webView.onResume()
    }

    override fun onPause() {
        webView.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // After destroy the WebView must not be touched, and nothing here uses it later.
        webView.destroy()
        super.onDestroy()
    }

    private fun bindViews() {
        webView = findViewById(R.id.webView)
        loadingView = findViewById(R.id.loadingView)
        stateView = findViewById(R.id.stateView)
        stateMessageText = findViewById(R.id.stateMessageText)
        retryButton = findViewById(R.id.retryButton)
    }

    private fun configureBackNavigation() {
        onBackPressedDispatcher.addCallback(this) {
            // Back walks the WebView history first. Only when there is no earlier page does it ask
            // whether to leave the app.
            if (webView.canGoBack()) {
                webView.goBack()
            } else {
                showExitConfirmationDialog()
            }
        }
    }

    private fun configureWebView() {
        with(webView.settings) {
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            domStorageEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            // A fixed 100 percent text zoom keeps the page's text size from being scaled by this
            // setting.
            textZoom = 100

            // Strip the WebView markers so the UA reads like mobile Chrome.
            userAgentString = normalizeMobileChromeUserAgent(userAgentString)
        }

        // With the wide viewport and overview mode above, a 100 percent initial scale shows the
        // page at its own width with no zoom.
        webView.setInitialScale(100)
        webView.setPadding(0, 0, 0, 0)
        webView.overScrollMode = View.OVER_SCROLL_NEVER

        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Third-party cookies must be enabled per WebView, so this uses the same webView
            // instance configured above.
            setAcceptThirdPartyCookies(webView, true)
        }

        webView.webChromeClient = WebChromeClient()
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                // Returning true cancels the navigation, so a blocked link leaves the current page
                // in place and only shows a toast.
                if (!isAllowedUrl(request.url)) {
                    Toast.makeText(
                        this@MainActivity,
                        getString(R.string.blocked_navigation_message),
                        Toast.LENGTH_SHORT
                    ).show()
                    return true
                }

                // Keep all same-site navigation inside the WebView.
                return false
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // Showing loading also hides any message pane, so a new load clears an earlier
                // error.
                showLoading()
            }

            override fun onPageFinished(view: WebView, url: String) {
                // A failed load also finishes. Its error screen stays until Retry or a new load.
                if (stateView.visibility != View.VISIBLE) {
                    showWebContent()
                }
                // This runs on every finished page, including failed ones, because the script
                // itself checks for a body and a single-run flag.
                injectBottomRailSizingScript()
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                // Failures of images, scripts and other subresources are ignored. Only the top
                // document's failure changes the pane.
                if (!request.isForMainFrame) {
                    return
                }

                if (!hasInternetConnection()) {
                    showOfflineState()
                    return
                }

                showStateMessage(R.string.load_error_message)
            }

            override fun onReceivedSslError(
                view: WebView,
                handler: SslErrorHandler,
                error: SslError
            ) {
                // Never proceed on SSL errors.
                handler.cancel()
                // Once this message is visible, the later onPageFinished sees the message pane and
                // leaves it up.
                showStateMessage(R.string.ssl_error_message)
            }
        }
    }

    private fun normalizeMobileChromeUserAgent(userAgent: String): String {
        if (userAgent.isBlank()) return userAgent

        // The two replacements delete the "; wv" marker and a "Version/" token with two
        // dot-separated numbers plus trailing spaces. Collapsing runs of whitespace and trimming
        // then close the gaps. A blank string is returned unchanged.
        return userAgent
            .replace("; wv", "")
            .replace(Regex("Version/\\d+\\.\\d+\\s*"), "")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    private fun injectBottomRailSizingScript() {
        // The script quits when there is no body and swallows all errors, and its result is
        // ignored because the callback is null. On every call it removes an old style element, the
        // marking attribute and the body class. The sizing style is created once by id and its
        // text overwritten, so repeat calls do not stack rules. The scroll reset, which blurs
        // focus inside the sidebar and zeroes horizontal scroll, runs now, on the next frame and
        // at 60, 180 and 420 ms. A window flag limits this to once per document. Buttons take
        // clamp(84px, 17vmin, 116px): at a 400px vmin, 17vmin is 68px, which rises to 84px.
        webView.evaluateJavascript(
            """(function () {
  try {
    if (!document || !document.body) return;

    function clearLegacyMenuInjection() {
      var legacyStyle = document.getElementById('apkxima-bottom-menu-parent-scale-style');
      if (legacyStyle && legacyStyle.parentNode) {
        legacyStyle.parentNode.removeChild(legacyStyle);
      }

      var tagged = document.querySelectorAll('[data-apkxima-bottom-menu-parent="1"]');
      for (var i = 0; i < tagged.length; i += 1) {
        tagged[i].removeAttribute('data-apkxima-bottom-menu-parent');
      }

      document.body.classList.remove('xima-android-app');
    }

    function resetBottomRailScroll() {
      var aside = document.querySelector('aside[data-xima-chat-sidebar="left"]');
      if (!aside) return false;

      var focused = document.activeElement;
      if (focused && aside.contains(focused) && typeof focused.blur === 'function') {
        focused.blur();
      }

      aside.scrollLeft = 0;

      var track = aside.querySelector('.scrollbar-gamified');
      if (track) {
        track.scrollLeft = 0;
      }

      return true;
    }

    function ensureStableBottomRailSizing() {
      var styleId = 'apkxima-bottom-rail-stable-size-style';
      var style = document.getElementById(styleId);
      if (!style) {
        style = document.createElement('style');
        style.id = styleId;
        (document.head || document.documentElement).appendChild(style);
      }

      style.textContent =
        'aside[data-xima-chat-sidebar="left"] > .scrollbar-gamified > button,'
        + 'aside[data-xima-chat-sidebar="left"] > .scrollbar-gamified > .mobile-button,'
        + 'aside[data-xima-chat-sidebar="left"] > .scrollbar-gamified > .menu-item,'
        + 'aside[data-xima-chat-sidebar="left"] > .scrollbar-gamified > .nav-button{'
        + 'flex:0 0 clamp(84px, 17vmin, 116px)!important;'
        + 'width:clamp(84px, 17vmin, 116px)!important;'
        + 'height:clamp(84px, 17vmin, 116px)!important;'
        + 'min-width:clamp(84px, 17vmin, 116px)!important;'
        + 'max-width:clamp(84px, 17vmin, 116px)!important;'
        + 'min-height:clamp(84px, 17vmin, 116px)!important;'
        + 'max-height:clamp(84px, 17vmin, 116px)!important;'
        + '}'
        + 'aside[data-xima-chat-sidebar="left"] > .scrollbar-gamified > button img,'
        + 'aside[data-xima-chat-sidebar="left"] > .scrollbar-gamified > button svg,'
        + 'aside[data-xima-chat-sidebar="left"] > .scrollbar-gamified > .mobile-button img,'
        + 'aside[data-xima-chat-sidebar="left"] > .scrollbar-gamified > .mobile-button svg,'
        + 'aside[data-xima-chat-sidebar="left"] > .scrollbar-gamified > .menu-item img,'
        + 'aside[data-xima-chat-sidebar="left"] > .scrollbar-gamified > .menu-item svg,'
        + 'aside[data-xima-chat-sidebar="left"] > .scrollbar-gamified > .nav-button img,'
        + 'aside[data-xima-chat-sidebar="left"] > .scrollbar-gamified > .nav-button svg{'
        + 'width:clamp(44px, 9vmin, 64px)!important;'
        + 'height:clamp(44px, 9vmin, 64px)!important;'
        + 'min-width:clamp(44px, 9vmin, 64px)!important;'
        + 'max-width:clamp(44px, 9vmin, 64px)!important;'
        + 'min-height:clamp(44px, 9vmin, 64px)!important;'
        + 'max-height:clamp(44px, 9vmin, 64px)!important;'
        + '}'
        + 'aside[data-xima-chat-sidebar="left"] > .scrollbar-gamified > button > span:last-child,'
        + 'aside[data-xima-chat-sidebar="left"] > .scrollbar-gamified > .mobile-button > span:last-child,'
        + 'aside[data-xima-chat-sidebar="left"] > .scrollbar-gamified > .menu-item > span:last-child,'
        + 'aside[data-xima-chat-sidebar="left"] > .scrollbar-gamified > .nav-button > span:last-child{'
        + 'font-size:clamp(11px, 2.2vmin, 14px)!important;'
        + 'line-height:1.1!important;'
        + 'letter-spacing:0!important;'
        + '}';
    }

    function runResetBurst() {
      ensureStableBottomRailSizing();
      resetBottomRailScroll();
      if (typeof window.requestAnimationFrame === 'function') {
        window.requestAnimationFrame(resetBottomRailScroll);
      }
      window.setTimeout(resetBottomRailScroll, 60);
      window.setTimeout(resetBottomRailScroll, 180);
      window.setTimeout(resetBottomRailScroll, 420);
    }

    clearLegacyMenuInjection();
    if (window.__apkximaBottomRailInitialResetDone) return;
    window.__apkximaBottomRailInitialResetDone = true;
    runResetBurst();
  } catch (e) {}
})();""",
            null,
        )
    }

    private fun checkConnectionAndLoad(forceHome: Boolean = false) {
        if (!hasInternetConnection()) {
            showOfflineState()
            return
        }

        showLoading()

        // Example: after a page load webView.url is set and forceHome is false, so Retry reloads
        // that page. On first start url is null, so HOME_URL loads.
        val canReload = !forceHome && webView.url?.isNotBlank() == true
        if (canReload) {
            webView.reload()
        } else {
            webView.loadUrl(HOME_URL)
        }
    }

    /**
     * This and the two methods below each leave exactly one of the three panes visible.
     */
    private fun showLoading() {
        loadingView.visibility = View.VISIBLE
        stateView.visibility = View.GONE
        webView.visibility = View.GONE
    }

    private fun showWebContent() {
        loadingView.visibility = View.GONE
        stateView.visibility = View.GONE
        webView.visibility = View.VISIBLE
    }

    private fun showOfflineState() {
        showStateMessage(R.string.offline_message)
    }

    private fun showStateMessage(messageResId: Int) {
        // The text is set before the pane is shown, so the message never appears with stale text.
        stateMessageText.text = getString(messageResId)
        loadingView.visibility = View.GONE
        stateView.visibility = View.VISIBLE
        webView.visibility = View.GONE
    }

    private fun hasInternetConnection(): Boolean {
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false

        // Both capabilities are required, so a connected network that has not passed the system's
        // connectivity validation counts as offline.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    private fun isAllowedUrl(uri: Uri): Boolean {
        val scheme = uri.scheme?.lowercase(Locale.US)
        // Only web schemes pass. mailto, intent, tel and other schemes are refused, and so is a
        // missing scheme.
        if (scheme != "https" && scheme != "http") {
            return false
        }

        val host = uri.host?.lowercase(Locale.US) ?: return false
        return host == ALLOWED_HOST || host.endsWith(".$ALLOWED_HOST")
    }

    private fun showExitConfirmationDialog() {
        // Only the positive button calls finish. Cancel passes a null listener, so it just
        // dismisses the dialog.
        AlertDialog.Builder(this)
            .setTitle(R.string.exit_confirmation_title)
            .setMessage(R.string.exit_confirmation_message)
            .setPositiveButton(R.string.exit_button) { _, _ ->
                finish()
            }
            .setNegativeButton(R.string.cancel_button, null)
            .show()
    }

    companion object {
        /**
         * HOME_URL's host equals ALLOWED_HOST, so the home page itself passes isAllowedUrl.
         */
        private const val HOME_URL = "https://play-portal.example"
        private const val ALLOWED_HOST = "play-portal.example"
    }
}
