/*
 * Persists pairing state and TV settings in a private SharedPreferences file; each property reads
 * or writes its own key directly, and setters use apply, so new values are visible to later reads
 * at once.
 */
package com.selnovex.tv

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

// ── هەڵگرتنی پەیوەستیکردنی تێڤی و ڕێکخستنەکان ──
class Prefs(context: Context) {
    private val p: SharedPreferences =
        context.getSharedPreferences("selnovex", Context.MODE_PRIVATE)

    /**
     * Generated and stored on first read; later reads return the stored value, and clearPairing
     * keeps it.
     */
    val deviceId: String
        get() = p.getString("deviceId", null) ?: UUID.randomUUID().toString().also {
            p.edit().putString("deviceId", it).apply()
        }

    var token: String?
        get() = p.getString("token", null)
        set(v) = p.edit().putString("token", v).apply()

    var accountType: String
        get() = p.getString("accountType", "channel")!!
        set(v) = p.edit().putString("accountType", v).apply()

    var accountName: String?
        get() = p.getString("accountName", null)
        set(v) = p.edit().putString("accountName", v).apply()

    var playerUrl: String?
        get() = p.getString("playerUrl", null)
        set(v) = p.edit().putString("playerUrl", v).apply()

    var autoStart: Boolean
        get() = p.getBoolean("autoStart", false)
        set(v) = p.edit().putBoolean("autoStart", v).apply()

    var adhanEnabled: Boolean
        get() = p.getBoolean("adhanEnabled", true)
        set(v) = p.edit().putBoolean("adhanEnabled", v).apply()

    /**
     * Clamped on read only, so a stored 9 reads as 4 with five cities.
     */
    var cityIndex: Int
        get() = p.getInt("cityIndex", 0).coerceIn(0, PrayerTimes.CITIES.lastIndex)
        set(v) = p.edit().putInt("cityIndex", v).apply()

    // ── باری دەنگی ئەزان + سەرچاوەی دەنگەکە ──
    var adhanVolume: Int
        get() = p.getInt("adhanVolume", 2)
        set(v) = p.edit().putInt("adhanVolume", v).apply()

    var adhanUrl: String
        get() = p.getString("adhanUrl", null) ?: "https://web.tvapp.example/media/adhan/default.mp3"
        set(v) = p.edit().putString("adhanUrl", v).apply()

    fun isPaired() = token != null

    /**
     * Leaves deviceId, city and adhan settings in place; accountType falls back to channel.
     */
    fun clearPairing() {
        p.edit().remove("token").remove("accountName").remove("playerUrl").remove("accountType").apply()
    }
}
