// Stand-in for the Expo modules host (expo-modules-core), which loads this project's modules in
// the app and cannot run here: a module, the DSL that defines it, and the definition through which
// the host calls its functions by name, reads its constants and properties, delivers activity
// results and lifecycle calls, and receives its events. Functions run on the calling thread.
package expo.modules.kotlin.modules

import android.app.Activity
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.OnActivityResultPayload

abstract class Module {
  lateinit var appContext: AppContext
  internal var definitionData: ModuleDefinitionData? = null

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>?) {
    definitionData?.emit(name, body)
  }
}

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder(this).apply(block).buildModule()

class ModuleDefinitionBuilder(private val module: Module) {
  private var name = module.javaClass.simpleName
  private val constants = mutableMapOf<String, () -> Any?>()
  private val properties = mutableMapOf<String, () -> Any?>()
  private val events = mutableListOf<String>()
  private val functions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()
  private val activityResults = mutableListOf<(Activity, OnActivityResultPayload) -> Unit>()
  private val activityDestroys = mutableListOf<() -> Unit>()
  private val destroys = mutableListOf<() -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  fun Constant(name: String, body: () -> Any?) {
    constants[name] = body
  }

  fun Property(name: String, body: () -> Any?) {
    properties[name] = body
  }

  fun Events(vararg names: String) {
    events += names
  }

  @JvmName("AsyncFunctionWithoutArgs")
  fun AsyncFunction(name: String, body: () -> Any?) = register(name, false) { _, _ -> body() }

  inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) {
    val promised = P0::class == Promise::class
    // Arguments are cast as given with no conversion, and missing ones become null, whereas
    // expo-modules-core converts each argument to the declared type and rejects calls with the
    // wrong number of arguments.
    register(name, promised) { a, p -> body((if (promised) p else a.getOrNull(0)) as P0) }
  }

  inline fun <reified P0, reified P1, reified P2, R> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2) -> R,
  ) {
    val promised = P2::class == Promise::class
    register(name, promised) { a, p ->
      body(a.getOrNull(0) as P0, a.getOrNull(1) as P1, (if (promised) p else a.getOrNull(2)) as P2)
    }
  }

  inline fun <reified P0, reified P1, reified P2, reified P3, R> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R,
  ) {
    val promised = P3::class == Promise::class
    register(name, promised) { a, p ->
      body(
        a.getOrNull(0) as P0,
        a.getOrNull(1) as P1,
        a.getOrNull(2) as P2,
        (if (promised) p else a.getOrNull(3)) as P3,
      )
    }
  }

  // A body that takes the Promise settles it itself; otherwise its value resolves it. A throw
  // rejects it.
  @PublishedApi
  internal fun register(name: String, promised: Boolean, body: (List<Any?>, Promise) -> Any?) {
    functions[name] = { args, promise ->
      try {
        val value = body(args, promise)
        if (!promised) promise.resolve(value.takeUnless { it == Unit })
      } catch (e: Throwable) {
        promise.reject("ERR_FUNCTION_CALL", e.message ?: e.javaClass.name, e)
      }
    }
  }

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) {
    activityResults += body
  }

  fun OnActivityDestroys(body: () -> Unit) {
    activityDestroys += body
  }

  fun OnDestroy(body: () -> Unit) {
    destroys += body
  }

  fun buildModule() =
    ModuleDefinitionData(
      name, constants, properties, events, functions, activityResults, activityDestroys, destroys,
    ).also { module.definitionData = it }
}

class ModuleDefinitionData(
  val name: String,
  private val constants: Map<String, () -> Any?>,
  private val properties: Map<String, () -> Any?>,
  val eventNames: List<String>,
  private val functions: Map<String, (List<Any?>, Promise) -> Unit>,
  private val activityResults: List<(Activity, OnActivityResultPayload) -> Unit>,
  private val activityDestroys: List<() -> Unit>,
  private val destroys: List<() -> Unit>,
) {
  // The host's receiver of the module's declared events.
  var eventListener: ((String, Map<String, Any?>?) -> Unit)? = null

  fun callFunction(name: String, args: List<Any?>, promise: Promise) =
    functions.getValue(name)(args, promise)

  fun constant(name: String) = constants.getValue(name)()

  fun property(name: String) = properties.getValue(name)()

  fun onActivityResult(activity: Activity, payload: OnActivityResultPayload) =
    activityResults.forEach { it(activity, payload) }

  fun onActivityDestroys() = activityDestroys.forEach { it() }

  fun onDestroy() = destroys.forEach { it() }

  internal fun emit(name: String, body: Map<String, Any?>?) {
    if (name in eventNames) eventListener?.invoke(name, body)
  }
}
