package ralrarex.vpn

import android.util.Log

import com.wireguard.android.backend.Tunnel

// The app's WireGuard tunnel as the backend knows it; the module asks the backend for its state.
class VpnTunnel(private val name: String) : Tunnel {
  override fun getName(): String = name

  override fun onStateChange(newState: Tunnel.State) {
    Log.d("RalrarexVpn", "tunnel $name is $newState")
  }
}
