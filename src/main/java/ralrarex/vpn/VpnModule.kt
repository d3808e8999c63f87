/*
 * Exposes a WireGuard tunnel to JavaScript as an Expo module: it asks for Android VPN consent,
 * brings a tunnel up or down through a GoBackend created on first use, and reports the tunnel's
 * state and handshake age. prepareAsync parks one promise in pendingPromise, and deliverPermission
 * resolves it from the activity result, from activity destruction or from a failed launch. upAsync
 * rewrites the config so it covers only this app, checks the parsed result, raises the tunnel and
 * stores it in tunnel, which downAsync, statusAsync and handshakeAgeAsync read. After each up or
 * down, the app's HTTP connection pools are emptied.
 */
package ralrarex.vpn

import expo.modules.kotlin.Promise

import okhttp3.OkHttpClient

import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import com.facebook.react.modules.network.OkHttpClientProvider

import android.app.Activity
import android.content.Context
import android.net.VpnService

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.network.NetworkingModule
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config

import java.io.BufferedReader
import java.io.StringReader

class VpnModule : Module() {

  private var backend: Backend? = null
  /**
   * Holds the tunnel last raised by upAsync, and is null after downAsync or before any up.
   */
  private var tunnel: VpnTunnel? = null
  /**
   * pendingPromise and promiseTime are read and written only while holding lock, so one consent
   * request at a time owns the promise.
   */
  private var pendingPromise: Promise? = null
  private var promiseTime: Long = 0
  private val lock = Any()
  private val helper: Lazy<WgKeyStore> = lazy { WgKeyStore(getAppContext()) }

  private fun getAppContext(): Context =
      appContext.reactContext?.applicationContext
          ?: throw Exceptions.ReactContextLost()

  /**
   * Creates the backend on first call and reuses it afterwards, so setState, getState and
   * getStatistics all talk to the same instance.
   */
  private fun getBackend(): Backend =
      backend ?: GoBackend(getAppContext()).also { backend = it }

  private fun getHelper(): WgKeyStore = helper.value

  /**
   * Closes idle pooled connections, first in the shared provider client and then in the networking
   * module's own client, which is reached through its declared field named client. Any failure
   * quietly ends that step.
   */
  private fun tearDownClient() {
    try {
      OkHttpClientProvider.getOkHttpClient().connectionPool.evictAll()
    } catch (_: Throwable) {}

    try {
      val reactContext = appContext.reactContext as? ReactContext ?: return
      val networkingModule =
          reactContext.getNativeModule(NetworkingModule::class.java) ?: return
      val clientField = NetworkingModule::class.java.getDeclaredField("client")
      clientField.isAccessible = true
      val client = clientField.get(networkingModule) as? OkHttpClient ?: return
      client.connectionPool.evictAll()
    } catch (_: Throwable) {}
  }

  // Rewrites the [Interface] section so the tunnel only covers this app and,
  // when a private key is given, uses it instead of the configured one.
  private fun filterConfig(
      conf: String,
      pkg: String,
      privateKey: String?
  ): String {
    val sb = StringBuilder()
    fun appendTunnelInfo() {
      sb.append("IncludedApplications = ").append(pkg).append('\n')
      privateKey?.let { sb.append("PrivateKey = ").append(it).append('\n') }
    }
    var inInterface = false
    for (raw in conf.lines()) {
      val line = raw.substringBefore('#').trim()
      if (line.isEmpty()) continue
      if (line.contains("[")) {
        if (inInterface) appendTunnelInfo()
        inInterface = line.equals("[Interface]", ignoreCase = true)
        sb.append(line).append('\n')
        continue
      }
      val key = line.substringBefore('=').trim().lowercase()
      if ((inInterface && (key == "includedapplications" || key == "excludedapplications")) ||
          (inInterface && privateKey != null && key == "privatekey")) continue
      sb.append(line).append('\n')
    }
    // Covers an [Interface] section that is the last one in the text. With no [Interface] section,
    // nothing is appended and upAsync rejects the config.
    if (inInterface) appendTunnelInfo()
    return sb.toString()
  }

  private fun canPrompt(act: Activity): Boolean {
    // An activity that is not a LifecycleOwner is assumed able to show the prompt.
    val owner = act as? LifecycleOwner ?: return true
    return owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
  }

