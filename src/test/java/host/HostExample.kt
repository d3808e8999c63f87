/*
 * Builds one Robolectric activity and an Expo AppContext over a ReactContext that carries
 * NetworkingModule. It then runs the modules in the order their calls require: VPN consent before
 * upAsync, the TVBus service created before startAsync, the AndroidKeyStore provider added before
 * createDeviceKey, and the device key made before signMessage.
 */
package host

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidkeystore.AndroidKeyStoreProvider
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.SaverScope
import app.device.ApkSignatureInfo
import app.device.CrashReporter
import app.device.DevLauncherDetector
import app.device.DeviceDisplayInfo
import app.device.DeviceKeyStore
import app.tvbus.RalrarexTvbusModule
import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.network.NetworkingModule
import com.tvbus.engine.TVService
import com.wireguard.crypto.KeyPair
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import java.security.Security
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import ralrarex.vpn.VpnModule
import scrollstate.ScrollStateHolder

// The start: plays the Expo host on Robolectric (the Android host here), runs each module function
// and device helper once and prints what comes back. It asserts nothing.
//   mvn -q test -Dtest=HostExample [-Dvpn.conf=wg-quick.conf] [-Dtvbus.url=tvbus://<channel>]
@RunWith(RobolectricTestRunner::class)
class HostExample {
  /**
   * Each result or rejection is printed with the module's name and the function, and nothing waits
   * on it.
   */
  private fun ModuleDefinitionData.call(function: String, vararg args: Any?) =
    callFunction(function, args.toList(), object : Promise {
      override fun resolve(value: Any?) = println("$name.$function -> $value")

      override fun reject(code: String, message: String?, cause: Throwable?) =
        println("$name.$function rejected: $code $message")
    })

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    // upAsync clears the idle connections of the NetworkingModule's client, which it reaches
    // through this ReactContext.
    val host = AppContext(ReactContext(app, listOf(NetworkingModule())), activity)

    val vpn = VpnModule().apply { appContext = host }.definition()
    // A non-null prepare intent means consent is still needed, so prepareAsync starts the consent
    // activity for a result.
    ShadowVpnService.setPrepareResult(Intent("android.net.VpnService"))
    vpn.call("prepareAsync")
    // The user accepts the consent dialog.
    ShadowVpnService.setPrepareResult(null)
    // The request code is read from the launched activity, so it is not written out here.
    val request = shadowOf(activity).nextStartedActivityForResult.requestCode
    // Delivering RESULT_OK settles the pending prepareAsync with true.
    vpn.onActivityResult(activity, OnActivityResultPayload(request, Activity.RESULT_OK, null))
    vpn.call("wgPublicKeyAsync")
    // Without -Dvpn.conf, a config with fresh random keys and a loopback endpoint is built;
    // upAsync puts the device key in place of its private key.
    val conf = System.getProperty("vpn.conf")?.let { File(it).readText() } ?: """
      [Interface]
      PrivateKey = ${KeyPair().privateKey.toBase64()}
      Address = 10.8.0.2/32
      [Peer]
      PublicKey = ${KeyPair().publicKey.toBase64()}
      AllowedIPs = 0.0.0.0/0
      Endpoint = 127.0.0.1:51820
    """.trimIndent()
    println("vpn.conf:\n$conf")
    vpn.call("upAsync", conf, "ralrarex", true)
    for (function in listOf("statusAsync", "handshakeAgeAsync", "downAsync", "statusAsync")) vpn.call(function)

    val tvbus = RalrarexTvbusModule().apply { appContext = host }.definition()
    tvbus.eventListener = { event, body -> println("${tvbus.name} event $event $body") }
    // configure runs with all four values null. The service it asked for is then created, so the
    // engine can report onInited.
    tvbus.call("configure", null, null, null, null)
    Robolectric.buildService(TVService::class.java, shadowOf(app).nextStartedService).create()
    idle()
    val url = System.getProperty("tvbus.url", "tvbus://sample")
    println("tvbus.url: $url")
    tvbus.call("startAsync", url, null)
    idle()
    tvbus.call("stopAsync")
    idle()

    // The key store provider must be registered before the device key store is used.
    Security.addProvider(AndroidKeyStoreProvider())
    val sample = File(app.cacheDir, "sample.txt").apply { writeText("hello") }
    // The sample lies in cacheDir, one of the directories computeSha256 accepts.
    println("computeSha256 -> " + ApkSignatureInfo.instance.computeSha256(app, sample.path))
    println("getDisplayInfo -> " + DeviceDisplayInfo.instance.getDisplayInfo(app))
    println("isDevLauncherAvailable -> " + DevLauncherDetector.instance.isDevLauncherAvailable(app))
    println("createDeviceKey -> " + DeviceKeyStore.instance.createDeviceKey(app, "challenge".toByteArray()))
    // Signs with the key created on the line above; without that key the call fails.
    println("signMessage -> " + DeviceKeyStore.instance.signMessage("hello"))
    println("saveReport -> " + CrashReporter.saveReport(app, """{"message":"sample"}"""))
    // The report saved just above belongs to this session, so collection does not return it.
    println("collectPendingReports -> " + CrashReporter.collectPendingReports(app))
    @Suppress("UNCHECKED_CAST")
    val saver = ScrollStateHolder.saver as Saver<ScrollStateHolder, Any>
    // SaverScope { true } accepts every value, and the cast to Any lets save and restore be called
    // directly; the restored page is 2.
    val saved = with(saver) { SaverScope { true }.save(ScrollStateHolder(2, 0.5f) { 5 }) }!!
    println("ScrollStateHolder.saver -> $saved -> page ${saver.restore(saved)!!.state.currentPage}")
  }
}
