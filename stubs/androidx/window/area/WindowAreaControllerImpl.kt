// Plain stand-in for androidx.window's rear display session consumer.
package androidx.window.area

class WindowAreaControllerImpl {
  class RearDisplaySessionConsumer(@JvmField val d: Session) {
    fun interface Session {
      fun c()
    }
  }
}
