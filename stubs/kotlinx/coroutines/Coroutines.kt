// Plain stand-ins for the kotlinx.coroutines members that the dispatch classes call (the served
// library lacks these members, so none of it is used).
package kotlinx.coroutines

import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.internal.ContextScope

interface Job : CoroutineContext.Element {
  /** Cancels the job. */
  fun a(cause: CancellationException?)

  companion object Key : CoroutineContext.Key<Job> {
    val c: CoroutineContext.Key<Job> = this
  }
}

interface DisposableHandle {
  fun dispose()
}

enum class CoroutineStart { DEFAULT }

object CoroutineScopeKt {
  @JvmStatic fun a(context: CoroutineContext) = ContextScope(context)
}

object BuildersKt {
  /** Launch: the stand-in starts no coroutine and hands back no job. */
  @JvmStatic
  fun a(scope: ContextScope, context: CoroutineContext?, start: CoroutineStart, block: Function2<*, *, *>, mask: Int): Job? = null
}
