// Plain stand-in for flutter-webrtc's frame capturer: the hook that androidx.core.content.res.b
// calls.
package com.cloudwebrtc.webrtc.record

class FrameCapturer {
  companion object {
    @JvmStatic fun a(capturer: FrameCapturer?) {}
  }
}
