/*
 * Tests the adhan overlay end to end by mocking Calendar.getInstance(TimeZone) to return a copy of
 * now. at() moves now onto a computed prayer minute. ShadowMediaPlayer records each player the app
 * creates and reports audioMs as the audio's length, so tests that need long audio set audioMs
 * before the adhan starts. fajrAdhan launches before dawn and then jumps the clock, so the app
 * reaches the adhan on its own ticks.
 */
package com.selnovex.tv

import android.media.MediaPlayer
import android.view.KeyEvent
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The adhan overlay, through MainActivity, on a clock set to a prayer's minute in Baghdad. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TV_SCREEN)
class AdhanTest {
  private val prefs = Prefs(RuntimeEnvironment.getApplication())
  private val baghdad = TimeZone.getTimeZone("Asia/Baghdad")
  /**
   * Ten past midnight is before any prayer of the day, so a player launched at this time starts
   * without the overlay.
   */
  private var now: Calendar = GregorianCalendar(2026, Calendar.MARCH, 20, 0, 10).apply { timeZone = baghdad }
  /**
   * Only getInstance(TimeZone) is stubbed, and every other Calendar call runs for real. Each call
   * gets a clone, so the app cannot move this test's clock by changing what it receives.
   */
  private val clock = Mockito.mockStatic(Calendar::class.java, Mockito.CALLS_REAL_METHODS).apply {
    `when`<Calendar> { Calendar.getInstance(any(TimeZone::class.java)) }.thenAnswer { now.clone() }
  }
  private val players = mutableListOf<MediaPlayer>()
  private var audioMs = 10_000

  init {
    ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(audioMs, 0) }
  }

  /**
   * The static mock is bound to this thread and must be closed, or the next test's mockStatic of
   * Calendar fails.
   */
  @After fun releaseClock() = clock.close()

  /** Sets the clock to [prayer]'s minute on 20 March 2026 and returns the time that is shown. */
  private fun at(prayer: String): String {
    val t = PrayerTimes.compute(2026, 3, 20, PrayerTimes.CITIES[prefs.cityIndex]).getValue(prayer)
    val m = PrayerTimes.minuteOfDay(t)
    // Second 30 keeps the clock inside the prayer's minute.
    now = GregorianCalendar(baghdad).apply { set(2026, Calendar.MARCH, 20, m / 60, m % 60, 30) }
    return PrayerTimes.format(t)
  }

  private fun shown(a: MainActivity) = texts(a.window.decorView).any { it.startsWith("کاتی بانگی") }

  @Test fun adhanShowsThePrayerAndPlaysOnceAndBackClosesIt() {
    prefs.cityIndex = 2; prefs.adhanVolume = 1
    val time = at("dhuhr")
    val a = launch("company").get()
    assertTrue(texts(a.window.decorView).containsAll(listOf("کاتی بانگی نیوەڕۆ", "دهۆک · $time")))
    val player = shadowOf(players.single())
    assertEquals(DataSource.toDataSource(prefs.adhanUrl), player.dataSource)
    // Adhan volume level 1 is expected to play at 0.65.
    assertEquals(0.65f, player.leftVolume, 0f)
    assertTrue(players.single().isPlaying)
    press(a, KeyEvent.KEYCODE_BACK)
    // The mocked calendar never leaves the prayer's minute, so 41 s of ticks after Back show that
    // the app neither reopens the overlay nor plays the adhan again for that prayer.
    wait(a, 41)
    assertFalse(shown(a))
    assertEquals(1, players.size)
  }

  @Test fun noAdhanInTheWwwPlayerOrWhenItIsOff() {
    at("asr")
    assertFalse(shown(launch("channel").get()))
    prefs.adhanEnabled = false
    assertFalse(shown(launch("company").get()))
  }

  /** Launches a company's player before dawn, then lets the clock run to the fajr adhan. */
  private fun fajrAdhan(): MainActivity {
    val a = launch("company").get()
    at("fajr")
    // Gives the app up to 21 one-second ticks to notice the clock's jump to fajr.
    repeat(21) { if (shown(a)) return a; wait(a, 1) }
    fail("no adhan")
    return a
  }

  /** The overlay is still up [seconds] on, and gone 3 s later. */
  private fun closesAfter(a: MainActivity, seconds: Int) {
    wait(a, seconds)
    assertTrue(shown(a))
    wait(a, 3)
    assertFalse(shown(a))
  }

  @Test fun adhanClosesFiveSecondsAfterTheAudioEnds() {
    val a = fajrAdhan()
    // Ten seconds of audio plus 5 s is 15 s, so the overlay is still up at 14 s and gone by 17 s.
    closesAfter(a, 14)
  }

  @Test fun adhanClosesAMinuteAfterAnAudioError() {
    audioMs = 600_000
    val a = fajrAdhan()
    shadowOf(players.single()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
    // After the error the overlay lasts a minute, so it is up at 59 s and gone by 62 s.
    closesAfter(a, 59)
  }

  @Test fun adhanClosesAtTheFiveMinuteCap() {
    audioMs = 600_000
    val a = fajrAdhan()
    // Ten minutes of audio outlast the 300 s cap, so the overlay is up at 298 s and gone by 301 s.
    closesAfter(a, 298)
  }
}
