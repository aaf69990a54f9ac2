// Plain stand-ins for WebRTC's audio device module and processing options.
package org.webrtc.audio

class AudioProcessingOptions

class JavaAudioDeviceModule {
  /** Starts the recorder ahead of use; the stand-in has no device. */
  fun prewarmRecording(options: AudioProcessingOptions?) {}
}
