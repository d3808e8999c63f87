package ralrarex.vpn

import android.content.Context

import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair

// This device's WireGuard key pair, made on first use and kept in the app's private preferences.
class WgKeyStore(context: Context) {
  private val prefs = context.getSharedPreferences("ralrarex.wg", Context.MODE_PRIVATE)

  private val keyPair: KeyPair by lazy {
    prefs.getString("privateKey", null)?.let { KeyPair(Key.fromBase64(it)) }
        ?: KeyPair().also { prefs.edit().putString("privateKey", it.privateKey.toBase64()).commit() }
  }

  fun publicKey(): String = keyPair.publicKey.toBase64()

  fun privateKey(): String = keyPair.privateKey.toBase64()
}
