/*
 * Every helper that acts on the app ends in settle, so work on the io thread and the main looper
 * lands before the screen is read. Tv.run uses the same helpers to replay remote commands and to
 * print and capture each screen.
 */
package com.selnovex.tv

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

// Stand-in for the TV and its remote, which cannot be had here. It runs the real MainActivity under
// Robolectric, the app's host here, on a 1920x1080 landscape TV screen with native graphics, against
// the TV API stand-in (tvapi.py), and reads remote commands from standard input, one a line
// (README.md lists them). stubs/tv starts it; the tests use its remote and screen helpers.

const val TV_SCREEN = "w960dp-h540dp-land-television-xhdpi"

/** Starts tvapi.py over [accounts] and points Api at it. */
fun startTvApi(accounts: File): Process {
  val p = ProcessBuilder("python3", "stubs/tvapi.py", accounts.path)
    .redirectError(ProcessBuilder.Redirect.INHERIT).start()
  Api.base = "http://127.0.0.1:" + p.inputStream.bufferedReader().readLine().trim()
  return p
}

/** Lets the app's background work land: the io thread's queue, then what it posted to the main thread. */
fun settle(a: MainActivity) = repeat(3) {
  if (!a.io.isShutdown) a.io.submit {}.get()
  shadowOf(Looper.getMainLooper()).idle()
}

/** Advances the app's clock second by second, letting the background work land each time. */
fun wait(a: MainActivity?, seconds: Int) = repeat(seconds) {
  shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
  a?.let(::settle)
}

/** One key of the remote, through the window as a real remote's key goes; [repeats] > 0 holds it. */
fun press(a: MainActivity, code: Int, repeats: Int = 0) {
  // A key leaves touch mode, so that every control can take the focus.
  a.window.decorView.viewRootImpl.touchModeChanged(false)
  settle(a)
  val t = SystemClock.uptimeMillis()
  for (r in 0..repeats)
    // All the downs of a held key share the event time t, unlike on a real remote, whose repeats
    // arrive spread over time.
    send(a, KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, r, 0, 0, 0, if (r == 1) KeyEvent.FLAG_LONG_PRESS else 0))
  send(a, KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0))
}

private val DIRECTIONS = mapOf(KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN,
  KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT)

/** As the window does: the key goes to the activity and the focused view, an unused arrow moves the focus. */
private fun send(a: MainActivity, e: KeyEvent) {
  val root = a.window.decorView
  if (!root.dispatchKeyEvent(e) && e.action == KeyEvent.ACTION_DOWN)
    DIRECTIONS[e.keyCode]?.let { d -> root.findFocus()?.focusSearch(d)?.requestFocus(d) }
  settle(a)
}

/** The texts that the screen shows, in view order. */
fun texts(v: View): List<String> = when {
  !v.isShown -> emptyList()
  v is TextView -> listOf(v.text.ifEmpty { v.hint ?: "" }.toString()).filter { it.isNotBlank() }
  v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
  else -> emptyList()
}

/** Clicks the control that shows [text]. */
fun clickText(a: MainActivity, text: String) {
  var v: View? = find(a.window.decorView, text)
  while (v != null && !v.isClickable) v = v.parent as? View
  v!!.performClick()
  settle(a)
}

fun find(v: View, text: String): View? = when {
  v is TextView && v.text.toString() == text -> v
  v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
  else -> null
}

fun web(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g ->
  (0 until g.childCount).firstNotNullOfOrNull { web(g.getChildAt(it)) }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TV_SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Tv {
  private var tv: ActivityController<MainActivity>? = null
  private var shots = 0
  private var script: String? = null

  @Test fun run() {
    val api = startTvApi(File("stubs/accounts.json"))
    // The adhan plays on the media player shadow: any source prepares, plays a minute and completes.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
    try {
      tv = Robolectric.buildActivity(MainActivity::class.java).setup()
      report()
      generateSequence(::readLine).forEach { line ->
        val (cmd, arg) = (line.trim().split(Regex("\\s+"), 2) + "").let { it[0] to it[1] }
        val a = tv?.get()
        when (cmd.lowercase()) {
          "" -> return@forEach
          "press", "hold" -> a?.let { press(it, key(arg), if (cmd == "hold") 20 else 0) }
          "type" -> (a?.window?.decorView?.findFocus() as? EditText)?.append(arg)
          "wait" -> wait(a, arg.toInt())
          "intent" -> tv?.newIntent(Intent().putExtra("ds", arg))
          "stop" -> tv?.pause()?.stop()
          // With the app not running, start opens it from the launcher.
          "start" -> tv?.restart()?.resume() ?: run { tv = Robolectric.buildActivity(MainActivity::class.java).setup() }
          "power" -> powerOn()
          else -> println("commands: press KEY, hold KEY, type TEXT, wait SECONDS, intent DS, stop, start, power")
        }
        tv?.get()?.let(::settle)
        // An app that finished itself leaves the TV on its home screen.
        if (tv?.get()?.isFinishing == true) { tv?.pause()?.stop()?.destroy(); tv = null }
        report()
      }
    } finally {
      api.destroy()
    }
  }

  /** BACK, MENU, ENTER…; the arrows and CENTER are the D-pad's. */
  private fun key(name: String) = KeyEvent.keyCodeFromString("KEYCODE_" + name.uppercase())
    .takeIf { it != KeyEvent.KEYCODE_UNKNOWN } ?: KeyEvent.keyCodeFromString("KEYCODE_DPAD_" + name.uppercase())

  /** The TV goes off and on again: the app goes, and BOOT_COMPLETED is broadcast. */
  private fun powerOn() {
    tv?.pause()?.stop()?.destroy()
    tv = null
    val app = RuntimeEnvironment.getApplication()
    app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    shadowOf(Looper.getMainLooper()).idle()
    val started = shadowOf(app).nextStartedActivity ?: return
    if (started.component?.className == MainActivity::class.java.name)
      tv = Robolectric.buildActivity(MainActivity::class.java, started).setup()
  }

  private fun report() {
    val a = tv?.get()
    val root = a?.window?.decorView
    if (root == null) { println("screen: the TV's home screen, the app is not running\n"); return }
    println("screen: " + texts(root).joinToString(" | "))
    root.findFocus()?.let { println("focus: " + texts(it).joinToString(" | ").ifEmpty { it.javaClass.simpleName }) }
    web(root)?.let { shadowOf(it) }?.let {
      println("player: ${it.lastLoadedUrl} ${it.lastAdditionalHttpHeaders ?: ""}")
      if (it.lastEvaluatedJavascript != script) { script = it.lastEvaluatedJavascript; println("player ran: $script") }
    }
    ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
    ShadowToast.reset()
    generateSequence { shadowOf(a.application).nextStartedActivity }.forEach { println("opened: ${it.action}") }
    val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bmp))
    val f = File("target/tv/screen-${++shots}.png").apply { parentFile.mkdirs() }
    f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("screenshot: ${f.absolutePath}\n")
  }
}
