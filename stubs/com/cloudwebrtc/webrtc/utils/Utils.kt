// Plain stand-ins for flutter-webrtc's thread-safe result and sink wrappers, as
// androidx.work.impl.c calls them.
package com.cloudwebrtc.webrtc.utils

import io.flutter.plugin.common.MethodChannel

class AnyThreadResult {
  companion object {
    /** The error reply posted to the main thread; the stand-in wraps no result. */
    @JvmStatic fun a(result: AnyThreadResult?, code: String?, message: String?, details: Any?) {}
  }
}

class AnyThreadSink {
  companion object {
    /** The error event posted to the main thread; the stand-in wraps no sink. */
    @JvmStatic fun b(sink: AnyThreadSink?, code: String?, message: String?, details: Any?) {}
  }
}

/** A reply task holding a result and an action code: 7 an unknown method, 8 a finished prewarm. */
class a_2(@JvmField val result: MethodChannel.Result?, @JvmField val action: Int) : Runnable {
  override fun run() {
    when (action) {
      7 -> result?.notImplemented()
      8 -> result?.success(null)
    }
  }
}
