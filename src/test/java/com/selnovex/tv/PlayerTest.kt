/*
 * Checks the player WebView for each account kind: which URL and headers it loads, the JavaScript
 * bridge, which URLs the client lets through, the offline panel and its retry, and reloading after
 * stop and start. The shadow WebView keeps only the last loaded URL, so tests load about:blank
 * first when they must see a later reload.
 */
package com.selnovex.tv

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TV_SCREEN)
class PlayerTest {
  private val prefs = Prefs(RuntimeEnvironment.getApplication())
  private val offline = "پەیوەندی بە ئینتەرنێت نییە"

  private fun player(a: MainActivity) = shadowOf(web(a.window.decorView)!!)

  /**
   * A minimal request for calling the WebViewClient directly; mainFrame false makes it a
   * page-resource request.
   */
  private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
  }

  @Test fun channelLoadsTheBundledPageWithAValidDsLetterOnly() {
    val c = launch("channel", Intent().putExtra("ds", "k"))
    assertEquals("file:///android_asset/www/index.html?ds=k", player(c.get()).lastLoadedUrl)
    // A two-letter ds is rejected, so the new intent reloads the page without the query.
    c.newIntent(Intent().putExtra("ds", "kk"))
    assertEquals("file:///android_asset/www/index.html", player(c.get()).lastLoadedUrl)
    // Both bundled pages ship in the resource APK.
    listOf("www/index.html", "demo.html").forEach { c.get().assets.open(it).close() }
  }

  @Test fun companyLoadsTheDefaultPlayerWithItsCredentials() {
    val a = launch("company").get()
    // A company account with only a token opens this default player.
    assertEquals("https://web.tvservice.example/tv/play", player(a).lastLoadedUrl)
    assertEquals(mapOf("Authorization" to "Bearer t1", "X-Device-Id" to prefs.deviceId),
      player(a).lastAdditionalHttpHeaders)
  }

  @Test fun companyDemoLoadsTheDemoPage() {
    val a = launch().get()
    clickText(a, "کۆمپانیای دیمۆ")
    assertEquals("file:///android_asset/demo.html?type=company", player(a).lastLoadedUrl)
  }

  @Test fun bridgeAnswersTheStoredAccount() {
    val bridge = player(launch("channel").get()).getJavascriptInterface("SelnoVexTV") as MainActivity.Bridge
    assertEquals("channel", bridge.getAccountType())
    assertEquals(prefs.deviceId, bridge.getDeviceId())
  }

  @Test fun onlyHttpsTvserviceAndBundledFilesMayLoad() {
    val a = launch("company").get()
    // shouldOverrideUrlLoading returning false lets the WebView load the URL itself.
    fun allowed(url: String) = !player(a).webViewClient.shouldOverrideUrlLoading(web(a.window.decorView)!!, request(url))
    listOf("https://tvservice.example/a", "https://web.tvservice.example/tv", "file:///android_asset/www/index.html")
      .forEach { assertTrue(it, allowed(it)) }
    // These are rejected: plain http, a host that only ends in the same letters, a host that
    // merely starts with the domain, a file outside the assets, and about:blank.
    listOf("http://web.tvservice.example/", "https://xtvservice.example/", "https://tvservice.example.com/",
      "file:///sdcard/x.html", "about:blank").forEach { assertFalse(it, allowed(it)) }
  }

  @Test fun failedPageShowsOfflinePanelRetriesAndGoodLoadHidesIt() {
    val a = launch("company").get()
    val w = web(a.window.decorView)!!
    val client: WebViewClient = player(a).webViewClient
    val error = object : WebResourceError() {
      override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
      override fun getDescription() = "offline"
    }
    // An error on a page resource must not show the offline panel.
    client.onReceivedError(w, request("https://web.tvservice.example/x.png", false), error)
    assertFalse(offline in texts(a.window.decorView))
    client.onReceivedError(w, request("https://web.tvservice.example/tv/play"), error)
    // The panel appears when the page finishes after a main-frame error.
    client.onPageFinished(w, "https://web.tvservice.example/tv/play")
    assertTrue(offline in texts(a.window.decorView))
    // This changes the recorded URL, so the assertion below can only see the retry's load.
    w.loadUrl("about:blank")
    // Within 16 s the app retries the player URL.
    wait(a, 16)
    assertEquals("https://web.tvservice.example/tv/play", player(a).lastLoadedUrl)
    // A finish with no error before it hides the panel.
    client.onPageFinished(w, "https://web.tvservice.example/tv/play")
    assertFalse(offline in texts(a.window.decorView))
  }

  @Test fun stoppingAndStartingReloadsThePlayer() {
    val c = launch("company")
    web(c.get().window.decorView)!!.loadUrl("about:blank")
    // Stop then start loads the player URL again, replacing about:blank.
    c.pause().stop().restart().resume()
    assertEquals("https://web.tvservice.example/tv/play", player(c.get()).lastLoadedUrl)
  }
}