  override fun definition() =
      ModuleDefinition {
        Name("RalrarexVpn")

        Property("platform") { "android" }
        Property("available") { true }

        // Responds only to the request code passed to startActivityForResult in prepareAsync, and
        // only RESULT_OK counts as consent.
        OnActivityResult { _, payload ->
          if (payload.requestCode == 45067) {
            deliverPermission(payload.resultCode == Activity.RESULT_OK)
          }
        }

        // Resolves any waiting consent promise with false, so the caller is not left waiting once
        // the activity is gone.
        OnActivityDestroys { deliverPermission(false) }

        AsyncFunction("prepareAsync") { promise: Promise ->
          val intent = VpnService.prepare(getAppContext())
          // A null intent from prepare means consent is already held.
          if (intent == null) {
            promise.resolve(true)
            return@AsyncFunction
          }
          val activity = this@VpnModule.appContext.currentActivity
          if (activity == null || !canPrompt(activity)) {
            promise.resolve(false)
            return@AsyncFunction
          }
          synchronized(lock) {
            val existing = pendingPromise
            // A second request arriving within 125 seconds of the pending one resolves false right
            // away. An older pending promise is resolved false and replaced by the new one.
            if (existing != null &&
                System.currentTimeMillis() - promiseTime < 125_000L) {
              promise.resolve(false)
              return@AsyncFunction
            }
            existing?.resolve(false)
            pendingPromise = promise
            promiseTime = System.currentTimeMillis()
          }
          try {
            activity.startActivityForResult(intent, 45067)
          } catch (_: Exception) {
            // If launching fails, the promise just stored is resolved false through the same path
            // as a real result.
            deliverPermission(false)
          }
        }

        AsyncFunction("consentedAsync") {
          VpnService.prepare(getAppContext()) == null
        }

        AsyncFunction("wgPublicKeyAsync") { getHelper().publicKey() }

        AsyncFunction("upAsync") { conf: String, tname: String, rebuild: Boolean ->
          val filtered =
              filterConfig(
                  conf,
                  getAppContext().packageName,
                  if (rebuild) getHelper().privateKey() else null)
          val config = Config.parse(BufferedReader(StringReader(filtered)))
          val iface = config.`interface`
          val own = setOf(getAppContext().packageName)
          // Checks the parsed config and not just the rewritten text, so the tunnel is raised only
          // when the app's own package is the single included application.
          if (iface.includedApplications != own || iface.excludedApplications.isNotEmpty()) {
            throw IllegalArgumentException(
                "Configuração de VPN recusada: o túnel precisa valer só para o RALRAREX.")
          }
          val t = VpnTunnel(tname.ifBlank { "ralrarex" })
          getBackend().setState(
              t, Tunnel.State.UP, config)
          // tunnel is set only after setState returns, so a failed start keeps the previous value.
          tunnel = t
          // Closes pooled connections so later requests open new sockets after the route change.
          tearDownClient()
          Unit
        }

        AsyncFunction("downAsync") {
          tunnel?.let {
            getBackend().setState(
                it, Tunnel.State.DOWN, null)
          }
          tunnel = null
          tearDownClient()
          Unit
        }

        AsyncFunction("statusAsync") {
          tunnel?.let {
            if (getBackend().getState(it) == Tunnel.State.UP) {
              "up"
            } else "down"
          } ?: "down"
        }

        AsyncFunction("handshakeAgeAsync") {
          tunnel?.let { tun ->
            val stats = getBackend().getStatistics(tun)
            val peerKeys = stats.peers()
            if (peerKeys.isEmpty()) -1L
            else {
              val peer = stats.peer(peerKeys[0])
              var max = peer?.latestHandshakeEpochMillis() ?: 0L
              // Takes the largest latestHandshakeEpochMillis() across all peers; zero counts as none.
              for (i in 1 until peerKeys.size) {
                val hs = stats.peer(peerKeys[i])?.latestHandshakeEpochMillis() ?: 0L
                if (max < hs) max = hs
              }
              // Gives whole seconds since the newest handshake, so 10500 ms ago gives 10. maxOf
              // clamps a future timestamp to 0, and -1 means no tunnel, no peers or no handshake
              // yet.
              if (max > 0L)
                  maxOf(0L,
                      (System.currentTimeMillis() - max) / 1000L)
              else -1L
            }
          } ?: -1L
        }
      }

  /**
   * Takes and clears the promise under the lock, then resolves it outside, so each promise is
   * resolved at most once however many events arrive.
   */
  private fun deliverPermission(allow: Boolean) {
    val promise: Promise?
    synchronized(lock) {
      promise = pendingPromise
      pendingPromise = null
    }
    promise?.resolve(allow)
  }
}
