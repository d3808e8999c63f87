package app.device

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.Process

import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

import kotlin.system.exitProcess

// Crash reporter. Three capture paths:
//
//  1. The UncaughtExceptionHandler: writes the stack trace to a text file unless this is a
//     JS exception whose JSON report was already saved for this session, then chains to
//     the previous default handler.
//  2. ApplicationExitInfo (API 30+): on next launch recovers native crashes, ANRs and
//     system kills the JVM handler can never see.
//  3. The JSON reports handed over through [saveReport].

object CrashReporter {
  /**
   * Pid plus nanoTime gives each process its own file name, so collectPendingReports treats every
   * other name as an earlier session's report.
   */
  private val sessionId = "${Process.myPid()}-${System.nanoTime()}"
  @Volatile private var installed = false
  // Set after the JS app reporter writes its JSON for THIS session, so the UeH
  // fallback won't double-report over it.
  @Volatile private var jsonWritten = false

  private fun String.truncate(n: Int): String {
    // don't cut in the middle of a surrogate pair
    val s = take(n)
    // Dropping a trailing high surrogate can return n-1 chars. For example, with n = 3 and a high
    // surrogate at index 2, two chars remain.
    return if (s.isNotEmpty() && s.last().isHighSurrogate()) s.dropLast(1) else s
  }

  // Per-session crash file name.
  private fun crashFileName() = "ralrarex-js-fatal-$sessionId.json"

  /**
   * The prefix also matches leftover `.tmp` files, which the sweep in collectPendingReports relies
   * on.
   */
  private fun File.isFatalFile(): Boolean = name.startsWith("ralrarex-js-fatal")

  // The uncaught-exception handler installed by [install]. Writes a `v=<version>` marker
  // plus the stack, unless a JavascriptException was already saved as JSON for this
  // session, then hands the exception to the previous handler.
  private fun handleFatal(
    dir: File,
    version: String,
    original: Thread.UncaughtExceptionHandler?,
    t: Thread,
    e: Throwable,
  ) {
    try {
      // Matched by class name, so this file needs no import of that class.
      val isJsException = e.javaClass.name == "com.facebook.react.common.JavascriptException"
      val jsAlreadyReported =
        isJsException && jsonWritten && File(dir, crashFileName()).exists()
      if (!jsAlreadyReported) {
        val sw = StringWriter()
        e.printStackTrace(PrintWriter(sw))
        // One fixed file, so a later crash overwrites an earlier unreported one.
        File(dir, NATIVE_FILE).writeText("v=$version\n${"[${t.name}] $sw".truncate(1500)}")
      }
    } catch (_: Throwable) {}
    if (original != null) {
      original.uncaughtException(t, e)
    } else {
      // No previous handler: kill the process.
      Process.killProcess(Process.myPid())
      // Reached only if killProcess returns.
      exitProcess(10)
    }
  }

  fun install(ctx: Context) {
    // A second install would capture this handler as `original` and wrap it again.
    if (installed) return
    installed = true
    val dir = ctx.applicationContext.filesDir
    // Embed the app version into native diagnostics + the OS exit-record summary
    // so both stay version-correlated across launches.
    val version = (runCatching {
      ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
    }.getOrNull() ?: "")

    // Needs API 30. The bytes come back as processStateSummary in later exit records.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      runCatching {
        (ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
          .setProcessStateSummary(version.toByteArray())
      }
    }

