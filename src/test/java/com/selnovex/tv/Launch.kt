/*
 * Shared launcher for the tests: a given account type stores token t1 first, and eight one-second
 * ticks then carry the activity past its splash.
 */
package com.selnovex.tv

import android.content.Intent
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** Launches MainActivity past its splash, paired with an account of [type] when one is given. */
fun launch(type: String? = null, intent: Intent? = null): ActivityController<MainActivity> {
  if (type != null) Prefs(RuntimeEnvironment.getApplication()).apply { token = "t1"; accountType = type }
  return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { wait(it.get(), 8) }
}
