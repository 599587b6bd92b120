/*
 * Runs a full-screen TV activity that plays an animated splash, then shows either a pairing screen
 * or a WebView player, with a native settings panel and a timed adhan overlay drawn above them.
 * Every screen is a child of one RTL FrameLayout root, and nullable fields (pairView, web,
 * offlineView, settingsView, adhanView) record which children are currently attached. Pairing
 * requests run on the single io thread and post their results back through the main Handler. That
 * Handler also drives the heartbeat, the adhan check and offline retries. Prefs holds the token,
 * account type, player URL and settings that route() and loadPlayer() use to choose what to show.
 */
package com.selnovex.tv

import android.animation.ValueAnimator
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Android TV kiosk activity.
 * The pairing code from the dashboard is the only credential.
 * Paired token + player URL are persisted in Prefs.
 */
class MainActivity : Activity() {

  /**
   * Assigned first in onCreate, before showSplash reads accountName and isPaired(); any earlier
   * access would throw.
   */
  internal lateinit var prefs: Prefs
  /**
   * Every UI change from background work, plus the heartbeat, adhanCheck, retryLoad and adhan stop
   * timers, is posted here; onDestroy clears all of them in one call.
   */
  internal val main = Handler(Looper.getMainLooper())
  /**
   * One worker thread, so pairing requests run one at a time in submission order.
   */
  internal val io = Executors.newSingleThreadExecutor()
  private lateinit var root: FrameLayout
  /**
   * Non-null only while the pairing screen is attached; dispatchKeyEvent uses this to tell the
   * pairing screen from the player.
   */
  private var pairView: View? = null
  /**
   * Null whenever no player is shown; onStart, onNewIntent and the Back handling use web != null
   * to mean the player is up.
   */
  private var web: WebView? = null
  private var offlineView: View? = null
  /**
   * Set on a main-frame load error and reset at the start of each loadPlayer(); onPageFinished
   * still fires after an error, and this flag keeps it from hiding the offline card.
   */
  private var pageFailed = false
  private var adhanView: View? = null
  /**
   * Released and nulled only in stopAdhan(); onStop just pauses it.
   */
  private var adhanPlayer: MediaPlayer? = null
  /**
   * Holds "y-m-d-key" for the last adhan started. Checks run every 20 s, so the same minute
   * matches up to three times; for example, checks at 12:05:00, 12:05:20 and 12:05:40 all see
   * minute 725, and this key lets only the first of them start the adhan.
   */
  private var lastAdhanKey = ""

  /**
   * Demo sessions are marked only by the token prefix; a null token counts as not demo.
   */
  internal fun isDemo() = (prefs.token ?: "").startsWith(DEMO_PREFIX)
  // Paired non-company accounts run the bundled www player.
  private val usesWww get() = prefs.isPaired() && prefs.accountType != "company"
  /**
   * Non-null while the native settings panel is attached; toggleSettings flips it.
   */
  private var settingsView: LinearLayout? = null
  /**
   * Time of the previous Back press on the player, used for the exit-on-second-press window of
   * 2000 ms.
   */
  private var lastBack = 0L
  /**
   * Typefaces cached by file name plus weight, so each combination is loaded from assets at most
   * once.
   */
  private val fonts = HashMap<String, Typeface>()

