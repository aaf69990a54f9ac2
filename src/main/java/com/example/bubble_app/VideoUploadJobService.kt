/*
 * Runs one stored upload as an Android job whose extras carry the task key. onStartJob hands the
 * key to VideoUploadEngine on a pool thread and reports through jobFinished. onStopJob raises that
 * key's cancel flag; a user stop marks the stored task failed and retryable instead of
 * rescheduling.
 */
package com.example.bubble_app

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Build
import java.util.concurrent.Executors
import org.json.JSONObject

class VideoUploadJobService : JobService() {
  private val executor = Executors.newCachedThreadPool()

  override fun onStartJob(params: JobParameters): Boolean {
    // Without a key there is nothing to run, so false tells the system no work continues.
    val key = params.extras.getString("key") ?: return false
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      setNotification(
        params,
        params.jobId,
        VideoUploadScheduler.notification(this),
        JobService.JOB_END_NOTIFICATION_POLICY_REMOVE,
      )
    }
    // Runs the upload off the main thread and asks for a reschedule when it did not complete.
    executor.execute { jobFinished(params, !VideoUploadEngine.run(this, key)) }
    return true
  }

  override fun onStopJob(params: JobParameters): Boolean {
    val key = params.extras.getString("key")
    VideoUploadEngine.cancelled[key]?.set(true)
    // Before API 31 stopReason cannot be read, so every stop there, like any non-user stop or
    // keyless job, requests a reschedule.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || params.stopReason != JobParameters.STOP_REASON_USER || key == null) {
      return true
    }
    VideoUploadStore.find(this, key)?.put("state", "failed")?.put(
      "error",
      JSONObject().put("message", "上傳已暫停，點重試繼續").put("retryable", true),
    )?.let { VideoUploadStore.save(this, it) }
    // A user stop is not rescheduled; the task waits for a manual retry.
    return false
  }
}
