/*
 * Polls the server for this TV's status on a fixed period: each run sends a status request on the
 * io executor, applies the reply on the main thread, and then reschedules itself whether or not a
 * request went out, so the loop keeps ticking while unpaired or in demo mode.
 */
package com.selnovex.tv

// ── لووپی هەناسە (هەر ٦٠ چرکە) + ستاتووسی لە سێرڤەر + ڕێکخستنە زیندووەکان ──
class HeartbeatRunnable(private val activity: MainActivity) : Runnable {
    override fun run() {
        val tok = activity.prefs.token
        if (tok != null && !activity.isDemo()) {
            activity.io.execute {
                val res = runCatching { Api.status(tok, activity.prefs.deviceId) }.getOrNull() ?: return@execute
                activity.main.post {
                    // Drops the reply if the token was changed or cleared while the request was in
                    // flight.
                    if (activity.prefs.token != tok) return@post
                    if (res.code in MainActivity.REMOVED_CODES) { activity.unpair(); return@post }
                    if (res.code !in 200..299) return@post
                    val j = res.json
                    activity.applySettings(j?.optJSONObject("settings"))
                    val newType = j?.optString("accountType").orEmpty().ifEmpty { activity.prefs.accountType }
                    val newUrl = j?.optString("playerUrl")?.takeIf { it.isNotEmpty() }
                    if (newType != activity.prefs.accountType || newUrl != activity.prefs.playerUrl) {
                        activity.prefs.accountType = newType
                        activity.prefs.playerUrl = newUrl
                        activity.showPlayer()
                    }
                }
            }
        }
        activity.main.postDelayed(this, MainActivity.HEARTBEAT_MS)
    }
}
