/*
 * Checks the first screens. With no token, the splash gives way to the pairing screen with its
 * code placeholder and demo buttons. With a stored token, a greeting names the account and the
 * player follows.
 */
package com.selnovex.tv

import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TV_SCREEN)
class LaunchTest {
  @Test fun splashThenPairingScreen() {
    val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val screen = a.window.decorView
    assertTrue("selnoVex" in texts(screen))
    // The pairing code placeholder must not be on screen during the splash.
    assertTrue("______" !in texts(screen))
    wait(a, 8)
    assertTrue(texts(screen).containsAll(listOf("______", "کەناڵی دیمۆ", "کۆمپانیای دیمۆ")))
    // There is no WebView until an account exists.
    assertNull(web(screen))
  }

  @Test fun storedTokenGreetsThenOpensPlayer() {
    Prefs(RuntimeEnvironment.getApplication()).apply { token = "t1"; accountType = "company"; accountName = "Acme" }
    val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertTrue("بەخێربێیت · کۆمپانیا: Acme" in texts(a.window.decorView))
    wait(a, 8)
    assertNotNull(web(a.window.decorView))
    assertTrue("______" !in texts(a.window.decorView))
  }
}
