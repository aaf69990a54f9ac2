// Stand-in for the Flutter engine's channels (a host program, not served): MethodChannel,
// EventChannel, and a BinaryMessenger that also plays the Dart side, sending method calls and
// listening to event channels by name.
package io.flutter.plugin.common

import android.os.Handler
import android.os.Looper

/** Holds each channel's handler by name; the Dart side's part calls send, listen and cancel. */
class BinaryMessenger {
  private val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
  private val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

  internal fun setMethodHandler(name: String, handler: MethodChannel.MethodCallHandler?) {
    if (handler == null) methodHandlers.remove(name) else methodHandlers[name] = handler
  }

  internal fun setStreamHandler(name: String, handler: EventChannel.StreamHandler?) {
    if (handler == null) streamHandlers.remove(name) else streamHandlers[name] = handler
  }

  /** Delivers a method call on the main looper, as the engine does; no handler: notImplemented. */
  fun send(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
    Handler(Looper.getMainLooper()).post {
      methodHandlers[channel]?.onMethodCall(MethodCall(method, arguments), result)
        ?: result.error("notImplemented", "no handler on $channel", null)
    }
  }

  fun listen(channel: String, sink: EventChannel.EventSink) {
    streamHandlers[channel]?.onListen(null, sink)
  }

  fun cancel(channel: String) {
    streamHandlers[channel]?.onCancel(null)
  }
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?)

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
  fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMethodHandler(name, handler)

  interface Result {
    fun success(result: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    fun notImplemented()
  }

  interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
  fun setStreamHandler(handler: StreamHandler?) = messenger.setStreamHandler(name, handler)

  interface EventSink {
    fun success(event: Any?)
    fun endOfStream()
  }

  interface StreamHandler {
    fun onListen(arguments: Any?, events: EventSink?)
    fun onCancel(arguments: Any?)
  }
}
