/*
 * Starts MainActivity when the boot broadcast arrives and the stored autoStart preference is on;
 * otherwise it does nothing.
 */
package com.selnovex.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// ── کردنەوەی خۆکار لەگەڵ داگیرسانی تیڤی ──
class BootReceiver : BroadcastReceiver() {
    // Registered for BOOT_COMPLETED. Starting from the background needs the overlay permission that
    // the settings panel asks for.
    override fun onReceive(context: Context, intent: Intent) {
        if (Prefs(context).autoStart)
            // NEW_TASK is required because a receiver's context is not an activity.
            context.startActivity(Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
