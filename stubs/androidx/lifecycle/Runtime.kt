// Plain stand-ins for androidx.lifecycle's runtime and process classes (served only as AARs):
// the members that androidx.core.content.res.b and androidx.work.c touch.
package androidx.lifecycle

class MutableLiveData<T>

class LifecycleRegistry {
  /** Handles one lifecycle event; the stand-in has no observers to tell. */
  fun f(event: Lifecycle.Event) {}
}

class ProcessLifecycleOwner {
  @JvmField var c = 0
  @JvmField var d = 0
  @JvmField var f = false
  @JvmField var g = false
  @JvmField val n = LifecycleRegistry()
}
