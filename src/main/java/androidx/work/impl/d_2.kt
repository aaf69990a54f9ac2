/*
 * A Function0 whose invoke chooses what to do by action: enqueue a work continuation, cancel and
 * then reschedule all system jobs for a WorkManager, delegate to AbstractLongTimeSource.a, or build
 * a share provider authority. Each case casts the single payload and returns either Unit or the
 * helper's value.
 */
package androidx.work.impl

import android.app.job.JobScheduler
import android.content.Context
import android.os.Build
import androidx.work.impl.background.systemjob.JobSchedulerExtKt
import androidx.work.impl.background.systemjob.SystemJobScheduler
import androidx.work.impl.utils.EnqueueRunnable
import dev.fluttercommunity.plus.share.Share
import kotlin.time.AbstractLongTimeSource

class d_2(@JvmField val action: Int, @JvmField val payload: Any?) : Function0<Any?> {

    override fun invoke(): Any? {
        when (action) {
            0 -> {
                val continuation = payload as WorkContinuationImpl
                EnqueueRunnable.a(continuation)
                return Unit
            }
            1 -> {
                val workManager = payload as WorkManagerImpl
                val context: Context = workManager.a
                // On API 34 and above, cancelAll is called on the scheduler from
                // JobSchedulerExtKt.b, and this happens before the per-job loop below still runs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    JobSchedulerExtKt.b(context).cancelAll()
                }
                // Cancel every pending job owned by this app before rescheduling.
                val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler?
                val jobs = SystemJobScheduler.d(context, jobScheduler)
                // A null or empty list skips the loop. Otherwise each job found is cancelled by
                // its id through SystemJobScheduler.b.
                if (jobs != null && !jobs.isEmpty()) {
                    for (info in jobs) {
                        SystemJobScheduler.b(jobScheduler, info.id)
                    }
                }
                // This runs after the cancellation loop, so H on v's result and then Schedulers.b
                // with the configuration, database and scheduler list both act after the listed
                // system jobs were cancelled.
                val database = workManager.c
                database.v().H()
                Schedulers.b(workManager.b, database, workManager.e)
                return Unit
            }
            2 -> return AbstractLongTimeSource.a(payload as AbstractLongTimeSource?)
            else -> {
                val share = payload as Share
                // b is used when it is non-null, otherwise a. The suffix is appended to that
                // context's package name, so package a.b yields a.b.flutter.share_provider.
                val context: Context = share.b ?: share.a
                return context.packageName + ".flutter.share_provider"
            }
        }
    }
}
