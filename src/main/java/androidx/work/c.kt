/*
 * A resolver that moves work onto a SerialExecutor. b packs the tracer, label, function and
 * LiveData together with the completer into one d_2 task of mode 0. It submits that task and
 * returns Unit immediately, so the future is resolved later from inside that task.
 */
package androidx.work

import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.MutableLiveData
import androidx.work.impl.utils.taskexecutor.SerialExecutor

class c(
    @JvmField val executor: SerialExecutor,
    @JvmField val tracer: `ConfigurationKt$createDefaultTracer$tracer$1`?,
    @JvmField val label: String?,
    @JvmField val block: Function0<*>?,
    @JvmField val liveData: MutableLiveData<*>?
) : CallbackToFutureAdapter.Resolver<Any?> {

    override fun b(completer: CallbackToFutureAdapter.Completer<Any?>): Any? {
        val task = d_2(tracer, label, block, liveData, completer, 0)
        executor.execute(task)
        return Unit
    }
}
