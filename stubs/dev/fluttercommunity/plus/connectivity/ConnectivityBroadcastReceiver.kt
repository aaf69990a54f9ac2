// Plain stand-in for connectivity_plus's receiver: its Connectivity and event sink.
package dev.fluttercommunity.plus.connectivity

import io.flutter.plugin.common.EventChannel

class ConnectivityBroadcastReceiver(@JvmField val c: Connectivity, @JvmField val d: EventChannel.EventSink)
