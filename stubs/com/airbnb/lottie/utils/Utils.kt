// Plain stand-in for Lottie's Utils: a closes a stream quietly.
package com.airbnb.lottie.utils

import java.io.Closeable

object Utils {
  @JvmStatic fun a(closeable: Closeable?) {
    runCatching { closeable?.close() }
  }
}
