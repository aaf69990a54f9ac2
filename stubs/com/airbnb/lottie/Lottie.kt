// Plain stand-ins for the Lottie members that androidx.core.content.res.b calls.
package com.airbnb.lottie

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object LottieCompositionFactory {
  @JvmField val a = HashMap<String, Any>()
}

class LottieTask<T> {
  /** Notifies the task's listeners of its result; the stand-in has none. */
  fun a() {}

  companion object {
    @JvmField val e: ExecutorService = Executors.newCachedThreadPool()
  }
}
