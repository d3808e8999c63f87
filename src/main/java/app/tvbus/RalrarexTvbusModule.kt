/*
 * Bridges a native stream engine into a JavaScript module. configure sets credentials and the
 * listener on the engine singleton, starts the service once and arms a 3-second fallback.
 * startAsync keeps one promise at a time and queues the url until the engine reports init or the
 * fallback fires. Every engine callback goes through handleEvent, which parses its JSON payload,
 * forwards the public events, and either resolves the pending promise with the http address from
 * onPrepared or rejects it on a stop. stopAsync and onStop clear the queued url, and both reject
 * any waiting promise.
 */
package app.tvbus

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.tvbus.engine.TVCore
import com.tvbus.engine.TVListener
import com.tvbus.engine.TVService

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import org.json.JSONObject

/**
 * Implementação nativa sobre o engine TVBUS.
 *
 * Fluxo: configure(authUrl, user, pass, key) → inicia TVService → aguarda onInited
 *        (ou segue após 3s). Depois startAsync(url, accessCode?) → tvcore.start.
 *
 * Expõe:
 *  - configure(authUrl, user, pass, key)
 *  - startAsync(url, accessCode?) → resolve com a URL http do onPrepared
 *  - stopAsync()
 *  - eventos: onInfo, onStart, onStop, onQuit
 */
class RalrarexTvbusModule : Module() {
  /**
   * Engine singleton. It stays null until configure runs, so start and stop calls made before that
   * do nothing.
   */
  private var tvCore: TVCore? = null
  /**
   * Set to true either by onInited with code 0 or by the timeout fallback, and never set back to
   * false.
   */
  private var inited = false
  /**
   * Keeps repeated configure calls from starting the service again and arming another timeout.
   */
  private var serviceStarted = false
  /**
   * Url waiting for init. It is cleared when handed to startTvCore, by stopAsync, and when an
   * onStop rejects the promise.
   */
  private var pendingUrl: String? = null
  private var pendingAccessCode: String? = null
  /**
   * At most one start promise is outstanding, because a new startAsync rejects the previous one
   * with "busy".
   */
  private var pendingPromise: Promise? = null
  /**
   * Reset before each start and set by onStart, so onStop can tell a stop left over from the
   * previous channel from one that ends this start.
   */
  private var started = false
  private val handler = Handler(Looper.getMainLooper())

  private val tvListener =
    object : TVListener {
      override fun onStart(peers: String?) {
        handleEvent("onStart", peers)
      }

      override fun onStop(errno: String?) {
        handleEvent("onStop", errno)
      }

      override fun onQuit(tvcore: String?) {
        handleEvent("onQuit", tvcore)
      }

      override fun onInfo(buffer: String?) {
        handleEvent("onInfo", buffer)
      }

      override fun onInited(tvcore: String?) {
        handleEvent("onInited", tvcore)
      }

      override fun onPrepared(http: String?) {
        handleEvent("onPrepared", http)
      }
    }

  override fun definition() =
    ModuleDefinition {
      Name("RalrarexTvbus")
      Constant("platform") { "android" }
      Events("onInfo", "onStart", "onStop", "onQuit")

      AsyncFunction("configure") { auth: String?, user: String?, pass: String?, accessKey: String? ->
        configureTvCore(auth, user, pass, accessKey)
      }

      AsyncFunction("startAsync") { cmd: String, accessCode: String?, promise: Promise ->
        if (cmd.isEmpty()) {
          promise.reject("invalid_args", "url is required", null)
        } else {
          startPlayback(cmd, accessCode, promise)
        }
      }

      AsyncFunction("stopAsync") {
        stopTvCore()
      }

      OnDestroy {
        try {
          tvCore?.stop()
        } catch (_: Throwable) {}
      }
    }

  /**
   * Throws ReactContextLost when the React context is gone, which fails configure before any
   * engine setup.
   */
  private fun requireAppContext(): Context =
    appContext.reactContext?.applicationContext
      ?: throw Exceptions.ReactContextLost()

  private fun configureTvCore(
    auth: String?,
    user: String?,
    pass: String?,
    accessKey: String?,
  ) {
    val ctx = requireAppContext()
    val tv = TVCore.getInstance()
    tvCore = tv
    if (tv == null) {
      Log.e("RalrarexTvbus", "configure: TVCore.getInstance() NULL")
      return
    }
    Log.d("RalrarexTvbus", "configure: getInstance ok version=${tv.getVersion()}")

    if (!auth.isNullOrEmpty()) tv.setAuthUrl(auth)
    if (!user.isNullOrEmpty()) tv.setUsername(user)
    if (!pass.isNullOrEmpty()) tv.setPassword(pass)
    tv.setTVListener(tvListener)

    // TVService: iniciar somente se ainda não rodando.
    if (!serviceStarted) {
      ctx.startService(Intent(ctx, TVService::class.java))
      serviceStarted = true
      Log.d("RalrarexTvbus", "configure: TVService start requested")
      // Runs onInitTimeout on the main looper. If onInited already set inited, the callback does
      // nothing.
      handler.postDelayed({ onInitTimeout() }, 3000)
    }
  }

