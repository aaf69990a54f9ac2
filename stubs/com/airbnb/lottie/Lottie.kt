// Plain stand-ins for the Lottie members that androidx.core.content.res.b calls.
package com.airbnb.lottie

class LottieTask<T> {
  /** Notifies the task's listeners of its result; the stand-in has none. */
  fun a() {}
}
