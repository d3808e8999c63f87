// Stand-in for React Native's ReactContext (part of the Expo host, which cannot run here): the
// app's context wrapper, handing out the native modules it was given.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

open class ReactContext(base: Context, private val nativeModules: List<Any> = emptyList()) :
  ContextWrapper(base) {
  fun <T> getNativeModule(nativeModuleInterface: Class<T>): T? =
    nativeModules.firstOrNull { nativeModuleInterface.isInstance(it) }?.let(nativeModuleInterface::cast)
}
