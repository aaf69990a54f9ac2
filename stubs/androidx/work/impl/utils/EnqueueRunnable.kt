// Plain stand-in for WorkManager's EnqueueRunnable: a enqueues a continuation; the stand-in keeps
// no queue.
package androidx.work.impl.utils

import androidx.work.impl.WorkContinuationImpl

object EnqueueRunnable {
  @JvmStatic fun a(continuation: WorkContinuationImpl) {}
}
