// Plain stand-in for media3's analytics collector: the members androidx.core.content.res.b calls.
package androidx.media3.exoplayer.analytics

import androidx.media3.common.a_2

class DefaultAnalyticsCollector {
  @JvmField val n = ListenerSet()

  /** The event time of the playing position; the stand-in has no player. */
  fun w(): Any? = null

  /** Queues one event for the listeners; the stand-in has none. */
  fun I(eventTime: Any?, eventId: Int, event: a_2) {}

  class ListenerSet {
    /** Delivers the queued events. */
    fun d() {}
  }
}