  private fun onInitTimeout() {
    if (!inited) {
      Log.d("RalrarexTvbus", "configure: onInited não veio em 3s — seguindo (fallback)")
      inited = true
      startPendingPlayback()
    }
  }

  private fun startPendingPlayback() {
    // Takes and clears the queued request, so it starts at most once whether onInited or the
    // timeout triggers it.
    val url = pendingUrl ?: return
    val accessCode = pendingAccessCode
    pendingUrl = null
    pendingAccessCode = null
    startTvCore(url, accessCode)
  }

  private fun startTvCore(url: String, accessCode: String?) {
    try {
      started = false
      // tvcore.start assíncrono — porta só via onPrepared (ou onStop=erro)
      Log.d("RalrarexTvbus", "tvcore.start accessCode=${accessCode != null}")
      // An empty access code counts as absent and selects the one-argument start.
      if (accessCode.isNullOrEmpty()) {
        tvCore?.start(url)
      } else {
        tvCore?.start(url, accessCode)
      }
    } catch (t: Throwable) {
      Log.e("RalrarexTvbus", "tvcore.start threw", t)
      val p = pendingPromise
      pendingPromise = null
      p?.reject("tvbus_throw", t.message ?: "TVCore.start threw", t)
    }
  }

  private fun handleEvent(name: String, raw: String?) {
    // A missing or malformed payload becomes an empty object, so every opt read returns its
    // default, for example peers becomes 0.
    val json = try { if (raw.isNullOrEmpty()) JSONObject() else JSONObject(raw) } catch (_: Throwable) { JSONObject() }
    when (name) {
      "onStart" -> {
        started = true
        sendEvent("onStart", mapOf("peers" to json.optInt("peers", 0)))
      }
      "onInfo" -> sendEvent("onInfo", mapOf(
        "buffer" to json.optInt("buffer", 0),
        "downloadRate" to json.optInt("download_rate", 0),
        "uploadRate" to json.optInt("upload_rate", 0),
        "peers" to json.optInt("peers", 0),
        "hlsLastConn" to json.optInt("hls_last_conn", 0)))
      "onQuit" -> sendEvent("onQuit", emptyMap<String, Any?>())
      "onStop" -> {
        val errno = json.optInt("errno", 0)
        Log.d("RalrarexTvbus", "onStop errno=$errno")
        // Um stop ANTES do start deste canal é residual do canal anterior — não é erro.
        if (errno >= 0 && !started) {
          Log.d("RalrarexTvbus", "onStop antes do onStart deste start: parada do canal anterior, ignorada")
        } else {
          val p = pendingPromise
          pendingPromise = null
          pendingUrl = null
          pendingAccessCode = null
          p?.reject(if (errno < 0) "tvbus_error" else "tvbus_stopped", "stopped before prepared: errno=$errno", null)
        }
        sendEvent("onStop", mapOf("errno" to errno))
      }
      "onInited" -> {
        // 0 = ok
        val tvcore = json.optInt("tvcore", 0)
        // A nonzero tvcore leaves inited as it is, so after the timeout fallback later starts are
        // not queued again.
        inited = inited || tvcore == 0
        Log.d("RalrarexTvbus", "onInited tvcore=$tvcore -> inited=$inited")
        if (inited) startPendingPlayback()
      }
      "onPrepared" -> {
        val http = json.optString("http", "")
        Log.d("RalrarexTvbus", "onPrepared http=${http.isNotEmpty()}")
        // An empty http leaves the promise pending until a later onPrepared, onStop or stopAsync
        // settles it.
        if (http.isNotEmpty()) {
          val p = pendingPromise
          pendingPromise = null
          p?.resolve(http)
        }
      }
    }
  }

  private fun startPlayback(cmd: String, accessCode: String?, promise: Promise) {
    // Um start por vez: o anterior é rejeitado
    pendingPromise?.reject("busy", "another start is in progress", null)
    pendingPromise = promise

    // Before init, a new url also replaces any queued one, so only the latest request runs once
    // init arrives.
    if (!inited) {
      pendingUrl = cmd
      pendingAccessCode = accessCode
      return
    }
    startTvCore(cmd, accessCode)
  }

  private fun stopTvCore() {
    try {
      tvCore?.stop()
    } catch (t: Throwable) {
      Log.w("RalrarexTvbus", "stop threw", t)
    }
    pendingUrl = null
    pendingAccessCode = null
    pendingPromise?.reject("stopped", "playback stopped before prepared", null)
    pendingPromise = null
  }
}
