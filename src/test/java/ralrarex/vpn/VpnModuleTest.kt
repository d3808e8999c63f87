/*
 * Drives VpnModule through its definition with RecordingPromises, reading the module's backend and
 * that backend's config by reflection. ShadowVpnService.setPrepareResult decides whether consent
 * is needed: null means it is granted, and an intent means the consent activity must run. The
 * tests cover the consent flow, the device WireGuard key, how upAsync rewrites the given config,
 * the HTTP connections it clears, and status, handshake age and down.
 */
package ralrarex.vpn

import android.app.Activity
import android.content.Intent
import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.network.NetworkingModule
import com.facebook.react.modules.network.OkHttpClientProvider
import com.wireguard.android.backend.Backend
import com.wireguard.config.Config
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.modules.ModuleDefinitionData
import host.RecordingPromise
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class VpnModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val networking = NetworkingModule()
  private val peerKey = KeyPair().publicKey.toBase64()
  /**
   * This config names other apps and carries its own random private key, all of which upAsync
   * replaces. The # comment after Address must get through the parser.
   */
  private val conf = """
    [Interface]
    PrivateKey = ${KeyPair().privateKey.toBase64()}
    Address = 10.8.0.2/32 # the tunnel's own address
    IncludedApplications = com.other.app
    ExcludedApplications = com.third.app

    [Peer]
    PublicKey = $peerKey
    AllowedIPs = 0.0.0.0/0
    Endpoint = 127.0.0.1:51820
  """.trimIndent()

  /**
   * Set by each definition call and read by backend, so reflection always looks at the latest
   * module.
   */
  private lateinit var module: VpnModule

  private fun definition(activity: Activity? = null): ModuleDefinitionData {
    module = VpnModule()
    module.appContext = AppContext(ReactContext(app, listOf(networking)), activity)
    return module.definition()
  }

  private fun ModuleDefinitionData.call(name: String, vararg args: Any?) =
    RecordingPromise().also { callFunction(name, args.toList(), it) }

  /**
   * Reads the module's private backend field; backendConfig then reads that backend's private
   * config field.
   */
  private fun backend() =
    VpnModule::class.java.getDeclaredField("backend").apply { isAccessible = true }.get(module) as Backend

  private fun backendConfig() =
    backend().javaClass.getDeclaredField("config").apply { isAccessible = true }.get(backend()) as Config

  @Test
  fun prepareAsyncAsksForConsentOnceAndDeliversTheAnswer() {
    ShadowVpnService.setPrepareResult(null)
    // When consent is already granted, the call resolves true at once with no activity.
    assertEquals(true, definition().call("prepareAsync").value)

    ShadowVpnService.setPrepareResult(Intent("android.net.VpnService"))
    // Consent is needed but there is no activity to ask from, so the call resolves false.
    assertEquals(false, definition().call("prepareAsync").value)

    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val vpn = definition(activity)
    val first = vpn.call("prepareAsync")
    // With an activity present, the consent screen starts for a result and the promise waits.
    assertEquals(45067, shadowOf(activity).nextStartedActivityForResult.requestCode)
    assertFalse(first.settled)
    // A second request while one is waiting resolves false at once and leaves the first one
    // pending.
    assertEquals(false, vpn.call("prepareAsync").value)
    vpn.onActivityResult(activity, OnActivityResultPayload(45067, Activity.RESULT_OK, null))
    assertEquals(true, first.value)

    val refused = vpn.call("prepareAsync")
    vpn.onActivityResult(activity, OnActivityResultPayload(45067, Activity.RESULT_CANCELED, null))
    assertEquals(false, refused.value)

    val abandoned = vpn.call("prepareAsync")
    vpn.onActivityDestroys()
    // If the activity is destroyed first, the waiting request resolves false.
    assertEquals(false, abandoned.value)
  }

  @Test
  fun consentedAsyncFollowsVpnServicePrepare() {
    ShadowVpnService.setPrepareResult(null)
    assertEquals(true, definition().call("consentedAsync").value)
    ShadowVpnService.setPrepareResult(Intent("android.net.VpnService"))
    // consentedAsync gives prepare's answer: true when no intent is needed, false otherwise.
    assertEquals(false, definition().call("consentedAsync").value)
  }

  @Test
  fun wgPublicKeyAsyncGivesTheSameDeviceKey() {
    val key = definition().call("wgPublicKeyAsync").value as String
    assertEquals(32, Key.fromBase64(key).bytes.size)
    // A second module gives the same 32-byte key, so the key outlives the module instance.
    assertEquals(key, definition().call("wgPublicKeyAsync").value)
  }

  @Test
  fun upAsyncRestrictsTheTunnelToThisAppWithTheDeviceKey() {
    val vpn = definition()
    val up = vpn.call("upAsync", conf, "home", true)
    assertTrue(up.settled && up.code == null)
    val iface = backendConfig().getInterface()
    // Whatever the config lists, the tunnel includes only this app and excludes none.
    assertEquals(setOf(app.packageName), iface.includedApplications)
    assertTrue(iface.excludedApplications.isEmpty())
    // The interface key is the device key from wgPublicKeyAsync, not the config's PrivateKey.
    assertEquals(vpn.call("wgPublicKeyAsync").value, iface.keyPair.publicKey.toBase64())
    assertEquals(setOf("home"), backend().runningTunnelNames)

    vpn.call("upAsync", conf, " ", false)
    // A blank name falls back to ralrarex, and the home tunnel stops running, so the new tunnel
    // replaces the old one.
    assertEquals(setOf("ralrarex"), backend().runningTunnelNames)
    assertEquals(Key.fromBase64(peerKey), backendConfig().peers.single().publicKey)
    // An unparsable config makes the call fail with ERR_FUNCTION_CALL.
    assertEquals("ERR_FUNCTION_CALL", vpn.call("upAsync", "[Interface]\nPrivateKey = nope", "x", false).code)
  }

  @Test
  fun upAsyncLeavesNoIdleHttpConnections() {
    val server = MockWebServer()
    server.start()
    val clients = listOf(
      OkHttpClientProvider.getOkHttpClient(),
      NetworkingModule::class.java.getDeclaredField("client").apply { isAccessible = true }.get(networking) as OkHttpClient,
    )
    for (client in clients) {
      server.enqueue(MockResponse().setBody("ok"))
      client.newCall(Request.Builder().url(server.url("/")).build()).execute().use { it.body!!.string() }
      // One request per client leaves one idle pooled connection to the server.
      assertEquals(1, client.connectionPool.idleConnectionCount())
    }
    definition().call("upAsync", conf, "home", true)
    // upAsync evicts the idle connections of both the shared client and the networking module's
    // own client.
    clients.forEach { assertEquals(0, it.connectionPool.idleConnectionCount()) }
    server.shutdown()
  }

  @Test
  fun statusHandshakeAndDownFollowTheTunnel() {
    val vpn = definition()
    // With no tunnel, status is down, the handshake age is -1, and downAsync still resolves.
    assertEquals("down", vpn.call("statusAsync").value)
    assertEquals(-1L, vpn.call("handshakeAgeAsync").value)
    val down = vpn.call("downAsync")
    assertTrue(down.settled && down.code == null)

    vpn.call("upAsync", conf, "home", false)
    assertEquals("up", vpn.call("statusAsync").value)
    val age = vpn.call("handshakeAgeAsync").value as Long
    // Right after up the age is small; the test allows 0 to 5.
    assertTrue(age in 0L..5L)

    vpn.call("upAsync", conf.substringBefore("Endpoint"), "home", false)
    // Cutting the config at Endpoint leaves a peer with no endpoint, and the age goes back to -1.
    assertEquals(-1L, vpn.call("handshakeAgeAsync").value)

    vpn.call("downAsync")
    assertEquals("down", vpn.call("statusAsync").value)
    assertTrue(backend().runningTunnelNames.isEmpty())
  }

  @Test
  fun propertiesAreAsWritten() {
    val vpn = definition()
    // Properties are read directly, not through a promise.
    assertEquals("android", vpn.property("platform"))
    assertEquals(true, vpn.property("available"))
  }
}