  // ===== lifecycle =========================================================

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Keeps the display awake while this activity is in the foreground.
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    // Must come before showSplash(), which reads the cached account name and pairing state.
    prefs = Prefs(this)
    root = FrameLayout(this).apply {
      // RTL root, so START/END margins and gravity mirror; LTR-only views such as the code input
      // and the wordmark override this locally.
      layoutDirection = View.LAYOUT_DIRECTION_RTL
      setBackgroundResource(R.drawable.bg)
    }
    setContentView(root)
    // Hides the system bars before any content is drawn.
    hideSystemBars()
    showSplash()
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    // Dialogs, toasts or a return from system settings can bring the bars back, so the flags are
    // re-applied whenever focus returns.
    if (hasFocus) hideSystemBars()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Replaces the stored intent so that loadPlayer(), which reads intent extras, sees the new
    // extras and not the launch intent.
    setIntent(intent)
    // Debug builds reload the player when a 'ds' extra arrives.
    if (BuildConfig.DEBUG && intent.hasExtra("ds") && web != null) loadPlayer()
  }

  // Pause page media and the adhan while in the background.
  override fun onStop() {
    super.onStop()
    // Pauses every audio and video element in the page through script first, then pauses the
    // WebView itself.
    web?.evaluateJavascript("document.querySelectorAll('audio,video').forEach(m=>m.pause())", null)
    web?.onPause()
    // Only paused here; the adhan player is not released, and stopAdhan or its pending timers
    // still release it later.
    adhanPlayer?.pause()
  }

  // Reload the player whenever the activity comes back.
  override fun onStart() {
    super.onStart()
    // On the first start the splash is still running and web is null, so nothing loads. Later
    // starts resume the WebView and reload the page from scratch.
    web?.onResume()
    if (web != null) loadPlayer()
  }

  override fun onDestroy() {
    // Drops every pending runnable (splash exit, heartbeat, adhanCheck, retryLoad, adhan stop
    // timers) so none runs against a destroyed activity.
    main.removeCallbacksAndMessages(null)
    stopAdhan()
    web?.destroy()
    // shutdownNow interrupts a pairing request that is still running on the io thread.
    io.shutdownNow()
    super.onDestroy()
  }

  private fun hideSystemBars() {
    // Sticky immersive mode: the bars reappear only briefly on a swipe, and the layout stays
    // stable while they show.
    window.decorView.systemUiVisibility =
      (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        or View.SYSTEM_UI_FLAG_FULLSCREEN
        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
  }

  // ===== view helpers ======================================================

  private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

  /**
   * Builds a centered TextView in the Arabic font with a 1.15 line-height multiplier; callers that
   * need start alignment override gravity afterwards.
   */
  private fun text(s: CharSequence, sp: Float, color: Int = CREAM, bold: Boolean = false) =
    TextView(this).apply {
      text = s
      textSize = sp
      setTextColor(color)
      gravity = Gravity.CENTER
      typeface = font(bold)
      includeFontPadding = false
      setLineSpacing(0f, 1.15f)
    }

  // Vendored variable fonts (assets/www/): Noto Kufi Arabic for RTL text,
  // Vazirmatn for Latin/UI details. Variable instances need API 26; older
  // devices use the static font with a bold/normal style. Load failures fall
  // back to the system default.
  private fun loadFont(file: String, weight: Int): Typeface {
    // The key joins file name and weight, for example "Vazirmatn-VF.ttf800".
    val key = "$file$weight"
    fonts[key]?.let { return it }
    // The fallback uses the same 600 threshold: weight 700 maps to DEFAULT_BOLD and 400 to
    // DEFAULT.
    val fb = if (weight >= 600) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    // Any exception from reading the asset or building the typeface yields the fallback. The
    // fallback is cached too, so a failing file is not tried again.
    val tf = runCatching {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        // On API 26 and up, the variable font's wght axis is set to the exact weight, for example
        // 800 for the wordmark.
        Typeface.Builder(assets, "www/$file").setFontVariationSettings("'wght' $weight").build()
      else
        Typeface.create(Typeface.createFromAsset(assets, "www/$file"),
          if (weight >= 600) Typeface.BOLD else Typeface.NORMAL)
    }.getOrDefault(fb)
    fonts[key] = tf
    return tf
  }
  /**
   * The Arabic UI font is only ever used at 400 or 700.
   */
  private fun font(bold: Boolean) = loadFont("NotoKufiArabic-VF.ttf", if (bold) 700 else 400)
  /**
   * The Latin font accepts any weight; each distinct weight becomes its own cached Typeface.
   */
  private fun latin(weight: Int) = loadFont("Vazirmatn-VF.ttf", weight)

  /**
   * A stroke colour of 0 (fully transparent black) means no border at all.
   */
  private fun rounded(fill: Int, stroke: Int = 0, radiusDp: Int = 14, strokeDp: Int = 2) =
    GradientDrawable().apply {
      setColor(fill)
      cornerRadius = dp(radiusDp).toFloat()
      if (stroke != 0) setStroke(dp(strokeDp), stroke)
    }

  /**
   * Pill button built for D-pad navigation. StateListDrawable takes the first state that matches,
   * and the empty state set matches everything, so the focused state must be added first.
   */
  private fun tvButton(label: String, primary: Boolean = false, onClick: () -> Unit) =
    Button(this).apply {
      text = label
      textSize = 18f
      isAllCaps = false
      typeface = font(true)
      setPadding(dp(28), dp(12), dp(28), dp(12))
      background = StateListDrawable().apply {
        // Focused buttons turn light gold with a 3 dp white border, whichever kind they are.
        addState(intArrayOf(android.R.attr.state_focused),
          rounded(GOLD_LIGHT, Color.WHITE, 40, 3))
        // The primary button is solid gold; secondary buttons are translucent white with a gold
        // outline.
        if (primary) addState(intArrayOf(), rounded(GOLD, 0, 40, 0))
        else addState(intArrayOf(), rounded(0x33FFFFFF, GOLD, 40))
      }
      // Text colours follow the same first-match order: dark when focused, dark on primary, cream
      // on secondary.
      setTextColor(ColorStateList(
        arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf()),
        intArrayOf(0xFF231A05.toInt(), if (primary) 0xFF231A05.toInt() else CREAM)))
      setOnClickListener { onClick() }
    }

  // ===== splash ============================================================

  /** Brand wordmark "selnoVex" in the Latin font. */
  private fun wordmark(sp: Float) = text("selnoVex", sp, Color.WHITE, true).apply {
    // Forced LTR so the Latin wordmark is not reordered inside the RTL root.
    textDirection = View.TEXT_DIRECTION_LTR
    // Replaces the bold Arabic typeface set by text() with the Latin font at weight 800.
    typeface = latin(800)
    letterSpacing = 0.02f
  }

  private fun logo(sizeDp: Int) = ImageView(this).apply {
    setImageResource(R.drawable.ic_logo_white)
    // These are LinearLayout params, so the size and centering apply only when the logo sits in a
    // LinearLayout.
    layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)).apply {
      gravity = Gravity.CENTER_HORIZONTAL
    }
  }

  /** QR card prompting to install the app. */
  private fun appQrCard(qrDp: Int) = LinearLayout(this).apply {
    // The QR image comes first, with a column of three text lines beside it.
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
    background = rounded(0x26FFFFFF, 0x66E2C47A, 18, 1)
    setPadding(dp(14), dp(12), dp(18), dp(12))
    // The QR is a qrDp square on a white rounded backing with 6 dp padding.
    addView(ImageView(context).apply {
      setImageResource(R.drawable.qr_app)
      background = rounded(Color.WHITE, 0, 10, 0)
      setPadding(dp(6), dp(6), dp(6), dp(6))
    }, LinearLayout.LayoutParams(dp(qrDp), dp(qrDp)))
    addView(LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dp(18), 0, dp(18), 0)
      // Smaller text below 80 dp; the splash passes 66 and the pairing screen 64, so both get the
      // compact sizes.
      addView(text("گرنگە", if (qrDp < 80) 12f else 14f, GOLD_LIGHT, true).apply { gravity = Gravity.START })
      addView(text("ئەپی تەواف داونلۆد بکە", if (qrDp < 80) 16f else 20f, Color.WHITE, true).apply { gravity = Gravity.START })
      addView(text("tvservice.example/app", 13f, MUTED).apply {
        gravity = Gravity.START
        // The web address is forced LTR and set in the Latin font.
        textDirection = View.TEXT_DIRECTION_LTR
        typeface = latin(500)
      })
    })
  }

  /**
   * Vertical LinearLayout whose children are centered both ways.
   */
  private fun column() = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    gravity = Gravity.CENTER
  }

  /**
   * Wrap-content params centered in the root FrameLayout.
   */
  private fun centered() = FrameLayout.LayoutParams(
    FrameLayout.LayoutParams.WRAP_CONTENT,
    FrameLayout.LayoutParams.WRAP_CONTENT,
    Gravity.CENTER)

  private fun showSplash() {
    // The 170 dp bottom padding moves the centered block above the promo card.
    val content = column().apply { setPadding(0, 0, 0, dp(170)) }

    // Motif: glow, gold progress ring and the logo mark.
    val motif = FrameLayout(this)
    // Radial glow that starts invisible and at 60% scale; the timeline below grows and fades it
    // in.
    val glow = View(this).apply {
      background = GradientDrawable().apply {
        gradientType = GradientDrawable.RADIAL_GRADIENT
        gradientRadius = dp(140).toFloat()
        colors = intArrayOf(0x55E2C47A, 0x1AC9A24B, 0x00C9A24B)
      }
      alpha = 0f; scaleX = 0.6f; scaleY = 0.6f
    }
    // The ring starts hidden, and its progress stays 0 until the sweep animator runs.
    val ring = RingView().apply { alpha = 0f }
    val mark = ImageView(this).apply {
      setImageResource(R.drawable.ic_logo_white)
      alpha = 0f; scaleX = 0.86f; scaleY = 0.86f
    }
    // Glow, ring and mark are layered centered in one FrameLayout at 300, 196 and 118 dp.
    motif.addView(glow, FrameLayout.LayoutParams(dp(300), dp(300), Gravity.CENTER))
    motif.addView(ring, FrameLayout.LayoutParams(dp(196), dp(196), Gravity.CENTER))
    motif.addView(mark, FrameLayout.LayoutParams(dp(118), dp(118), Gravity.CENTER))
    content.addView(motif, LinearLayout.LayoutParams(dp(300), dp(230)))

    // Starts 12 dp below its resting place and slides up while fading in.
    val name = wordmark(50f).apply { alpha = 0f; translationY = dp(12).toFloat() }
    // Horizontal gold line that fades out at both ends; scaleX 0 lets it grow from the center.
    val rule = View(this).apply {
      background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
        intArrayOf(0x00C9A24B, GOLD, 0x00C9A24B))
      scaleX = 0f; alpha = 0f
    }
    // Starts with wide 0.5 letter spacing, which the fade-in narrows.
    val tagline = text("tvservice.example", 20f).apply {
      typeface = latin(400); letterSpacing = 0.5f; alpha = 0f
      textDirection = View.TEXT_DIRECTION_LTR
    }
    content.addView(name)
    content.addView(rule, LinearLayout.LayoutParams(dp(200), dp(2)).apply {
      topMargin = dp(4); bottomMargin = dp(10); gravity = Gravity.CENTER_HORIZONTAL
    })
    content.addView(tagline)

    val cachedName = prefs.accountName
    // The welcome pill exists only when paired and a name is cached; otherwise it is null, and the
    // safe calls below skip its animation.
    val welcome = if (cachedName != null && prefs.isPaired()) {
      // The label depends on the account type: one value for company, another for everything else.
      val kind = if (prefs.accountType == "company") "کۆمپانیا" else "کەناڵ"
      text("بەخێربێیت · $kind: $cachedName", 16f, GOLD_LIGHT).apply {
        alpha = 0f
        background = rounded(0x1AE2C47A, 0x66E2C47A, 30, 1)
        setPadding(dp(22), dp(8), dp(22), dp(8))
        layoutParams = LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
          topMargin = dp(16); gravity = Gravity.CENTER_HORIZONTAL
        }
      }
    } else null
    if (welcome != null) content.addView(welcome)
    root.addView(content, centered())

    // App promo QR — bottom right.
    val promo = appQrCard(66).apply {
      alpha = 0f; translationX = dp(24).toFloat()
    }
    // Gravity.RIGHT is absolute, so the card stays bottom-right even though the root is RTL.
    root.addView(promo, FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
      Gravity.BOTTOM or Gravity.RIGHT).apply { rightMargin = dp(32); bottomMargin = dp(28) })

    // Orchestrate: glow -> mark -> ring draw -> wordmark ->
    // gold rule -> tagline -> welcome -> everything exits (len: 7000).
    val soft = DecelerateInterpolator(2f)
    // Timeline in ms from start: the glow grows 100–1900, then breathes to 0.6 alpha and 1.08
    // scale over another 1800.
    glow.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(1800).setStartDelay(100)
      .setInterpolator(soft).withEndAction {
        glow.animate().alpha(0.6f).scaleX(1.08f).scaleY(1.08f).setDuration(1800)
          .setInterpolator(AccelerateDecelerateInterpolator()).start()
      }.start()
    // The logo mark fades and scales in from 300 to 1700.
    mark.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(1400).setStartDelay(300)
      .setInterpolator(soft).start()
    // The ring fades in 700–1100 while the sweep below runs 700–2500.
    ring.animate().alpha(1f).setDuration(400).setStartDelay(700).start()
    ValueAnimator.ofFloat(0f, 1f).apply {
      duration = 1800; startDelay = 700
      interpolator = AccelerateDecelerateInterpolator()
      // Each animator frame sets progress, and its setter invalidates the ring, so the arc is
      // redrawn on every tick.
      addUpdateListener { ring.progress = it.animatedValue as Float }
    }.start()
    // The wordmark runs 1500–2600, the rule 1900–3000 and the tagline 2200–3300.
    name.animate().alpha(1f).translationY(0f).setDuration(1100).setStartDelay(1500)
      .setInterpolator(soft).start()
    rule.animate().alpha(1f).scaleX(1f).setDuration(1100).setStartDelay(1900)
      .setInterpolator(soft).start()
    tagline.animate().alpha(1f).setDuration(1100).setStartDelay(2200).setInterpolator(soft)
      .setUpdateListener { tagline.letterSpacing = 0.5f - 0.2f * it.animatedFraction }.start()
    // The welcome pill fades in 2700–3700, after the promo starts at 2500.
    welcome?.animate()?.alpha(1f)?.setDuration(1000)?.setStartDelay(2700)
      ?.setInterpolator(soft)?.start()
    promo.animate().alpha(1f).translationX(0f).setDuration(1100)
      .setStartDelay(2500).setInterpolator(soft).start()

    // At 7000 ms the splash fades out over 900 ms. route() runs only after the fade ends, once the
    // splash views are removed, so nothing overlaps the next screen.
    main.postDelayed({
      promo.animate().alpha(0f).setDuration(900).start()
      content.animate().alpha(0f).setDuration(900).setInterpolator(soft).withEndAction {
        root.removeView(content); root.removeView(promo); route()
      }.start()
    }, 7000)
  }

  /**
   * Picks the screen, then starts the heartbeat after 60 s and the adhan check at once. Removing
   * first keeps at most one pending copy of each loop.
   */
  private fun route() {
    if (prefs.isPaired()) showPlayer() else showPair(null)
    main.removeCallbacks(heartbeat)
    main.postDelayed(heartbeat, HEARTBEAT_MS)
    main.removeCallbacks(adhanCheck)
    main.post(adhanCheck)
  }

  // Periodic check-in; a removal code unpairs this device.
  private val heartbeat: Runnable = HeartbeatRunnable(this)

  // ===== pairing ===========================================================

  private fun showPair(notice: String?) {
    // Removes any previous pairing screen, so calling this again, for example with a notice,
    // replaces it.
    pairView?.let { root.removeView(it) }
    // Left column: branding, instructions, an optional notice, the device name and the app QR
    // card.
    val left = column().apply {
      setPadding(dp(24), 0, dp(24), 0)
      addView(logo(56))
      addView(wordmark(22f))
      addView(text("فەرموو کۆدی تایبەت بەخۆت بنووسە", 24f, Color.WHITE, true).apply {
        setPadding(0, dp(10), 0, dp(8))
      })
      addView(text(
        "کۆدەکە لە داشبۆردی selnoVex وەربگرە:\nتیڤییەکان ← زیادکردنی تیڤی.\nتەنها یەک جار پێویستە، ئەم تیڤییە دواتر خۆی دەتناسێتەوە.",
        14f, MUTED))
      // The notice line appears only when one is passed, as unpair() does.
      if (notice != null) addView(text(notice, 16f, GOLD_LIGHT).apply { setPadding(0, dp(12), 0, 0) })
      addView(text("ناوی ئەم تیڤییە: ${deviceName()}  ·  وەشانی ٢٠٢٤", 13f, 0x99FFFFFF.toInt())
        .apply { setPadding(0, dp(14), 0, 0) })
      addView(appQrCard(64), LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
        topMargin = dp(10); gravity = Gravity.CENTER_HORIZONTAL
      })
    }

    // Code entry column; the input itself stays LTR.
    val right = column().apply { setPadding(dp(24), 0, dp(24), 0) }
    // Code field: both text and layout direction are LTR, so the code and the underscore hint read
    // left to right inside the RTL root.
    val input = EditText(this).apply {
      textSize = 40f
      setTextColor(Color.WHITE)
      setHintTextColor(0x66FFFFFF)
      hint = "______"
      gravity = Gravity.CENTER
      letterSpacing = 0.35f
      textDirection = View.TEXT_DIRECTION_LTR
      layoutDirection = View.LAYOUT_DIRECTION_LTR
      // Uppercase keyboard with no suggestions; the filters cap input at 10 characters and
      // uppercase what is typed, so "ab12" becomes "AB12".
      inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or
        InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
      filters = arrayOf(InputFilter.LengthFilter(10), InputFilter.AllCaps())
      // The Done action is handled by the editor listener below.
      imeOptions = EditorInfo.IME_ACTION_DONE
      isSingleLine = true
      background = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_focused),
          rounded(0x22FFFFFF, GOLD_LIGHT, 16, 3))
        addState(intArrayOf(), rounded(0x18FFFFFF, 0x55FFFFFF, 16, 2))
      }
      setPadding(dp(20), dp(12), dp(20), dp(12))
    }
    // Status line that submitCode fills in; it starts empty.
    val msg = text("", 18f, GOLD_LIGHT).apply { setPadding(0, dp(10), 0, 0) }
    // The button reads the field's text at click time, not when the button is built.
    val goBtn = tvButton("پەیوەستکردن", true) { submitCode(input.text.toString(), msg) }
    // Done from the keyboard moves focus to the button and submits; returning true consumes the
    // action, and other actions fall through.
    input.setOnEditorActionListener { _, id, _ ->
      if (id == EditorInfo.IME_ACTION_DONE) { goBtn.requestFocus(); submitCode(input.text.toString(), msg); true }
      else false
    }
    right.addView(input, LinearLayout.LayoutParams(dp(360), ViewGroup.LayoutParams.WRAP_CONTENT).apply {
      gravity = Gravity.CENTER_HORIZONTAL
    })
    right.addView(LinearLayout(this).apply {
      gravity = Gravity.CENTER
      addView(goBtn)
      // The settings button opens the native panel from the pairing screen.
      addView(tvButton("ڕێکخستنەکان", false) { toggleSettings() },
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = dp(16) })
    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
      ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(16); gravity = Gravity.CENTER_HORIZONTAL })
    right.addView(msg)
    // Demo buttons for trying the app without a code.
    right.addView(text("بۆ بینین و زانیاری، بێ کۆد:", 16f, MUTED)
      .apply { setPadding(0, dp(22), 0, dp(8)) })
    // Two demo entries, one for each account type.
    right.addView(LinearLayout(this).apply {
      gravity = Gravity.CENTER
      addView(tvButton("کەناڵی دیمۆ", false) { startDemo("channel") })
      addView(tvButton("کۆمپانیای دیمۆ", false) { startDemo("company") },
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = dp(16) })
    })

    val divider = View(this).apply { setBackgroundColor(0x55C9A24B) }
    // The two columns share the width equally (0 width, weight 1) around a 1 × 260 dp divider.
    val cols = LinearLayout(this).apply {
      gravity = Gravity.CENTER_VERTICAL
      setPadding(dp(24), dp(24), dp(24), dp(24))
      addView(left, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
      addView(divider, LinearLayout.LayoutParams(dp(1), dp(260)))
      addView(right, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }
    // fillViewport lets the row be centered when it is shorter than the screen and scroll when it
    // is taller.
    pairView = ScrollView(this).apply { isFillViewport = true; addView(cols,
      FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
      // keep content vertically centered when short
      cols.layoutParams = FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
      cols.gravity = Gravity.CENTER }
    root.addView(pairView, FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    // Focus starts in the code field for remote or keyboard entry.
    input.requestFocus()
  }

  /**
   * "MANUFACTURER MODEL", trimmed; it is shown on screen and sent with the pairing request.
   */
  private fun deviceName() = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

  /**
   * Normalises the code, rejects short codes locally, calls Api.pair on the io thread and maps the
   * reply to state changes or a message on the main thread.
   */
  private fun submitCode(raw: String, msg: TextView) {
    // Strips spaces and uppercases, for example " ab 12c9 " becomes "AB12C9".
    val code = raw.trim().replace(" ", "").uppercase(Locale.ROOT)
    // Codes under 4 characters never reach the network.
    if (code.length < 4) {
      msg.text = "کۆدەکە کورتە. تکایە کۆدە تەواوەکە بنووسە."
      return
    }
    msg.text = "پشکنین…"
    io.execute {
      // Any exception, including a network failure, becomes null, which shows the no-connection
      // message.
      val res = runCatching { Api.pair(code, prefs.deviceId, deviceName()) }.getOrNull()
      // Every UI and Prefs update below runs on the main thread.
      main.post {
        when {
          res == null -> msg.text = "پەیوەندی بە ئینتەرنێت نییە. تکایە دووبارە هەوڵ بدەرەوە."
          // Success needs both a 2xx status and a non-empty token; a 2xx without a token falls
          // through to the generic invalid-code message.
          res.code in 200..299 && res.json?.optString("token")?.isNotEmpty() == true -> {
            // The branch condition already required json to be non-null.
            val j = res.json!!
            prefs.token = j.getString("token")
            // The account type defaults to "channel"; an empty name or URL is stored as null, so
            // the splash skips the welcome pill and loadPlayer uses its default URL.
            prefs.accountType = j.optString("accountType", "channel")
            prefs.accountName = j.optString("accountName").ifEmpty { null }
            prefs.playerUrl = j.optString("playerUrl").ifEmpty { null }
            // Settings from the reply are stored before the player starts.
            applySettings(j.optJSONObject("settings"))
            showPlayer()
          }
          // 409, 403 and 429 each get their own message; any other status, or a 2xx without a
          // token, gets the generic one.
          res.code == 409 -> msg.text = "ئەم کۆدە پێشتر بەکارهاتووە. لە داشبۆردەکە کۆدێکی نوێ دروست بکە."
          res.code == 403 -> msg.text = "سنووری ژمارەی تیڤی تەواو بووە. لە داشبۆرد تیڤییەکی کۆن لاببە."
          res.code == 429 -> msg.text = "هەوڵی زۆر دراوە. تکایە کەمێک چاوەڕێ بکە."
          else -> msg.text = "کۆدەکە هەڵەیە یان بەسەرچووە."
        }
      }
    }
  }

  /** Demo session for a prefab channel/company. */
  private fun startDemo(type: String) {
    // The token becomes "demo:channel" or "demo:company", which is what isDemo() tests.
    prefs.token = DEMO_PREFIX + type
    prefs.accountType = type
    prefs.accountName = if (type == "company") "کۆمپانیای دیمۆ" else "کەناڵی دیمۆ"
    // A null playerUrl plus the demo token make loadPlayer choose a bundled page. usesWww is
    // tested before isDemo, so the demo page is used only when usesWww is false.
    prefs.playerUrl = null
    showPlayer()
  }

  /**
   * Clears the stored pairing and returns to the pairing screen with no notice.
   */
  private fun exitDemo() {
    prefs.clearPairing()
    closePlayer()
    showPair(null)
  }

  /**
   * Like exitDemo, but it also stops any adhan and shows the removal notice; it is internal so
   * code outside this class can call it.
   */
  internal fun unpair() {
    prefs.clearPairing()
    stopAdhan()
    closePlayer()
    showPair("ئەم تیڤییە لە داشبۆردەکە لابرا. بۆ بەکارهێنانەوە، کۆدێکی نوێ بنووسە.")
  }

  // ===== player (WebView) ==================================================

  internal fun showPlayer() {
    // Removes the pairing screen and any old WebView, then builds a fresh one.
    pairView?.let { root.removeView(it) }
    pairView = null
    closePlayer()
    web = WebView(this).apply {
      setBackgroundColor(Color.BLACK)
      // Hidden until onPageFinished fades it in.
      alpha = 0f
      settings.javaScriptEnabled = true
      settings.domStorageEnabled = true
      // Lets page media start without a user gesture.
      settings.mediaPlaybackRequiresUserGesture = false
      // Appends an app marker and the version name to the default user agent.
      settings.userAgentString = settings.userAgentString + " selnoVexTV/${BuildConfig.VERSION_NAME}"
      // Off at creation; loadPlayer turns it on only in the two bundled-asset branches.
      settings.allowFileAccess = false
      // Exposes Bridge to page script under this JavaScript name.
      addJavascriptInterface(Bridge(), "SelnoVexTV")
      webViewClient = object : WebViewClient() {
        // Returning true blocks the navigation; allowed URLs load normally.
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) =
          !isAllowed(request.url)

        // Only main-frame failures show the offline card; failed sub-resources are ignored.
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
          if (request.isForMainFrame) { pageFailed = true; showOffline() }
        }

        // This also fires after a failed load, so pageFailed keeps the offline card up. The
        // fade-in runs 700 ms later over 600 ms either way.
        override fun onPageFinished(view: WebView, url: String) {
          if (!pageFailed) hideOffline()
          main.postDelayed({ view.animate().alpha(1f).setDuration(600).start() }, 700L)
        }
      }
    }
    // Index 0 puts the WebView beneath every other root child, so the offline card, settings panel
    // and adhan overlay draw above it.
    root.addView(web, 0, FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    web!!.requestFocus()
    loadPlayer()
  }

  /**
   * file: URLs pass only under /android_asset/. Anything else needs https and a host equal to the
   * domain or ending in "." plus the domain, so plain http, a missing host, or a host with extra
   * text glued to the front without a dot all fail.
   */
  private fun isAllowed(uri: Uri): Boolean {
    if (uri.scheme == "file")
      return uri.path?.startsWith("/android_asset/") == true
    val host = uri.host ?: return false
    return (uri.scheme == "https") && (host == "tvservice.example" || host.endsWith(".tvservice.example"))
  }

  /**
   * Chooses the page source in priority order: bundled player, demo page, remote player. It clears
   * pageFailed so the new load starts clean.
   */
  private fun loadPlayer() {
    val wv = web ?: return
    pageFailed = false
    when {
      // Bundled www player.
      usesWww -> {
        // Loading from assets needs file access in this WebView.
        wv.settings.allowFileAccess = true
        // Debug builds pass a one-letter 'ds' extra on to the page;
        // it is charset-validated before it goes into the URL.
        val ds = intent?.getStringExtra("ds")?.takeIf {
          BuildConfig.DEBUG && it.matches(Regex("[kcqngbm]"))
        }
        // For example, ds "k" loads index.html?ds=k.
        val q = if (ds != null) "?ds=$ds" else ""
        wv.loadUrl("file:///android_asset/www/index.html$q")
      }
      // Demo: bundled demo page.
      isDemo() -> {
        wv.settings.allowFileAccess = true
        // The demo page receives the stored account type as a query parameter.
        wv.loadUrl("file:///android_asset/demo.html?type=${prefs.accountType}")
      }
      // Remote player with the device's credentials.
      else -> {
        // A default URL is used when pairing stored none.
        val url = prefs.playerUrl ?: "https://web.tvservice.example/tv/play"
        // These headers go with this top-level request only.
        wv.loadUrl(url, mapOf(
          "Authorization" to "Bearer ${prefs.token}",
          "X-Device-Id" to prefs.deviceId,
        ))
      }
    }
  }

  /**
   * Cancels any pending retry, drops the offline card, then removes and destroys the WebView. It
   * also works when no player exists.
   */
  private fun closePlayer() {
    main.removeCallbacks(retryLoad)
    hideOffline()
    web?.let { root.removeView(it); it.destroy() }
    web = null
  }

  /**
   * The card is built only once. Each error re-posts the retry, so a single retry is ever pending.
   */
  private fun showOffline() {
    if (offlineView == null) {
      offlineView = column().apply {
        background = rounded(0xCC07261D.toInt(), GOLD, 18)
        setPadding(dp(40), dp(28), dp(40), dp(28))
        addView(logo(56))
        addView(text("پەیوەندی بە ئینتەرنێت نییە", 26f, Color.WHITE, true)
          .apply { setPadding(0, dp(10), 0, dp(4)) })
        addView(text("بە شێوەی خۆکار دووبارە هەوڵ دەدرێتەوە…", 18f, MUTED))
      }
      root.addView(offlineView, centered())
    }
    main.removeCallbacks(retryLoad)
    // A fresh load every 15 s; if it fails again, onReceivedError calls this and the cycle
    // repeats.
    main.postDelayed(retryLoad, 15_000L)
  }

  private fun hideOffline() {
    offlineView?.let { root.removeView(it) }
    offlineView = null
  }

  /**
   * A stored Runnable, so the same instance can be removed from the Handler by removeCallbacks.
   */
  private val retryLoad = Runnable { loadPlayer() }

  // ===== settings ==========================================================

  internal fun applySettings(s: JSONObject?) {
    // A null object changes nothing, and only keys that are present overwrite stored values.
    if (s == null) return
    if (s.has("autoStart")) prefs.autoStart = s.getBoolean("autoStart")
    if (s.has("adhanEnabled")) prefs.adhanEnabled = s.getBoolean("adhanEnabled")
    if (s.has("cityIndex")) prefs.cityIndex = s.getInt("cityIndex")
    // Volume is clamped to 0..2; for example, 5 becomes 2.
    if (s.has("adhanVolume")) prefs.adhanVolume = s.getInt("adhanVolume").coerceIn(0, 2)
    val au = s.optString("adhanUrl")
    // Only https URLs are accepted; an empty value or another scheme keeps the stored URL.
    if (au.startsWith("https://")) prefs.adhanUrl = au
    // An open panel is rebuilt so it shows the new values.
    settingsView?.let { renderSettings(it) }
  }

  private fun toggleSettings() {
    // If the panel is open, this call closes it and returns.
    settingsView?.let { root.removeView(it); settingsView = null; return }
    val panel = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(0xF5103F31.toInt(), 0xF707261D.toInt())).apply {
        cornerRadius = dp(26).toFloat()
        setStroke(dp(1), 0x99E2C47A.toInt())
      }
      setPadding(dp(26), dp(18), dp(26), dp(16))
    }
    settingsView = panel
    // The rows are rendered before the panel is attached.
    renderSettings(panel)
    root.addView(panel, FrameLayout.LayoutParams(
      dp(640), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    panel.alpha = 0f
    panel.translationY = dp(14).toFloat()
    panel.animate().alpha(1f).translationY(0f).setDuration(260).start()
    // Child 0 is the header, so index 1 is the first row.
    panel.getChildAt(1)?.requestFocus()
  }

  /** Focusable settings row: a label and a value chip. */
  private fun settingRow(label: String, value: String, onClick: () -> Unit) =
    LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      // The whole row takes focus and clicks; the label takes the remaining width and the value
      // sits in a chip at the end.
      isFocusable = true; isClickable = true
      setPadding(dp(18), dp(9), dp(12), dp(9))
      background = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_focused),
          rounded(0x33E2C47A, GOLD_LIGHT, 16, 2))
        addState(intArrayOf(), rounded(0x14FFFFFF, 0x22FFFFFF, 16, 1))
      }
      addView(text(label, 16f, Color.WHITE, true).apply {
        gravity = Gravity.START
      }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
      addView(text(value, 14f, 0xFF231A05.toInt(), true).apply {
        background = rounded(GOLD_LIGHT, 0, 30, 0)
        setPadding(dp(14), dp(4), dp(14), dp(4))
      })
      setOnClickListener { onClick() }
    }

  private fun renderSettings(panel: LinearLayout) {
    // Remembers the index of the focused child, so focus returns to the same position after the
    // rebuild; otherwise renderSettings falls back to the first row.
    val keepFocus = (0 until panel.childCount).firstOrNull { panel.getChildAt(it).hasFocus() }
    panel.removeAllViews()

    // Header
    panel.addView(LinearLayout(this).apply {
      gravity = Gravity.CENTER_VERTICAL
      setPadding(0, 0, 0, dp(10))
      addView(ImageView(context).apply { setImageResource(R.drawable.ic_logo_white) },
        LinearLayout.LayoutParams(dp(34), dp(34)))
      addView(LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(12), 0, dp(12), 0)
        addView(text("ڕێکخستنەکانی تیڤی", 20f, Color.WHITE, true).apply { gravity = Gravity.START })
        addView(text("selnoVex TV · وەشانی ٢٠٢٤", 12f, MUTED).apply { gravity = Gravity.START })
      }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
      addView(text("Back بۆ داخستن", 12f, MUTED))
    })

    // Each row runs its action and then re-renders the whole panel, so every value shown is read
    // fresh from Prefs.
    fun row(label: String, value: String, onClick: () -> Unit) =
      panel.addView(settingRow(label, value) { onClick(); renderSettings(panel) },
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) })

    // Shows the current connection and opens system network settings.
    row("ئینتەرنێت", networkLabel()) { openWifiSettings() }
    row("کردنەوەی خۆکار لەگەڵ داگیرسانی تیڤی", if (prefs.autoStart) "بەڵێ" else "نەخێر") {
      prefs.autoStart = !prefs.autoStart
    }
    // This row appears only when auto-start is on, the API level is 29 or higher and overlay
    // permission is missing, so the positions of later rows shift.
    if (prefs.autoStart && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(this)) {
      row("ڕێگەپێدان بۆ کردنەوەی خۆکار", "پێویستە") { openOverlayPermission() }
    }
    row("بانگ لە کاتی خۆیدا", if (prefs.adhanEnabled) "چالاک" else "ناچالاک") {
      prefs.adhanEnabled = !prefs.adhanEnabled
    }
    // Cycles through CITIES and wraps at the end; with 5 cities, index 4 goes to 0.
    row("شاری کاتی بانگ", PrayerTimes.CITIES[prefs.cityIndex].name) {
      prefs.cityIndex = (prefs.cityIndex + 1) % PrayerTimes.CITIES.size
    }
    // Volume cycles 0 → 1 → 2 → 0; the displayed index is clamped to 0..2.
    row("دەنگی بانگ", listOf("نزم", "مامناوەند", "بەرز")[prefs.adhanVolume.coerceIn(0, 2)]) {
      prefs.adhanVolume = (prefs.adhanVolume + 1) % 3
    }
    // Closes the panel before leaving the demo.
    if (isDemo()) row("دیمۆ", "دەرچوون") {
      toggleSettings(); exitDemo()
    }

    // Today's prayer times (Baghdad), compact row
    val now = baghdadNow()
    // Calendar.MONTH is zero-based, hence the +1; the times are for today's date in the
    // Asia/Baghdad zone.
    val t = PrayerTimes.compute(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
      now.get(Calendar.DAY_OF_MONTH), PrayerTimes.CITIES[prefs.cityIndex])
    panel.addView(LinearLayout(this).apply {
      gravity = Gravity.CENTER
      setPadding(0, dp(12), 0, 0)
      // One chip per ADHANS entry, in that map's iteration order.
      for ((key, name) in PrayerTimes.ADHANS) {
        addView(text("$name  ${PrayerTimes.format(t.getValue(key))}", 13f).apply {
          background = rounded(0x1AFFFFFF, 0x33E2C47A, 20, 1)
          setPadding(dp(10), dp(4), dp(10), dp(4))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = dp(4); marginEnd = dp(4) })
      }
    })
    // The hint appears only for real paired sessions, not demo ones.
    if (prefs.isPaired() && !isDemo())
      panel.addView(text("بۆ گۆڕینی کۆد: داشبۆرد ← تیڤییەکان ← لابردنی تیڤی",
        12f, MUTED).apply { setPadding(0, dp(8), 0, 0) })

    (keepFocus ?: 1).coerceIn(1, panel.childCount - 1).let { panel.getChildAt(it)?.requestFocus() }
  }

  private fun networkLabel(): String {
    val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
    // No active network, or one that is not connected, gives the same not-connected label.
    val n = cm.activeNetworkInfo ?: return "پەیوەست نییە · وای فای هەڵبژێرە"
    return if (!n.isConnected) "پەیوەست نییە · وای فای هەڵبژێرە"
    else when (n.type) {
      ConnectivityManager.TYPE_WIFI -> {
        @Suppress("DEPRECATION")
        val ssid = runCatching {
          (applicationContext.getSystemService(WIFI_SERVICE) as WifiManager)
            .connectionInfo.ssid.trim('"')
        }.getOrNull()
        // Surrounding quotes are removed from the SSID; Android reports "<unknown ssid>" when the
        // name is unavailable, and that falls back to the generic Wi-Fi label.
        if (ssid != null && ssid.isNotBlank() && ssid != "<unknown ssid>") "وای فای · $ssid" else "وای فای · پەیوەستە"
      }
      ConnectivityManager.TYPE_ETHERNET -> "کەیبڵ · پەیوەستە"
      else -> "پەیوەستە"
    }
  }

  private fun openWifiSettings() {
    // Tries the most specific settings screen first and stops at the first that launches; if all
    // three fail, a toast is shown.
    for (action in listOf(Settings.ACTION_WIFI_SETTINGS,
        Settings.ACTION_WIRELESS_SETTINGS, Settings.ACTION_SETTINGS)) {
      try { startActivity(Intent(action)); return } catch (_: ActivityNotFoundException) {}
    }
    Toast.makeText(this, "ڕێکخستنەکانی تۆڕ لەم تیڤییەدا نەدۆزرایەوە", Toast.LENGTH_LONG).show()
  }

  private fun openOverlayPermission() {
    try {
      // The package URI opens this app's own overlay-permission page.
      startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        Uri.parse("package:$packageName")))
    } catch (_: ActivityNotFoundException) {
      Toast.makeText(this,
        "لە ڕێکخستنەکانی تیڤی: ئەپەکان ← selnoVex TV ← نیشاندان لەسەر ئەپەکانی تر ← ڕێگە بدە",
        Toast.LENGTH_LONG).show()
    }
  }

  // ===== keys ==============================================================

  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    // Only key-down events are handled here; key-up events go to the default dispatch.
    if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)
    when (event.keyCode) {
      // Holding OK opens the native settings panel outside the www player.
      KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
        // Exactly repeat 15 fires once per long hold of OK, and only while the native player is up
        // with no panel open.
        if (event.repeatCount == 15 && settingsView == null && pairView == null && !usesWww) {
          toggleSettings()
          return true
        }
      }
      KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_SETTINGS, KeyEvent.KEYCODE_INFO -> {
        // The www player opens its own settings; otherwise the native panel.
        if (usesWww && web != null && settingsView == null) {
          web?.evaluateJavascript("window.QTV&&QTV.openSet&&QTV.openSet()", null)
          return true
        }
        // Otherwise the native panel toggles, so this key also closes it.
        toggleSettings(); return true
      }
      KeyEvent.KEYCODE_BACK -> {
        // Repeats of a held Back are consumed; the long-press flag opens the panel only if it is
        // closed.
        if (event.repeatCount > 0) {                      // hold Back -> menu
          if (event.isLongPress && settingsView == null) toggleSettings()
          return true
        }
        when {
          // Priority order: close the adhan overlay, then the settings panel, then double-press
          // exit from the player, then finish from any other screen.
          adhanView != null -> stopAdhan()
          settingsView != null -> toggleSettings()
          web != null -> {
            val now = System.currentTimeMillis()
            // A second press within 2000 ms exits; presses at t and t+1500 exit, while t+2500 just
            // shows the toast again.
            if (now - lastBack < 2000) finish()
            else { lastBack = now
              Toast.makeText(this, "بۆ دەرچوون، دووبارە Back دابگرە", Toast.LENGTH_SHORT).show() }
          }
          else -> finish()
        }
        return true
      }
    }
    return super.dispatchKeyEvent(event)
  }

  // ===== adhan moment (automatic, checked every 20 s) ======================

  private val adhanCheck = object : Runnable {
    override fun run() {
      // Skipped when adhan is off, the device is unpaired, the bundled player is in use, or an
      // overlay is already showing.
      if (prefs.adhanEnabled && prefs.isPaired() && !usesWww && adhanView == null) {
        val now = baghdadNow()
        val y = now.get(Calendar.YEAR); val m = now.get(Calendar.MONTH) + 1
        val d = now.get(Calendar.DAY_OF_MONTH)
        // Minute of day; for example, 13:07 gives 787.
        val minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        val city = PrayerTimes.CITIES[prefs.cityIndex]
        val times = PrayerTimes.compute(y, m, d, city)
        for ((key, name) in PrayerTimes.ADHANS) {
          val t = times.getValue(key)
          val id = "$y-$m-$d-$key"
          // A check must land inside the prayer's minute, and the 20 s interval gives up to three
          // chances; break starts at most one adhan per check.
          if (PrayerTimes.minuteOfDay(t) == minute && lastAdhanKey != id) {
            lastAdhanKey = id
            startAdhan(name, city.name, PrayerTimes.format(t))
            break
          }
        }
      }
      // Reschedules itself every time, including when the check was skipped.
      main.postDelayed(this, ADHAN_CHECK_MS)
    }
  }

  /**
   * Uses the fixed Asia/Baghdad zone regardless of the device's time zone setting.
   */
  private fun baghdadNow(): Calendar =
    Calendar.getInstance(TimeZone.getTimeZone("Asia/Baghdad"))

  private fun startAdhan(prayer: String, city: String, time: String) {
    // Pause the page's playing media and tell the page the adhan started.
    web?.evaluateJavascript(
      "window.__etPaused=[...document.querySelectorAll('audio,video')]" +
      ".filter(m=>!m.paused);window.__etPaused.forEach(m=>m.pause());" +
      "window.dispatchEvent(new Event('selnovex-adhan-start'));", null)
    // A full-screen overlay added last, so it covers every other root child.
    adhanView = column().apply {
      setBackgroundResource(R.drawable.bg)
      addView(logo(72))
      addView(text("اللهُ أَكْبَرُ", 72f, GOLD_LIGHT, true)
        .apply { setPadding(0, dp(16), 0, dp(8)) })
      addView(text("کاتی بانگی $prayer", 40f, Color.WHITE, true))
      addView(text("$city · $time", 24f, MUTED).apply { setPadding(0, dp(10), 0, 0) })
      addView(text("Back بۆ داخستن", 14f, 0x88FFFFFF.toInt())
        .apply { setPadding(0, dp(30), 0, 0) })
      alpha = 0f
    }
    root.addView(adhanView, FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    adhanView!!.animate().alpha(1f).setDuration(800).start()
    // Maps the volume setting 0/1/2 to gains of 0.35, 0.65 and 1.0.
    val vol = floatArrayOf(0.35f, 0.65f, 1.0f)[prefs.adhanVolume.coerceIn(0, 2)]
    adhanPlayer = runCatching {
      MediaPlayer().apply {
        setAudioAttributes(AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
        // Streams from the URL stored by applySettings.
        setDataSource(prefs.adhanUrl)
        setVolume(vol, vol)
        // Prepares asynchronously and starts playing once prepared.
        setOnPreparedListener { it.start() }
        setOnCompletionListener { main.postDelayed({ stopAdhan() }, 5000) }
        // An error closes the overlay after 60 s; returning true marks the error as handled, so
        // the completion callback is not invoked.
        setOnErrorListener { _, _, _ -> main.postDelayed({ stopAdhan() }, 60_000); true }
        prepareAsync()
      }
    }.getOrNull()
    // If building the player threw, the overlay still closes after 60 s.
    if (adhanPlayer == null) main.postDelayed({ stopAdhan() }, 60_000)
    // Whatever happens, the overlay closes 5 minutes after it started.
    main.postDelayed({ stopAdhan() }, 5 * 60_000L) // hard cap
  }

  private fun stopAdhan() {
    // stop() is wrapped because it can throw in some player states; release() runs either way.
    adhanPlayer?.let { runCatching { it.stop() }; it.release() }
    adhanPlayer = null
    // Several timers call this method; after the first call adhanView is null and later calls
    // return here.
    val v = adhanView ?: return
    adhanView = null
    // Fades out, then removes the view.
    v.animate().alpha(0f).setDuration(500).withEndAction { root.removeView(v) }.start()
    // Ask the web page to resume whatever the overlay paused.
    web?.evaluateJavascript(
      "(window.__etPaused||[]).forEach(m=>m.play().catch(()=>{}));" +
      "window.dispatchEvent(new Event('selnovex-adhan-end'));", null)
  }

  // ===== JS bridge for the web player ======================================

  inner class Bridge {
    /**
     * Page script calls these getters, which return stored Prefs values and the app version name.
     */
    @JavascriptInterface fun getAccountType() = prefs.accountType
    @JavascriptInterface fun getDeviceId() = prefs.deviceId
    @JavascriptInterface fun getAppVersion() = BuildConfig.VERSION_NAME
  }

  // ===== progress ring (splash motif) ======================================

  private inner class RingView : View(this@MainActivity) {
    /**
     * The setter invalidates, so every animator update redraws the arc.
     */
    var progress = 0f
      set(v) { field = v; invalidate() }

    /**
     * 2 dp gold stroke with round caps for the progress arc.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      style = Paint.Style.STROKE
      strokeWidth = dp(2).toFloat()
      strokeCap = Paint.Cap.ROUND
      color = GOLD_LIGHT
    }
    /**
     * A copy of paint, thinner and fainter, for the full background circle.
     */
    private val faint = Paint(paint).apply {
      color = 0x33E2C47A
      strokeWidth = dp(1).toFloat()
    }

    override fun onDraw(c: Canvas) {
      // A 4 dp inset keeps the stroked edge inside the view bounds.
      val inset = dp(4).toFloat()
      val oval = RectF(inset, inset, width - inset, height - inset)
      c.drawOval(oval, faint)
      // Starts at −90° (top) and sweeps clockwise 360 × progress degrees; progress 0.25 draws a
      // quarter circle.
      c.drawArc(oval, -90f, 360f * progress, false, paint)
    }
  }

  companion object {
    // Palette
    const val EMERALD = 0xFF0B3D2E.toInt()
    const val EMERALD_DARK = 0xFF07261D.toInt()
    const val GOLD = 0xFFC9A24B.toInt()
    const val GOLD_LIGHT = 0xFFE2C47A.toInt()
    const val CREAM = 0xFFF3EBD9.toInt()
    const val MUTED = 0xFFB9C6BF.toInt()
    /** HTTP codes treated as this device having been removed. */
    internal val REMOVED_CODES = setOf(401, 403, 404, 410)
    /**
     * The heartbeat first runs 60 s after route().
     */
    internal const val HEARTBEAT_MS = 60_000L
    /**
     * Interval for adhanCheck; it sets how many times each prayer minute gets checked.
     */
    private const val ADHAN_CHECK_MS = 20_000L
    /** Token prefix for demo sessions. */
    const val DEMO_PREFIX = "demo:"
  }
}
