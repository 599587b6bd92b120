/*
 * Wraps HTTP calls to the TV API: pair and status build a request and hand it to call, which sends
 * it over a blocking HttpURLConnection to base plus the path and returns the status code with the
 * body parsed as JSON. Network errors are thrown rather than caught here, so callers must run
 * these off the main thread and handle failures themselves.
 */
package com.selnovex.tv

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

// ── ناردنەوەی داواکارییەکانی TV API ──
object Api {
    /**
     * json is null when the body is missing, empty or not a JSON object, so callers must check it
     * even on a 2xx code.
     */
    data class Res(val code: Int, val json: JSONObject?)

    /** Base address of the TV API; the stand-ins and the tests point it at the stand-in on 127.0.0.1. */
    var base = "https://web.tvapp.example"

    /**
     * Reading responseCode is what sends the request; codes of 400 and up are read from
     * errorStream, which can be null, so text and json may both come back null.
     */
    private fun call(method: String, path: String, token: String?, body: JSONObject?, deviceId: String? = null): Res {
        val conn = URL(base + path).openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = method
                connectTimeout = 10000
                readTimeout = 10000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "PrayerTV/${BuildConfig.VERSION_NAME}")
                if (token != null) {
                    setRequestProperty("Authorization", "Bearer $token")
                    setRequestProperty("X-TV-Token", token)
                }
                if (deviceId != null) setRequestProperty("X-Device-Id", deviceId)
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
            }
            val code = conn.responseCode
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            return Res(code, text?.let { runCatching { JSONObject(it) }.getOrNull() })
        } finally {
            conn.disconnect()
        }
    }

    fun pair(code: String, deviceId: String, deviceName: String): Res =
        call("POST", "/tv/pair.php", null, JSONObject().apply {
            put("code", code); put("deviceId", deviceId)
            put("deviceName", deviceName); put("appVersion", BuildConfig.VERSION_NAME)
        })

    fun status(token: String, deviceId: String): Res =
        call("GET", "/tv/status.php", token, null, deviceId)
}
