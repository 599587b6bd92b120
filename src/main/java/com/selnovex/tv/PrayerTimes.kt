/*
 * Computes daily prayer times offline for a fixed list of cities from a low-precision model of the
 * sun. compute shifts a Julian day by longitude, evaluates the sun at a rough time of day for each
 * prayer, and converts the result to local clock hours that format renders as HH:mm.
 */
package com.selnovex.tv

import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.tan

// ── کاتی نوێژ بە ئۆفلاین ──
object PrayerTimes {
    data class City(val name: String, val lat: Double, val lng: Double)

    val CITIES = listOf(
        City("سلێمانی", 35.5613, 45.4373),
        City("هەولێر", 36.1911, 44.0092),
        City("دهۆک", 36.8669, 42.9503),
        City("کەرکووک", 35.4681, 44.3922),
        City("هەڵەبجە", 35.1778, 45.9861),
    )

    val ADHANS = listOf(
        "fajr" to "بەیانی", "dhuhr" to "نیوەڕۆ", "asr" to "عەسر",
        "maghrib" to "شێوان", "isha" to "خەوتنان",
    )

    private fun rad(d: Double) = Math.PI * d / 180.0
    private fun deg(r: Double) = 180.0 * r / Math.PI
    /**
     * Modulo that always lands in [0, b): fix(-30.0, 360.0) gives 330.0.
     */
    private fun fix(a: Double, b: Double): Double { val r = a - b * Math.floor(a / b); return if (r < 0) r + b else r }

    private fun julian(y0: Int, m0: Int, day: Int): Double {
        var y = y0; var m = m0
        // January and February count as months 13 and 14 of the previous year, so February 2024 is
        // computed as year 2023, month 14.
        if (m <= 2) { y -= 1; m += 12 }
        val a = Math.floor(y / 100.0)
        val b = 2 - a + Math.floor(a / 4.0)
        return Math.floor(365.25 * (y + 4716)) + Math.floor(30.6001 * (m + 1)) + day + b - 1524.5
    }

    /**
     * Returns the sun's declination in degrees and the equation of time in hours.
     */
    private fun sun(jd: Double): Pair<Double, Double> {
        val d = jd - 2451545.0
        val g = fix(357.529 + 0.98560028 * d, 360.0)
        val q = fix(280.459 + 0.98564736 * d, 360.0)
        val l = fix(q + 1.915 * sin(rad(g)) + 0.020 * sin(rad(2 * g)), 360.0)
        val e = 23.439 - 0.00000036 * d
        val ra = fix(deg(atan2(cos(rad(e)) * sin(rad(l)), cos(rad(l)))) / 15.0, 24.0)
        return deg(asin(sin(rad(e)) * sin(rad(l)))) to (q / 15.0 - ra)
    }

    private fun angleTime(jd: Double, lat: Double, angle: Double, t: Double, before: Boolean): Double {
        val decl = sun(jd + t).first
        val cosHour = (-sin(rad(angle)) - sin(rad(decl)) * sin(rad(lat))) / (cos(rad(decl)) * cos(rad(lat)))
        val h = deg(acos(cosHour)) / 15.0
        return noon(jd, t) + if (before) -h else h
    }
    private fun noon(jd: Double, t: Double) = fix(12.0 - sun(jd + t).second, 24.0)
    private fun asr(jd: Double, lat: Double, t: Double): Double {
        val decl = sun(jd + t).first
        val x = Math.abs(lat - decl)
        // Negated so that angleTime targets an altitude above the horizon whose cotangent is 1 +
        // tan|lat - decl|.
        return angleTime(jd, lat, -deg(atan(1.0 / (1.0 + tan(rad(x))))), t, false)
    }

    /**
     * کاتەکان بە کاتژمێر دەگەڕێنرێنەوە؛ tz جیاوازی کاتی ناوچەکەیە.
     */
    fun compute(year: Int, month: Int, day: Int, city: City, tz: Double = 3.0): Map<String, Double> {
        val lat = city.lat
        val jd = julian(year, month, day) - city.lng / 360.0
        val raw = listOf(
            "fajr" to angleTime(jd, lat, 18.0, 5 / 24.0, true),
            "sunrise" to angleTime(jd, lat, 0.833, 0.25, true),
            "dhuhr" to noon(jd, 0.5),
            "asr" to asr(jd, lat, 13 / 24.0),
            "maghrib" to angleTime(jd, lat, 0.833, 0.75, false),
            "isha" to angleTime(jd, lat, 17.0, 0.75, false),
        )
        // For Sulaymaniyah lng/15 is about 3.03, so with tz 3.0 every time moves about 1.7 minutes
        // earlier, then wraps into [0, 24).
        return raw.associate { (k, v) -> k to fix(v + tz - city.lng / 15.0, 24.0) }
    }

    /**
     * Rounding can reach 1440, which the modulo wraps to 0: 23.999 hours gives minute 0, and
     * format(5.5) gives 05:30.
     */
    fun minuteOfDay(hours: Double): Int = (hours * 60.0).roundToInt() % 1440
    fun format(hours: Double): String {
        val m = minuteOfDay(hours); return "%02d:%02d".format(m / 60, m % 60)
    }
}
