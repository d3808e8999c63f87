/*
 * Drives RalrarexTvbusModule through its definition the way the Expo host does. Calls settle
 * RecordingPromises, events are collected in order, and the private fields of the TVCore singleton
 * are read by reflection. configure hands the credentials to the engine and starts TVService once.
 * startAsync waits for the engine's onInited, or three seconds, and then resolves with a local
 * address. Posted work and timeouts run only when the main looper is idled.
 */
package app.tvbus

import android.os.Looper
import com.tvbus.engine.TVCore
import com.tvbus.engine.TVListener
import com.tvbus.engine.TVService
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.ModuleDefinitionData
import host.RecordingPromise
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RalrarexTvbusModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
  private val player = RalrarexTvbusModule().let { module ->
    module.appContext = AppContext(app)
    // Records every event the module sends, with its name and body, in order.
    module.definition().also { it.eventListener = { name, body -> events += name to body } }
  }

  private fun ModuleDefinitionData.call(name: String, vararg args: Any?) =
    RecordingPromise().also { callFunction(name, args.toList(), it) }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  private fun configure() = player.call("configure", "https://auth.example/", "user", "pass", "key")

  // The host starts the service that configure asked for; the engine then reports onInited.
  private fun startService() {
    Robolectric.buildService(TVService::class.java, shadowOf(app).nextStartedService).create()
    idle()
  }

  /**
   * Reads a private field of the engine singleton, which configure and startAsync write.
   */
  private fun engine(field: String) =
    TVCore::class.java.getDeclaredField(field).apply { isAccessible = true }.get(TVCore.getInstance())

  @Test
  fun configureHandsOnValuesAndStartsTheServiceOnce() {
    configure()
    assertEquals("https://auth.example/", engine("authUrl"))
    assertEquals("user", engine("username"))
    assertEquals("pass", engine("password"))
    assertEquals(TVService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    configure()
    // The second configure starts no second service.
    assertNull(shadowOf(app).peekNextStartedService())
  }

  @Test
  fun startAsyncWaitsForInitAndResolvesWithThePreparedAddress() {
    // An empty address is rejected before configure has even been called.
    assertEquals("invalid_args", player.call("startAsync", "", null).code)
    configure()
    val queued = player.call("startAsync", "tvbus://abc", null)
    idle()
    // Until the service is created and onInited arrives, the start stays queued.
    assertFalse(queued.settled)
    startService()
    assertEquals("http://127.0.0.1:8902/abc", queued.value)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    // Waiting past three seconds adds no second onStart once init has already let the start
    // through.
    assertEquals(1, events.count { it.first == "onStart" })

    // Switching channels: the old channel's stop comes before the new start and is no error.
    val next = player.call("startAsync", "tvbus://def", "1234")
    idle()
    assertEquals("1234", engine("accessCode"))
    assertEquals("http://127.0.0.1:8902/def", next.value)

    val first = player.call("startAsync", "tvbus://one", null)
    val second = player.call("startAsync", "tvbus://two", null)
    // A start arriving while another is pending makes the earlier one fail at once with busy; the
    // later one settles once the looper runs.
    assertEquals("busy", first.code)
    idle()
    assertEquals(true, second.settled)
    // An address without the tvbus scheme fails with tvbus_error after the looper runs.
    assertEquals("tvbus_error", player.call("startAsync", "udp://nowhere", null).also { idle() }.code)
  }

  @Test
  fun withoutOnInitedStartsGoOnAfterThreeSeconds() {
    configure()
    val queued = player.call("startAsync", "tvbus://abc", null)
    // The service was never created, so only the three-second wait lets this start go on.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    assertEquals("http://127.0.0.1:8902/abc", queued.value)
  }

  @Test
  fun aFailedInitKeepsStartsQueued() {
    configure()
    (engine("listener") as TVListener).onInited("""{"tvcore":1}""")
    // The test treats the onInited body above as a failed init, so the start stays unsettled after
    // the looper runs.
    val queued = player.call("startAsync", "tvbus://abc", null)
    idle()
    assertFalse(queued.settled)
  }

  @Test
  fun stopAsyncStopsTheEngineAndRejectsAWaitingStart() {
    configure()
    val queued = player.call("startAsync", "tvbus://abc", null)
    player.call("stopAsync")
    idle()
    // stopAsync rejects a start still waiting for init with stopped, and sends onStop with errno
    // 0.
    assertEquals("stopped", queued.code)
    assertEquals("onStop" to mapOf("errno" to 0), events.last())
  }

  @Test
  fun engineEventsReachTheHost() {
    configure()
    val listener = engine("listener") as TVListener
    listener.onStart("""{"peers":7}""")
    listener.onInfo("""{"buffer":80,"download_rate":1200,"upload_rate":300,"peers":7,"hls_last_conn":2}""")
    listener.onInfo("not json")
    listener.onStop("""{"errno":5}""")
    listener.onQuit("")
    // Engine JSON is passed on with snake_case keys turned into camelCase. Unreadable info gives
    // every field as 0, and an empty quit body gives an empty map.
    val zeros = mapOf("buffer" to 0, "downloadRate" to 0, "uploadRate" to 0, "peers" to 0, "hlsLastConn" to 0)
    assertEquals(
      listOf(
        "onStart" to mapOf("peers" to 7),
        "onInfo" to mapOf("buffer" to 80, "downloadRate" to 1200, "uploadRate" to 300, "peers" to 7, "hlsLastConn" to 2),
        "onInfo" to zeros,
        "onStop" to mapOf("errno" to 5),
        "onQuit" to emptyMap<String, Any?>(),
      ),
      events,
    )
  }

  @Test
  fun platformAndDestroy() {
    assertEquals("android", player.constant("platform"))
    configure()
    player.onDestroy()
    idle()
    // Destroying the module after configure stops the engine, just as stopAsync does.
    assertEquals("onStop" to mapOf("errno" to 0), events.last())
  }
}
