/*
 * Robolectric tests for MainActivity that call its WebViewClient callbacks directly instead of
 * loading real pages. After each call they check which view is visible (loading view, state view
 * or WebView), the state message text, and what the shadow WebView recorded. Connectivity comes
 * from a shadow ConnectivityManager, so network() or online() must run before start(): the
 * activity checks the network while starting up. The extension properties read the WebView, its
 * client and the state message. The user-agent override is static and is reset after every test.
 */
package com.example.apkxima

import android.app.AlertDialog
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboWebSettings
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val home = "https://play-portal.example"
    private val connectivity
        get() = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)

    /**
     * Builds a capabilities object holding only the given flags and binds it to the active
     * network; with no arguments the network has no capabilities at all.
     */
    private fun network(vararg capabilities: Int) {
        val caps = ShadowNetworkCapabilities.newInstance()
        capabilities.forEach { shadowOf(caps).addCapability(it) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)
    }

    /**
     * Both flags are needed, because networkThatIsMissingOrNotValidatedCountsAsOffline shows that
     * INTERNET alone is treated as offline.
     */
    private fun online() = network(NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED)

    private fun start(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup()

    private val MainActivity.web get() = findViewById<WebView>(R.id.webView)
    private val MainActivity.client get() = shadowOf(web).webViewClient
    private val MainActivity.message get() = findViewById<TextView>(R.id.stateMessageText).text.toString()

    private fun MainActivity.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Idling the main looper runs posted work, such as a dialog button's handler or a retry,
     * before the test asserts.
     */
    private fun click(view: View) {
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The activity only sees a complete back press if both key events are dispatched, DOWN then
     * UP.
     */
    private fun MainActivity.pressBack() {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    /**
     * A true result means the activity blocked the URL, since shouldOverrideUrlLoading returning
     * true stops the WebView from loading it.
     */
    private fun MainActivity.navigate(url: String) = client.shouldOverrideUrlLoading(web, request(url))

    /**
     * A minimal main-frame GET request; passing mainFrame = false makes errors look like
     * sub-resource failures.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * A host lookup failure, which these tests use for every load error.
     */
    private val failure = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    /**
     * The default user-agent override is static, so clearing it stops one test's value from
     * reaching later tests.
     */
    @After
    fun resetUserAgent() = RoboWebSettings.setDefaultUserAgentOverride(null)

    @Test
    fun startWithValidatedNetworkLoadsHome() {
        online()
        val activity = start().get()
        assertTrue(activity.shows(R.id.loadingView))
        assertEquals(home, shadowOf(activity.web).lastLoadedUrl)
    }

    @Test
    fun offlineStartShowsMessageAndRetryLoadsHomeOnceOnline() {
        // There is no online() call here, so the default shadow connectivity counts as offline and
        // no URL is loaded.
        val activity = start().get()
        assertTrue(activity.shows(R.id.stateView))
        assertEquals(activity.getString(R.string.offline_message), activity.message)
        assertNull(shadowOf(activity.web).lastLoadedUrl)

        // Retry checks the network again and, now that it is online, loads the home URL.
        online()
        click(activity.findViewById(R.id.retryButton))
        assertEquals(home, shadowOf(activity.web).lastLoadedUrl)
    }

    @Test
    fun networkThatIsMissingOrNotValidatedCountsAsOffline() {
        // Covers two offline cases: a network without VALIDATED, and no active network info at
        // all.
        network(NET_CAPABILITY_INTERNET)
        start().get().let { assertEquals(it.getString(R.string.offline_message), it.message) }

        shadowOf(connectivity).setActiveNetworkInfo(null)
        start().get().let { assertEquals(it.getString(R.string.offline_message), it.message) }
    }

    @Test
    fun linkToOtherSiteIsRefusedWithToast() {
        online()
        val activity = start().get()
        // A path on the home site passes through (false), while another host is blocked and
        // triggers the toast.
        assertFalse(activity.navigate("$home/games"))
        assertTrue(activity.navigate("https://elsewhere.example/"))
        assertEquals(activity.getString(R.string.blocked_navigation_message), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun urlFilterKeepsOnlyTheSiteAndItsSubdomainsOverHttpOrHttps() {
        val activity = start().get()
        // Allowed: plain http, a subdomain, and a host in mixed case, so the host check ignores
        // case.
        listOf(home, "http://play-portal.example/a", "https://m.PLAY-portal.example/x").forEach {
            assertFalse(it, activity.navigate(it))
        }
        // Blocked: hosts that only share a prefix or suffix with the site, non-web schemes, intent
        // URLs, and strings with no scheme or no "//".
        listOf(
            "https://otherplay-portal.example", "https://play-portal.example.other.example", "ftp://play-portal.example",
            "mailto:me@play-portal.example", "tel:123", "intent://play-portal.example#Intent;end",
            "play-portal.example/page", "https:play-portal.example"
        ).forEach { assertTrue(it, activity.navigate(it)) }
    }

    @Test
    fun pageStartShowsLoadingAndFinishShowsPageAndRunsSizingScript() {
        val activity = start().get()
        activity.client.onPageStarted(activity.web, home, null)
        activity.client.onPageFinished(activity.web, home)
        assertTrue(activity.shows(R.id.webView))
        // The sizing script is identified by the style id it contains within the last JavaScript
        // the WebView evaluated.
        assertTrue(shadowOf(activity.web).lastEvaluatedJavascript.contains("apkxima-bottom-rail-stable-size-style"))

        // A new page start hides the WebView again behind the loading view.
        activity.client.onPageStarted(activity.web, "$home/next", null)
        assertTrue(activity.shows(R.id.loadingView))
        assertFalse(activity.shows(R.id.webView))
    }

    @Test
    fun mainFrameErrorShowsLoadErrorAndRetryReloadsThePage() {
        online()
        val activity = start().get()
        // The error comes before onPageFinished, and finishing the page must not replace the error
        // state.
        activity.client.onReceivedError(activity.web, request(home), failure)
        activity.client.onPageFinished(activity.web, home)
        assertEquals(activity.getString(R.string.load_error_message), activity.message)
        assertTrue(activity.shows(R.id.stateView))

        click(activity.findViewById(R.id.retryButton))
        // After a load error, Retry reloads the current page once instead of loading home again.
        assertEquals(1, shadowOf(activity.web).reloadInvocations)
        assertTrue(activity.shows(R.id.loadingView))
    }

    @Test
    fun subResourceErrorChangesNothingAndOfflineErrorShowsOfflineMessage() {
        val activity = start().get()
        activity.client.onPageStarted(activity.web, home, null)
        activity.client.onPageFinished(activity.web, home)
        // A failed sub-resource such as an image leaves the finished page visible.
        activity.client.onReceivedError(activity.web, request("$home/logo.png", mainFrame = false), failure)
        assertTrue(activity.shows(R.id.webView))

        // The activity is offline in this test, so a main-frame error shows the offline message
        // rather than the load-error message.
        activity.client.onReceivedError(activity.web, request(home), failure)
        assertEquals(activity.getString(R.string.offline_message), activity.message)
    }

    @Test
    fun sslErrorIsCancelledAndShowsSslMessage() {
        val activity = start().get()
        val calls = mutableListOf<String>()
        // Records each handler call, so the test can require exactly one cancel and no proceed.
        val handler = object : SslErrorHandler() {
            override fun cancel() { calls += "cancel" }
            override fun proceed() { calls += "proceed" }
        }
        val certificate = SslCertificate("play-portal.example", "Test CA", "", "")
        activity.client.onReceivedSslError(activity.web, handler, SslError(SslError.SSL_UNTRUSTED, certificate, home))
        activity.client.onPageFinished(activity.web, home)
        assertEquals(listOf("cancel"), calls)
        assertEquals(activity.getString(R.string.ssl_error_message), activity.message)
        assertTrue(activity.shows(R.id.stateView))
    }

    @Test
    fun backStepsThroughHistoryThenExitDialogCancelsOrFinishes() {
        val activity = start().get()
        // With two history entries the WebView can go back, so the first back press calls goBack
        // and opens no dialog.
        shadowOf(activity.web).pushEntryToHistory(home)
        shadowOf(activity.web).pushEntryToHistory("$home/lobby")
        activity.pressBack()
        assertEquals(1, shadowOf(activity.web).goBackInvocations)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // With history used up, back opens the exit dialog: the negative button keeps the activity
        // open and the positive button finishes it.
        activity.pressBack()
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE))
        assertFalse(activity.isFinishing)

        activity.pressBack()
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recreateRestoresHistoryWithoutNewHomeLoad() {
        online()
        val controller = start()
        shadowOf(controller.get().web).pushEntryToHistory("$home/lobby")
        // After recreation the test expects the lobby page as the last loaded URL and the WebView
        // shown, with no new home load.
        controller.recreate()
        assertEquals("$home/lobby", shadowOf(controller.get().web).lastLoadedUrl)
        assertTrue(controller.get().shows(R.id.webView))
    }

    @Test
    fun recreateWithoutHistoryLoadsHomeAfresh() {
        online()
        val controller = start()
        // With no history to restore, recreation starts over: it loads home and shows the loading
        // view.
        controller.recreate()
        assertEquals(home, shadowOf(controller.get().web).lastLoadedUrl)
        assertTrue(controller.get().shows(R.id.loadingView))
    }

    @Test
    fun userAgentLosesWebViewMarkersAndExtraWhitespaceButBlankStays() {
        // Traced: the outer spaces are trimmed, "; wv" is removed from the parenthesis, the double
        // space collapses to one, and "Version/4.0 " is dropped, which gives the expected string.
        RoboWebSettings.setDefaultUserAgentOverride(
            " Mozilla/5.0 (Linux; Android 14; Pixel 8; wv)  AppleWebKit/537.36 Version/4.0 Chrome/120.0 Mobile Safari/537.36 "
        )
        assertEquals(
            "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 Chrome/120.0 Mobile Safari/537.36",
            start().get().web.settings.userAgentString
        )
        // A user agent made only of whitespace is left exactly as it is.
        RoboWebSettings.setDefaultUserAgentOverride("  ")
        assertEquals("  ", start().get().web.settings.userAgentString)
    }

    @Test
    fun webViewIsConfiguredAndFollowsTheActivityLifecycle() {
        val controller = start()
        val web = controller.get().web
        with(web.settings) {
            // JavaScript, DOM storage and wide viewport must be on, with zoom off and text zoom
            // fixed at 100 percent.
            assertTrue(javaScriptEnabled && domStorageEnabled && useWideViewPort)
            assertFalse(supportZoom())
            assertEquals(100, textZoom)
        }
        assertTrue(CookieManager.getInstance().acceptCookie())
        // The WebView's pause, resume and destroy calls must follow the controller's lifecycle
        // steps.
        assertTrue(shadowOf(web).wasOnResumeCalled())

        controller.pause()
        assertTrue(shadowOf(web).wasOnPauseCalled())
        controller.stop().destroy()
        assertTrue(shadowOf(web).wasDestroyCalled())
    }
}
