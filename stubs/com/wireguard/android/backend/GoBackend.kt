// Stand-in for WireGuard's GoBackend, which drives the Android kernel tunnel through a native
// library built only for devices. Like it, it runs one tunnel at a time; the tunnel's peers count as
// having shaken hands when the tunnel came up if they have an endpoint. It moves no traffic.
package com.wireguard.android.backend

import android.content.Context
import com.wireguard.config.Config

class GoBackend(@Suppress("UNUSED_PARAMETER") context: Context) : Backend {
  private var current: Tunnel? = null
  private var config: Config? = null
  private var upSince = 0L

  override fun getRunningTunnelNames(): Set<String> = setOfNotNull(current?.name)

  override fun getState(tunnel: Tunnel) =
    if (tunnel == current) Tunnel.State.UP else Tunnel.State.DOWN

  override fun getStatistics(tunnel: Tunnel) =
    Statistics().apply {
      if (tunnel == current) {
        config?.peers?.forEach {
          add(it.publicKey, 0, 0, if (it.endpoint.isPresent) upSince else 0)
        }
      }
    }

  override fun getVersion() = "stand-in"

  override fun isAlwaysOn() = false

  override fun isLockdownEnabled() = false

  override fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
    val wanted =
      if (state != Tunnel.State.TOGGLE) state
      else if (getState(tunnel) == Tunnel.State.UP) Tunnel.State.DOWN
      else Tunnel.State.UP
    if (wanted == Tunnel.State.UP) {
      requireNotNull(config) { "Trying to bring up a tunnel with no config" }
      current?.takeIf { it != tunnel }?.let { setState(it, Tunnel.State.DOWN, null) }
      current = tunnel
      this.config = config
      upSince = System.currentTimeMillis()
    } else if (tunnel == current) {
      current = null
      this.config = null
    }
    tunnel.onStateChange(wanted)
    return wanted
  }
}
