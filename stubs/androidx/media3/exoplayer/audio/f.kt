// Plain stand-in for the executor task that androidx.work.a_2 builds: runs the function unless
// the cancel hook raised the flag first.
package androidx.media3.exoplayer.audio

import androidx.concurrent.futures.CallbackToFutureAdapter
import java.util.concurrent.atomic.AtomicBoolean

class f(
  private val cancelled: AtomicBoolean,
  private val completer: CallbackToFutureAdapter.Completer<Any?>,
  private val function: Function0<*>,
) : Runnable {
  override fun run() {
    if (!cancelled.get()) function.invoke()
  }
}
