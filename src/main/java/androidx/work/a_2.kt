/*
 * Resolves a CallbackToFutureAdapter future in one of two ways, chosen by the constructor. Mode 0
 * launches a coroutine in the given context, and mode 1 runs a function on an executor. Both modes
 * first attach a cancel hook to the completer's cancellation future through the direct executor,
 * and only then start the work. The adapter calls b once with the completer and receives whatever
 * b returns.
 */
package androidx.work

import androidx.concurrent.futures.CallbackToFutureAdapter
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.BuildersKt
import kotlinx.coroutines.CoroutineScopeKt
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.internal.ContextScope

class a_2 : CallbackToFutureAdapter.Resolver<Any?> {
    @JvmField val mode: Int
    @JvmField val executorOrContext: Any?
    @JvmField val function: Any?

    constructor(executor: Executor, function: Function0<*>) {
        mode = 1
        executorOrContext = executor
        this.function = function
    }

    constructor(context: CoroutineContext, function: Function2<*, *, *>) {
        mode = 0
        executorOrContext = context
        this.function = function
    }

    override fun b(completer: CallbackToFutureAdapter.Completer<Any?>): Any? {
        when (mode) {
            0 -> {
                val key = Job.Key.c
                val context = executorOrContext as CoroutineContext
                // With no Job in the context, job is null and the case 6 cancel task becomes a
                // no-op.
                val job = context.get(key)
                // Cancels the job when the future is cancelled.
                val cancelTask = androidx.core.content.res.b(6, job)
                val executor = DirectExecutor.INSTANCE
                val cancellationFuture = completer.c
                // The completer's c may be null, and then no cancel hook is registered; the work
                // still starts.
                if (cancellationFuture != null) {
                    cancellationFuture.P(cancelTask, executor)
                }
                val scope: ContextScope = CoroutineScopeKt.a(context)
                val block = `ListenableFutureKt$launchFuture$1$2`(function as Function2<*, *, *>, completer, null)
                // The launched block receives the function and the completer, so completing the
                // future is left to that block. The coroutine's handle is what b returns.
                return BuildersKt.a(scope, null, CoroutineStart.DEFAULT, block, 1)
            }
            else -> {
                // The cancel hook and the executor task receive this same flag, which starts out
                // false.
                val enabled = AtomicBoolean(false)
                val cancelTask = androidx.work.b(enabled, 1)
                val executor = DirectExecutor.INSTANCE
                val cancellationFuture = completer.c
                if (cancellationFuture != null) {
                    cancellationFuture.P(cancelTask, executor)
                }
                val task = androidx.media3.exoplayer.audio.f(enabled, completer, function as Function0<*>)
                (executorOrContext as Executor).execute(task)
                // Returns Unit at once. The completer travels with the task, which runs later on
                // executorOrContext.
                return Unit
            }
        }
    }
}
