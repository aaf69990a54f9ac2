// Replacement for WorkManager (not served): unique one-time work runs its Worker on a background
// thread; KEEP keeps unfinished work of the same name, REPLACE cancels it; a retry runs the worker
// again after the backoff delay, doubled on every attempt for EXPONENTIAL.
package androidx.work

import android.content.Context
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

enum class ExistingWorkPolicy { REPLACE, KEEP }

enum class BackoffPolicy { EXPONENTIAL, LINEAR }

enum class NetworkType { NOT_REQUIRED, CONNECTED }

/**
 * WorkManager holds work until the network requirement is met; this stub keeps the network type
 * but never checks it.
 */
class Constraints private constructor(val requiredNetworkType: NetworkType) {
  class Builder {
    private var networkType = NetworkType.NOT_REQUIRED

    fun setRequiredNetworkType(networkType: NetworkType) = apply { this.networkType = networkType }

    fun build() = Constraints(networkType)
  }
}

class Data(private val values: Map<String, Any?>) {
  fun getString(key: String): String? = values[key] as? String
}

fun workDataOf(vararg pairs: Pair<String, Any?>) = Data(mapOf(*pairs))

class WorkerParameters(val inputData: Data, val runAttemptCount: Int)

abstract class ListenableWorker(context: Context, params: WorkerParameters) {
  val applicationContext: Context = context.applicationContext
  val inputData = params.inputData

  sealed class Result {
    class Success : Result()
    class Retry : Result()
    class Failure : Result()

    companion object {
      @JvmStatic fun success(): Result = Success()
      @JvmStatic fun retry(): Result = Retry()
      @JvmStatic fun failure(): Result = Failure()
    }
  }
}

abstract class Worker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {
  abstract fun doWork(): Result
}

class OneTimeWorkRequest(
  val workerClass: Class<out ListenableWorker>,
  val inputData: Data,
  val constraints: Constraints,
  val backoffPolicy: BackoffPolicy,
  val backoffDelayMillis: Long,
) {
  class Builder(private val workerClass: Class<out ListenableWorker>) {
    private var inputData = Data(emptyMap())
    private var constraints = Constraints.Builder().build()
    private var backoffPolicy = BackoffPolicy.EXPONENTIAL
    private var backoffDelayMillis = 30_000L

    fun setInputData(inputData: Data) = apply { this.inputData = inputData }

    fun setConstraints(constraints: Constraints) = apply { this.constraints = constraints }

    /**
     * WorkManager clamps the backoff delay to between ten seconds and five hours; this stub keeps
     * any value given.
     */
    fun setBackoffCriteria(policy: BackoffPolicy, delay: Long, unit: TimeUnit) = apply {
      backoffPolicy = policy
      backoffDelayMillis = unit.toMillis(delay)
    }

    fun build() = OneTimeWorkRequest(workerClass, inputData, constraints, backoffPolicy, backoffDelayMillis)
  }
}

inline fun <reified W : ListenableWorker> OneTimeWorkRequestBuilder() = OneTimeWorkRequest.Builder(W::class.java)

class WorkManager private constructor(private val context: Context) {
  private val executor = Executors.newSingleThreadScheduledExecutor()
  // Work is kept only in memory, so unlike WorkManager's database it is lost with the process.
  private val work = HashMap<String, Run>()

  /** One enqueued request: finished once its worker succeeds or fails, or it is cancelled. */
  private inner class Run(val request: OneTimeWorkRequest) {
    @Volatile var finished = false
    var pending: ScheduledFuture<*>? = null

    fun start(attempt: Int, delayMillis: Long) {
      pending = executor.schedule({ runWorker(attempt) }, delayMillis, TimeUnit.MILLISECONDS)
    }

    private fun runWorker(attempt: Int) {
      if (finished) return
      val worker = request.workerClass
        .getConstructor(Context::class.java, WorkerParameters::class.java)
        .newInstance(context, WorkerParameters(request.inputData, attempt)) as Worker
      val result = runCatching { worker.doWork() }.getOrElse { ListenableWorker.Result.failure() }
      synchronized(this@WorkManager) {
        if (finished) return
        if (result is ListenableWorker.Result.Retry) {
          val factor = if (request.backoffPolicy == BackoffPolicy.EXPONENTIAL) 1L shl attempt else attempt + 1L
          start(attempt + 1, request.backoffDelayMillis * factor)
        } else {
          finished = true
        }
      }
    }

    fun cancel() {
      finished = true
      pending?.cancel(false)
    }
  }

  @Synchronized
  fun enqueueUniqueWork(name: String, policy: ExistingWorkPolicy, request: OneTimeWorkRequest) {
    val existing = work[name]
    if (existing != null && !existing.finished) {
      if (policy == ExistingWorkPolicy.KEEP) return
      existing.cancel()
    }
    work[name] = Run(request).also { it.start(0, 0) }
  }

  @Synchronized
  fun cancelUniqueWork(name: String) {
    work.remove(name)?.cancel()
  }

  companion object {
    private var instance: WorkManager? = null

    @JvmStatic
    @Synchronized
    fun getInstance(context: Context): WorkManager =
      instance?.takeIf { it.context === context.applicationContext }
        ?: WorkManager(context.applicationContext).also { instance = it }
  }
}
