// Plain stand-ins for WorkManager internals that the dispatch classes androidx.work.c and a_2
// call; each task forwards to what its caller hands it.
package androidx.work

import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.MutableLiveData
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

class Configuration

enum class DirectExecutor : Executor {
  INSTANCE;

  override fun execute(command: Runnable) = command.run()
}

/** The cancel hook: raises the flag that the executor task checks. */
class b(private val flag: AtomicBoolean, private val mode: Int) : Runnable {
  override fun run() = flag.set(true)
}

/** The serial task: runs the block. */
class d_2(
  private val tracer: `ConfigurationKt$createDefaultTracer$tracer$1`?,
  private val label: String?,
  private val block: Function0<*>?,
  private val liveData: MutableLiveData<*>?,
  private val completer: CallbackToFutureAdapter.Completer<Any?>,
  private val mode: Int,
) : Runnable {
  override fun run() {
    block?.invoke()
  }
}
