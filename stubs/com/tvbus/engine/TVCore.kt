// Stand-in for the TVBUS P2P engine, a closed native engine that is not served. A plain engine: it
// starts when TVService is created, plays one channel (a tvbus://<id> address) at a time without
// a swarm, and reports to its listener on the main looper, as the engine does from its own thread.
package com.tvbus.engine

import android.os.Handler
import android.os.Looper

interface TVListener {
  fun onInited(tvcore: String?)

  fun onStart(peers: String?)

  fun onPrepared(http: String?)

  fun onInfo(buffer: String?)

  fun onStop(errno: String?)

  fun onQuit(tvcore: String?)
}

class TVCore private constructor() {
  private val handler = Handler(Looper.getMainLooper())
  private var listener: TVListener? = null
  private var authUrl: String? = null
  private var username: String? = null
  private var password: String? = null
  private var accessCode: String? = null
  private var channel: String? = null

  fun getVersion(): String = "stand-in"

  fun setAuthUrl(url: String) {
    authUrl = url
  }

  fun setUsername(user: String) {
    username = user
  }

  fun setPassword(pass: String) {
    password = pass
  }

  fun setTVListener(listener: TVListener) {
    this.listener = listener
  }

  internal fun init() = report { onInited("""{"tvcore":0}""") }

  fun start(url: String) = start(url, null)

  fun start(url: String, accessCode: String?) = report {
    if (channel != null) onStop("""{"errno":0}""")
    channel = CHANNEL.matchEntire(url)?.groupValues?.get(1)
    this@TVCore.accessCode = accessCode
    val id = channel ?: return@report onStop("""{"errno":-1}""")
    onStart("""{"peers":0}""")
    onPrepared("""{"http":"http://127.0.0.1:$PORT/$id"}""")
  }

  fun stop() = report {
    channel = null
    onStop("""{"errno":0}""")
  }

  private fun report(event: TVListener.() -> Unit) {
    handler.post { listener?.event() }
  }

  companion object {
    private const val PORT = 8902
    private val CHANNEL = Regex("tvbus://(\\w+)")
    private val instance = TVCore()

    @JvmStatic fun getInstance(): TVCore? = instance
  }
}
