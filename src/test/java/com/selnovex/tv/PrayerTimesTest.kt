/*
 * Checks the prayer-time calculation for every city in January and June, and the rounding of
 * fractional hours to whole minutes.
 */
package com.selnovex.tv

import org.junit.Assert.assertEquals
import org.junit.Test

class PrayerTimesTest {
  @Test fun timesComeInTheirOrderWithDhuhrAtSolarNoon() {
    for (city in PrayerTimes.CITIES) for (month in listOf(1, 6)) {
      val t = PrayerTimes.compute(2026, month, 21, city)
      val times = listOf("fajr", "sunrise", "dhuhr", "asr", "maghrib", "isha").map { t.getValue(it) }
      assertEquals(times.sorted(), times)
      // Baghdad time is UTC+3; the equation of time moves noon by at most about 17 minutes.
      assertEquals(12.0 + 3.0 - city.lng / 15.0, t.getValue("dhuhr"), 0.3)
    }
  }

  @Test fun minuteOfDayAndFormatWrapAtMidnight() {
    assertEquals(785, PrayerTimes.minuteOfDay(13 + 5 / 60.0))
    assertEquals("13:05", PrayerTimes.format(13 + 5 / 60.0))
    // 23.995 h is 23:59.7, which rounds to minute 1440 and wraps to 0.
    assertEquals(0, PrayerTimes.minuteOfDay(23.995))
    assertEquals("00:00", PrayerTimes.format(23.995))
  }
}
