/*
 * Runs CrashReporter on Robolectric, with the app's files directory holding the reports. The first
 * test checks that the JVM-wide uncaught exception handler chains to the handler already in place
 * and writes a native crash file. The other two check that collectPendingReports hands back
 * leftover reports and qualifying process exit records once each and deletes what it read. They
 * also check that it leaves the running session's own report alone.
 */
package app.device

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
import android.app.ApplicationExitInfo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

@RunWith(RobolectricTestRunner::class)
class CrashReporterTest {
  private val app = RuntimeEnvironment.getApplication()
  private val files = app.filesDir

  @Test
  fun installWritesTheNativeReportAndChainsToThePreviousHandler() {
    // The default handler is shared by the whole JVM, so it is put back in finally; otherwise
    // later tests would run with the reporter installed.
    val before = Thread.getDefaultUncaughtExceptionHandler()
    val seen = mutableListOf<Throwable>()
    Thread.setDefaultUncaughtExceptionHandler { _, e -> seen += e }
    try {
      CrashReporter.install(app)
      val handler = Thread.getDefaultUncaughtExceptionHandler()!!
      CrashReporter.install(app)
      // A second install keeps the same handler, so installing twice does not stack a second
      // reporter.
      assertSame(handler, Thread.getDefaultUncaughtExceptionHandler())
      val boom = RuntimeException("boom")
      handler.uncaughtException(Thread.currentThread(), boom)
      assertEquals(listOf(boom), seen)
      val report = File(files, "ralrarex-native-crash.txt").readText()
      // The report starts with a v= version line, then the thread name in brackets and the
      // exception's toString.
      assertTrue(report.startsWith("v=1.0.0\n[${Thread.currentThread().name}] java.lang.RuntimeException: boom"))
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(before)
    }
  }

  @Test
  fun saveReportWritesThisSessionsReport() {
    assertTrue(CrashReporter.saveReport(app, """{"message":"x"}"""))
    val saved = files.listFiles()!!.single()
    assertEquals("""{"message":"x"}""", saved.readText())
    // A report saved in the running session is not pending, and collecting leaves its file in
    // place.
    assertTrue(CrashReporter.collectPendingReports(app).isEmpty())
    assertTrue(saved.exists())
  }

  @Test
  fun collectPendingReportsReadsEachReportOnce() {
    val activityManager = shadowOf(app.getSystemService(ActivityManager::class.java))
    fun exit(reason: Int, at: Long, importance: Int = IMPORTANCE_FOREGROUND) =
      activityManager.addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setProcessName(app.packageName)
        .setReason(reason).setTimestamp(at).setImportance(importance).build())
    // This native crash exit lies a minute back. The first pass still returns only the three items
    // asserted below, and the native one carries the file's text.
    exit(ApplicationExitInfo.REASON_CRASH_NATIVE, System.currentTimeMillis() - 60_000)
    // The v= line becomes the v field and the rest becomes message, as the assertion below shows.
    File(files, "ralrarex-native-crash.txt").writeText("v=0.9\n[main] boom")
    File(files, "ralrarex-js-fatal-2.json").apply { writeText("later") }.setLastModified(2_000_000)
    File(files, "ralrarex-js-fatal-1.json").apply { writeText("earlier") }.setLastModified(1_000_000)
    // A .tmp file is left out of the results, yet it is gone afterwards, unlike the .tmp beside
    // this session's report.
    File(files, "ralrarex-js-fatal-0.json.tmp").writeText("cut short")
    CrashReporter.saveReport(app, "mine")
    val mine = files.listFiles()!!.single { it.readText() == "mine" }
    File(files, "${mine.name}.tmp").writeText("being written")

    val first = CrashReporter.collectPendingReports(app).map { it as Map<*, *> }
    assertEquals(listOf("native", "js", "js"), first.map { it["kind"] })
    assertEquals("[main] boom" to "0.9", first[0]["message"] to first[0]["v"])
    assertEquals(listOf("earlier", "later"), first.drop(1).map { it["payload"] })
    // Every collected report and the other .tmp were deleted; only this session's report and its
    // .tmp remain.
    assertEquals(setOf(mine.name, "${mine.name}.tmp"), files.list()!!.toSet())

    val now = System.currentTimeMillis()
    exit(ApplicationExitInfo.REASON_CRASH_NATIVE, now + 1)
    exit(ApplicationExitInfo.REASON_ANR, now + 2)
    exit(ApplicationExitInfo.REASON_INITIALIZATION_FAILURE, now + 3)
    exit(ApplicationExitInfo.REASON_LOW_MEMORY, now + 4)
    exit(ApplicationExitInfo.REASON_LOW_MEMORY, now + 5, IMPORTANCE_CACHED)
    exit(ApplicationExitInfo.REASON_USER_REQUESTED, now + 6)
    // Six exits go in and four come back, one for each reason name in the set below.
    val exits = CrashReporter.collectPendingReports(app).map { (it as Map<*, *>)["reason"] }
    assertEquals(setOf("crash_native", "anr", "init_failure", "low_memory"), exits.toSet())
    assertEquals(4, exits.size)
    // A third pass finds nothing, because exits already reported are not reported again.
    assertTrue(CrashReporter.collectPendingReports(app).isEmpty())
  }
}
