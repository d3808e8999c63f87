// Stand-in for the TVBUS engine's service (the engine is closed and native): creating it starts
// the engine, which then reports onInited.
package com.tvbus.engine

import android.app.Service
import android.content.Intent
import android.os.IBinder

class TVService : Service() {
  override fun onCreate() {
    super.onCreate()
    TVCore.getInstance()?.init()
  }

  override fun onBind(intent: Intent?): IBinder? = null
}
