// Plain stand-in for WorkManager's SerialExecutor: hands each task to the executor it wraps.
package androidx.work.impl.utils.taskexecutor

import java.util.concurrent.Executor

class SerialExecutor(private val executor: Executor) : Executor by executor
