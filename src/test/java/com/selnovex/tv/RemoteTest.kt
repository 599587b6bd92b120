/*
 * Drives the settings panel through remote keys and clicks. Menu, the pairing screen's button, and
 * a held OK or Back open the panel. Its rows toggle or cycle preferences and open system screens,
 * and Back in the player warns before it exits. In the channel's www player, Menu and held OK go
 * to the page's own panel instead.
 */
package com.selnovex.tv

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.TextView
import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

/** The settings panel and the remote's keys, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TV_SCREEN)
class RemoteTest {
  private val app = RuntimeEnvironment.getApplication()
  private val prefs = Prefs(app)

  private fun panelOpen(a: MainActivity) = "ڕێکخستنەکانی تیڤی" in texts(a.window.decorView)

  /** The value that the settings row [label] shows. */
  private fun value(a: MainActivity, label: String) =
    ((find(a.window.decorView, label)!!.parent as ViewGroup).getChildAt(1) as TextView).text.toString()

  @Test fun menuAndThePairingButtonOpenThePanelAndBackClosesIt() {
    val a = launch().get()
    press(a, KeyEvent.KEYCODE_MENU)
    assertTrue(panelOpen(a))
    press(a, KeyEvent.KEYCODE_BACK)
    assertFalse(panelOpen(a))
    clickText(a, "ڕێکخستنەکان")
    assertTrue(panelOpen(a))
  }

  @Test fun heldOkOnItsSixteenthDownAndHeldBackOpenThePanelOutsideTheWwwPlayer() {
    val a = launch("company").get()
    // Fourteen repeats send 15 downs, one short of the sixteenth down that opens the panel.
    press(a, KeyEvent.KEYCODE_DPAD_CENTER, 14)
    assertFalse(panelOpen(a))
    press(a, KeyEvent.KEYCODE_DPAD_CENTER, 15)
    assertTrue(panelOpen(a))
    press(a, KeyEvent.KEYCODE_BACK)
    // After Back closes the panel, holding Back for 21 downs reopens it.
    press(a, KeyEvent.KEYCODE_BACK, 20)
    assertTrue(panelOpen(a))
  }

  @Test fun wwwPlayerKeepsMenuForItsOwnPanel() {
    val a = launch("channel").get()
    // Held OK opens nothing here, and Menu is handed to the page's script instead.
    press(a, KeyEvent.KEYCODE_DPAD_CENTER, 20)
    press(a, KeyEvent.KEYCODE_MENU)
    assertFalse(panelOpen(a))
    assertEquals("window.QTV&&QTV.openSet&&QTV.openSet()", shadowOf(web(a.window.decorView)!!).lastEvaluatedJavascript)
  }

  @Test fun rowsChangeTheirSettings() {
    val a = launch().get()
    press(a, KeyEvent.KEYCODE_MENU)
    val autoStart = "کردنەوەی خۆکار لەگەڵ داگیرسانی تیڤی"
    val overlay = "ڕێگەپێدان بۆ کردنەوەی خۆکار"
    // The overlay permission row shows only while autoStart is on and the permission is missing.
    assertNull(find(a.window.decorView, overlay))
    clickText(a, autoStart)
    assertTrue(prefs.autoStart)
    clickText(a, overlay)
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
    ShadowSettings.setCanDrawOverlays(true)
    // After the permission is granted, the next row click leaves the overlay row gone.
    clickText(a, "بانگ لە کاتی خۆیدا")
    assertFalse(prefs.adhanEnabled)
    assertNull(find(a.window.decorView, overlay))

    val now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Baghdad"))
    // There are five cities: each click moves to the next index and wraps from 4 to 0, and the
    // panel shows that city's fajr time for today in Baghdad.
    for (i in listOf(1, 2, 3, 4, 0)) {
      clickText(a, "شاری کاتی بانگ")
      assertEquals(i, prefs.cityIndex)
      val times = PrayerTimes.compute(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), PrayerTimes.CITIES[i])
      assertEquals(PrayerTimes.CITIES[i].name, value(a, "شاری کاتی بانگ"))
      assertTrue("بەیانی  " + PrayerTimes.format(times.getValue("fajr")) in texts(a.window.decorView))
    }
    // The adhan volume steps through 0, 1 and 2, then wraps back to 0.
    for (i in listOf(0, 1, 2, 0)) {
      clickText(a, "دەنگی بانگ")
      assertEquals(i, prefs.adhanVolume)
    }
  }

  @Test fun networkRowOpensTheFirstWifiScreenThatExistsOrSaysNoneDoes() {
    val a = launch().get()
    // Makes startActivity fail for intents that no activity resolves, which triggers the not-found
    // toast.
    shadowOf(app).checkActivities(true)
    press(a, KeyEvent.KEYCODE_MENU)
    clickText(a, "ئینتەرنێت")
    assertEquals("ڕێکخستنەکانی تۆڕ لەم تیڤییەدا نەدۆزرایەوە", ShadowToast.getTextOfLatestToast())
    // Once wireless settings resolve, the same row opens them.
    shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_WIRELESS_SETTINGS),
      ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.tv.settings"; name = "Network" } })
    clickText(a, "ئینتەرنێت")
    assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(app).nextStartedActivity.action)
  }

  @Test fun demoRowEndsTheDemo() {
    val a = launch().get()
    clickText(a, "کۆمپانیای دیمۆ")
    press(a, KeyEvent.KEYCODE_MENU)
    clickText(a, "دیمۆ")
    // Ending the demo clears the token and returns to the pairing screen.
    assertNull(prefs.token)
    assertFalse(panelOpen(a))
    assertTrue("______" in texts(a.window.decorView))
  }

  @Test fun backInThePlayerWarnsThenASecondPressExits() {
    val a = launch("company").get()
    press(a, KeyEvent.KEYCODE_BACK)
    // The first Back only warns with a toast; the second finishes the activity.
    assertFalse(a.isFinishing)
    assertEquals("بۆ دەرچوون، دووبارە Back دابگرە", ShadowToast.getTextOfLatestToast())
    press(a, KeyEvent.KEYCODE_BACK)
    assertTrue(a.isFinishing)
  }
}
