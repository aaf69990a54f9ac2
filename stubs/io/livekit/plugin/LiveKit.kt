// Plain stand-ins for the LiveKit plugin's members that the dispatch classes touch.
package io.livekit.plugin

import android.os.Handler
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

class LiveKitPlugin(@JvmField val n: Handler)

/** An error reply task holding a result, the error and an action code. */
class e_2(@JvmField val result: MethodChannel.Result?, @JvmField val error: Throwable, @JvmField val action: Int) : Runnable {
  override fun run() {}
}

class Visualizer(@JvmField val m: EventChannel.EventSink?, @JvmField val q: Any?)
