/*
 * Checks that BOOT_COMPLETED starts MainActivity in a new task only when autoStart is stored on.
 */
package com.selnovex.tv

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootTest {
  private val app = RuntimeEnvironment.getApplication()

  private fun powerOn(autoStart: Boolean): Intent? {
    Prefs(app).autoStart = autoStart
    app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    // The broadcast is delivered on the main looper, so the looper must be idled before checking.
    shadowOf(Looper.getMainLooper()).idle()
    // This is null when the receiver started nothing, which is what the autoStart-off case
    // expects.
    return shadowOf(app).nextStartedActivity
  }

  @Test fun bootStartsTheAppOnlyWithAutoStartOn() {
    val started = powerOn(true)!!
    assertEquals(MainActivity::class.java.name, started.component?.className)
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    assertNull(powerOn(false))
  }
}
