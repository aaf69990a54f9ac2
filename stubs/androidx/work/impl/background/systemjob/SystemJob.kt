// Plain stand-ins for WorkManager's system job helpers: the app's pending jobs and their
// cancellation, through the platform JobScheduler.
package androidx.work.impl.background.systemjob

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.Context

object SystemJobScheduler {
  @JvmStatic fun d(context: Context, scheduler: JobScheduler?): List<JobInfo>? = scheduler?.allPendingJobs

  @JvmStatic fun b(scheduler: JobScheduler?, id: Int) {
    scheduler?.cancel(id)
  }
}

object JobSchedulerExtKt {
  @JvmStatic fun b(context: Context): JobScheduler = context.getSystemService(JobScheduler::class.java)
}
