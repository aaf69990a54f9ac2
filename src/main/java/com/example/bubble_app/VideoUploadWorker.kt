/*
 * Runs one stored upload as WorkManager work when the JobScheduler job is refused. The input
 * "key" names the task; a run that stopped early asks WorkManager to retry after the backoff.
 */
package com.example.bubble_app

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class VideoUploadWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
  override fun doWork(): Result {
    val key = inputData.getString("key") ?: return Result.failure()
    return if (VideoUploadEngine.run(applicationContext, key)) Result.success() else Result.retry()
  }
}
