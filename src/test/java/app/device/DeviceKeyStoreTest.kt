/*
 * Exercises DeviceKeyStore against an AndroidKeyStore JCA provider registered for the tests. The
 * key lives in that store under the alias ralrarex.device.key.v1. A copy of its public key sits in
 * the ralrarex.device.key preferences under pub. The tests cover creation, refreshing the copy,
 * signing, deletion, and what happens once the store loses the key.
 */
package app.device

import android.util.Base64
import androidkeystore.AndroidKeyStoreProvider
import java.security.KeyFactory
import java.security.KeyStore
import java.security.Security
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceKeyStoreTest {
  private val app = RuntimeEnvironment.getApplication()
  private val keys = DeviceKeyStore.instance
  private val prefs = app.getSharedPreferences("ralrarex.device.key", 0)

  @Before
  fun installKeyStore() {
    // The platform's part: its AndroidKeyStore provider, here the stand-in.
    if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
    // Providers are JVM-wide and registered only once, so each test first deletes any key a
    // previous test left behind.
    keys.deleteDeviceKey(app)
  }

  /**
   * Removes only the store entry and keeps the preferences copy, as when the key store loses the
   * key.
   */
  private fun loseKey() =
    KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("ralrarex.device.key.v1")

  private fun assertLostKeyError(call: () -> Unit) =
    assertTrue(assertThrows(IllegalStateException::class.java, call).message!!.startsWith("KeyStore indisponível"))

  @Test
  fun createDeviceKeyFallsBackFromStrongBoxAndReportsTheChain() {
    val key = keys.createDeviceKey(app, byteArrayOf(1, 2, 3))
    // A challenge yields a chain of two certificates; without one, as below, the chain holds one.
    assertEquals(2, key.attestation.size)
    assertFalse(key.isHardware)
    assertFalse(key.isStrongBox)
    assertEquals(key.publicKey, prefs.getString("pub", null))
    KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(key.publicKey, 0)))

    assertEquals(1, keys.createDeviceKey(app, null).attestation.size)
    loseKey()
    // With the entry gone but the copy still present, creating a key fails with the key store
    // error.
    assertLostKeyError { keys.createDeviceKey(app, null) }
  }

  @Test
  fun getPublicKeyGivesTheKeyAndRefreshesAStaleCopy() {
    assertNull(keys.getPublicKey(app))
    val created = keys.createDeviceKey(app, null).publicKey
    prefs.edit().putString("pub", "stale").commit()
    // A copy that differs from the store's key is overwritten with the store's key.
    assertEquals(created, keys.getPublicKey(app))
    assertEquals(created, prefs.getString("pub", null))
    loseKey()
    assertLostKeyError { keys.getPublicKey(app) }
  }

  @Test
  fun signMessageSignsUtf8WithTheDeviceKey() {
    // Signing before any key exists fails, and the deletion in @Before makes sure none exists
    // here.
    assertEquals("Chave do aparelho ausente", assertThrows(IllegalStateException::class.java) { keys.signMessage("x") }.message)
    val publicKey = KeyFactory.getInstance("EC")
      .generatePublic(X509EncodedKeySpec(Base64.decode(keys.createDeviceKey(app, null).publicKey, 0)))
    val signature = keys.signMessage("olá, aparelho")
    val verifier = Signature.getInstance("SHA256withECDSA").apply { initVerify(publicKey) }
    // The message is signed as UTF-8; the accented letter makes any other encoding fail
    // verification.
    verifier.update("olá, aparelho".toByteArray(Charsets.UTF_8))
    assertTrue(verifier.verify(Base64.decode(signature, 0)))
  }

  @Test
  fun deleteDeviceKeyRemovesKeyAndCopy() {
    keys.createDeviceKey(app, null)
    keys.deleteDeviceKey(app)
    assertNull(prefs.getString("pub", null))
    assertNull(keys.getPublicKey(app))
  }
}
