package host

import expo.modules.kotlin.Promise

// The host's side of a promise in the tests: what the module settled it with, at most once.
class RecordingPromise : Promise {
  var settled = false
  var value: Any? = null
  var code: String? = null

  override fun resolve(value: Any?) {
    check(!settled) { "settled twice" }
    settled = true
    this.value = value
  }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    check(!settled) { "settled twice" }
    settled = true
    this.code = code
  }
}
