// Plain stand-in for the Flutter engine's platform view controller: only the hook that
// androidx.core.content.res.b calls.
package io.flutter.plugin.platform

class PlatformViewsController {
  companion object {
    @JvmStatic fun b(controller: PlatformViewsController?) {}
  }
}
