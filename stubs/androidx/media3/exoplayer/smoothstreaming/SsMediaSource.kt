// Plain stand-in for media3's SmoothStreaming source: the members androidx.core.content.res.b
// calls.
package androidx.media3.exoplayer.smoothstreaming

class SsMediaSource {
  /** Starts the next manifest load; the stand-in has no manifest. */
  fun n0() {}
}
