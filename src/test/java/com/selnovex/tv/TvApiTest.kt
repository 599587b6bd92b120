/*
 * Runs pairing and the heartbeat against tvapi.py, using a temporary copy of the accounts file
 * that the dashboard helper edits to act as the dashboard. Each test starts on the pairing screen,
 * types a code into the focused field, confirms it and settles the io thread. wait(a, 61) then
 * lets a heartbeat run against the edited file.
 */
package com.selnovex.tv

import android.view.inputmethod.EditorInfo
import android.widget.EditText
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Pairing and the heartbeat, through the pairing screen and MainActivity, against tvapi.py. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TV_SCREEN)
class TvApiTest {
  /**
   * Each test gets its own copy, so dashboard edits never reach the shared fixture.
   */
  private val accounts = File.createTempFile("accounts", ".json").also { File("stubs/accounts.json").copyTo(it, true) }
  private val api = startTvApi(accounts)
  private val a = launch().get()

  /**
   * The pairing screen puts the focus on the code field.
   */
  private val input = a.window.decorView.findFocus() as EditText

  @After fun stopApi() { api.destroy(); accounts.delete() }

  /** Types [code] and confirms it as the remote's keyboard does; returns what the screen then shows. */
  private fun submit(code: String): List<String> {
    input.apply { setText(code); onEditorAction(EditorInfo.IME_ACTION_DONE) }
    settle(a)
    return texts(a.window.decorView)
  }

  /** Changes account [i] on the dashboard's side. */
  private fun dashboard(i: Int, change: JSONObject.() -> Unit) =
    accounts.writeText(JSONObject(accounts.readText()).apply { getJSONArray("accounts").getJSONObject(i).change() }.toString())

  private fun player() = shadowOf(web(a.window.decorView)!!)

  @Test fun channelCodePairsToTheWwwPlayer() {
    // Lower case and a space are still accepted as a channel code.
    submit("ch 4821")
    assertEquals("file:///android_asset/www/index.html", player().lastLoadedUrl)
    assertEquals("کەناڵی نموونە", a.prefs.accountName)
    // Pairing turns autoStart on.
    assertTrue(a.prefs.autoStart)
  }

  @Test fun companyCodePairsToItsPlayer() {
    submit("CO1234")
    assertEquals("https://web.tvservice.example/tv/play?c=sample", player().lastLoadedUrl)
    assertEquals("Bearer ${a.prefs.token}", player().lastAdditionalHttpHeaders["Authorization"])
    // The paired account's settings set the prayer city.
    assertEquals(1, a.prefs.cityIndex)
  }

  @Test fun pairingErrorsAreShownOnThePairingScreen() {
    assertTrue(submit("CH4").any { "کورتە" in it })
    // Another device pairs this code first, so it is then reported as already used.
    Api.pair("CH7356", "another-tv", "TV")
    assertTrue(submit("CH7356").any { "پێشتر بەکارهاتووە" in it })
    Api.pair("CO1234", "another-tv", "TV")
    // After another TV pairs CO1234, CO5678 is refused because the TV limit is reached.
    assertTrue(submit("CO5678").any { "سنووری ژمارەی تیڤی" in it })
    // Five wrong codes each get the wrong-code message, and the sixth is refused for too many
    // tries.
    repeat(5) { assertTrue(submit("WRONG1").any { "هەڵەیە" in it }) }
    assertTrue(submit("WRONG1").any { "هەوڵی زۆر" in it })
    // With the API down, pairing shows the offline message and stores no token.
    api.destroy(); api.waitFor()
    assertTrue(submit("CH9012").any { "پەیوەندی بە ئینتەرنێت نییە" in it })
    assertNull(a.prefs.token)
  }

  @Test fun deviceRemovedOnTheDashboardIsUnpaired() {
    submit("CH4821")
    dashboard(0) { getJSONArray("removed").put(a.prefs.deviceId) }
    // Sixty-one seconds covers a heartbeat, whose answer unpairs the removed device.
    wait(a, 61)
    assertNull(a.prefs.token)
    assertTrue(texts(a.window.decorView).any { "لە داشبۆردەکە لابرا" in it })
  }

  @Test fun heartbeatAppliesSettingsAndReloadsAChangedPlayer() {
    submit("CO1234")
    dashboard(1) {
      getJSONObject("settings").put("adhanVolume", 0).put("cityIndex", 4)
      put("playerUrl", "https://web.tvservice.example/tv/play?c=new")
    }
    wait(a, 61)
    assertEquals(0, a.prefs.adhanVolume)
    assertEquals(4, a.prefs.cityIndex)
    assertEquals("https://web.tvservice.example/tv/play?c=new", player().lastLoadedUrl)
  }

  @Test fun demoTokenIsNeverSent() {
    clickText(a, "کۆمپانیای دیمۆ")
    // A minute of heartbeats passes while the demo is running.
    wait(a, 61)
    // The TV API does not know a demo token: had it been sent, the answer would have ended the demo.
    assertTrue(a.isDemo())
    assertFalse("______" in texts(a.window.decorView))
  }
}
