// Stand-in for the Expo modules host's exceptions (expo-modules-core).
package expo.modules.kotlin.exception

object Exceptions {
  class ReactContextLost : IllegalStateException("The React context has been lost")
}