    val original = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { t, e -> handleFatal(dir, version, original, t, e) }
  }

  // Saves the JS crash report for this session atomically (temp file, then rename).
  fun saveReport(ctx: Context, json: String): Boolean {
    val dir = ctx.filesDir
    val tmp = File(dir, "${crashFileName()}.tmp")
    return runCatching {
      tmp.writeText(json)
      // A false rename becomes a failure, so the `.tmp` is deleted and false is returned.
      if (!tmp.renameTo(File(dir, crashFileName()))) error("rename")
      // Set only once the final file exists.
      jsonWritten = true
      true
    }.getOrElse {
      tmp.delete()
      false
    }
  }

  // Collects pending crash reports (native fallback + JS JSON + OS exit records) as maps
  // and deletes them. The "at" timestamp is in epoch milliseconds.
  fun collectPendingReports(ctx: Context): List<Any> {
    val out = mutableListOf<Any>()
    val dir = ctx.filesDir

    // Native/anonymous crashes recorded by the UncaughtExceptionHandler (one file). Written
    // as `v=<version>\n<stack>`; split the marker out so the reported message is just the stack.
    val nat = File(dir, NATIVE_FILE)
    if (nat.exists()) {
      runCatching {
        val raw = nat.readText()
        // "v=1.2\nat x" gives version "1.2" and stack "at x". Without the marker, the whole text
        // is the stack and v is null.
        val version = if (raw.startsWith("v=")) raw.substringBefore('\n').removePrefix("v=") else null
        val stack = if (version != null) raw.substringAfter('\n') else raw
        out += mapOf(
          "kind" to "native",
          "message" to stack.truncate(1500),
          "at" to nat.lastModified().toDouble(),
          // Version the process was on when this crash was written.
          "v" to version,
        )
      }
      // Deleted even when reading failed, so it is reported at most once.
      nat.delete()
    }

    val currentName = crashFileName()
    // Sweep orphaned `.tmp`s first (a saveReport interrupted between write and rename),
    // skipping the current session's `.tmp` (an in-flight atomic-write artifact, NOT orphaned).
    val fatalFiles = dir.listFiles { f -> f.isFatalFile() } ?: emptyArray()
    for (f in fatalFiles) {
      if (f.name.endsWith(".tmp") && f.name != "$currentName.tmp") f.delete()
    }
    // JS JSON reports other than the current session's, oldest first.
    val files = fatalFiles
      .filter { it.name != currentName && it.name.endsWith(".json") }
      .sortedWith(LastModifiedComparator())
    for (f in files) {
      runCatching {
        out += mapOf("kind" to "js", "payload" to f.readText(), "at" to f.lastModified().toDouble())
      }
      f.delete() // delete regardless, so a malformed file can't loop forever
    }

    // OS-recorded terminations since we last checked (API 30+): native crashes, ANRs, system
    // kills. Gated by a high-water mark in SharedPreferences so each record is reported once.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      runCatching {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val last = prefs.getLong(KEY_EXIT_SEEN, 0L)
        // 0 means no mark is stored yet, so all older records are skipped rather than reported.
        if (last == 0L) {
          // First run: record the high-water mark but report nothing.
          prefs.edit().putLong(KEY_EXIT_SEEN, System.currentTimeMillis()).apply()
        } else {
          var highest = last
          // Pid 0 means any process of this package. At most 10 records are returned.
          am.getHistoricalProcessExitReasons(ctx.packageName, 0, 10).forEach { ex ->
            if (ex.timestamp <= last) return@forEach
            if (ex.timestamp > highest) highest = ex.timestamp
            // The process was in the foreground or running a foreground service right before it died.
            val front = ex.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE
            val reason = when (ex.reason) {
              ApplicationExitInfo.REASON_CRASH_NATIVE -> "crash_native"
              ApplicationExitInfo.REASON_ANR -> "anr"
              ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "init_failure"
              ApplicationExitInfo.REASON_LOW_MEMORY ->
                if (front) "low_memory" else null // background low-memory kill = not crash
              else -> null // user/dependency/permission/freezer/other, not a crash finding
            } ?: return@forEach
            out += mapOf(
              "kind" to "exit",
              "reason" to reason,
              "message" to (ex.description ?: reason).truncate(300),
              "at" to ex.timestamp.toDouble(),
              "front" to front,
              // ApplicationExitInfo.getPss() is returned in KILOBYTES.
              "pssKb" to ex.pss.toDouble(),
              // The version the process stamped via setProcessStateSummary, null if unset.
              "v" to ex.processStateSummary?.toString(Charsets.UTF_8)?.takeIf { it.isNotEmpty() },
            )
          }
          // Prefs are written only when a newer record was seen.
          if (highest != last) prefs.edit().putLong(KEY_EXIT_SEEN, highest).apply()
        }
      }
    }

    return out
  }

  private const val NATIVE_FILE = "ralrarex-native-crash.txt"
  private const val PREFS = "ralrarex.crash"
  private const val KEY_EXIT_SEEN = "exitSeen"
}
