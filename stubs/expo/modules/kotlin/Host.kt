// Stand-in for the Expo modules host (expo-modules-core), which loads this project's modules in
// the app and cannot run here: the promise a module settles and the context it runs in.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}

class AppContext(val reactContext: Context?, val currentActivity: Activity? = null)
