/*
 * Schedules, replaces and cancels the background upload for one task key. On Android 14 and later
 * it first tries a user-initiated JobScheduler job and falls back to a WorkManager unique work
 * request when the job is refused or throws. It also falls back on older versions. Both paths pass
 * the key as input, and both are named from it: a job id and "video-" plus the key. That lets
 * cancel stop whichever path ran and also raise the engine's cancelled flag. The notification
 * method builds the ongoing upload notification and creates its channel first.
 */
package com.example.bubble_app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.PersistableBundle
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

object VideoUploadScheduler {
    // Stable per-key job id kept inside a reserved range.
    private fun jobId(key: String): Int =
        0x56000000 or (key.hashCode() and 0x00FFFFFF)

    /**
     * Both paths are cancelled because which one took the key is not recorded here.
     */
    fun cancel(context: Context, key: String) {
        context.getSystemService(JobScheduler::class.java)
            .cancel(jobId(key))
        WorkManager.getInstance(context).cancelUniqueWork("video-$key")
        // The flag is set only when the engine already holds an entry for this key; a missing
        // entry is skipped.
        VideoUploadEngine.cancelled[key]?.set(true)
    }

    fun schedule(context: Context, key: String, replace: Boolean = false) {
        // User-initiated jobs need API 34.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val scheduler =
                context.getSystemService(JobScheduler::class.java)
            // Without replace, a job already pending for this key is kept as it is.
            if (!replace && scheduler.getPendingJob(jobId(key)) != null) return
            val info = JobInfo.Builder(
                jobId(key),
                ComponentName(context, VideoUploadJobService::class.java)
            )
                .setUserInitiated(true)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setEstimatedNetworkBytes(
                    0L,
                    VideoUploadStore.find(context, key)
                        ?.optLong("size") ?: 1L
                )
                .setExtras(PersistableBundle().apply { putString("key", key) })
                .build()
            // An exception becomes null, which never equals RESULT_SUCCESS, so both failure kinds
            // fall through to WorkManager.
            val requested = runCatching { scheduler.schedule(info) }
                .getOrNull() == JobScheduler.RESULT_SUCCESS
            if (requested) return
        }
        // On retry the backoff doubles from 30 seconds: 30, 60, 120 and so on.
        val request = OneTimeWorkRequestBuilder<VideoUploadWorker>()
            .setInputData(workDataOf("key" to key))
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                30,
                TimeUnit.SECONDS
            )
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            "video-$key",
            if (replace) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
            request
        )
    }

    fun notification(context: Context): Notification {
        context.getSystemService(NotificationManager::class.java)
            .let {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Creating a channel with an existing id only updates it, so this runs on
                    // every call.
                    it.createNotificationChannel(
                        NotificationChannel(
                            "video_upload",
                            "影片上傳",
                            NotificationManager.IMPORTANCE_LOW
                        )
                    )
                }
            }
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, "video_upload")
        } else {
            // Before Android 8 there are no channels, so the builder takes no id.
            @Suppress("DEPRECATION")
            Notification.Builder(context)
        }.setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("正在發送視頻")
            .setContentText("可以離開此畫面，上傳會在背景繼續")
            .setOngoing(true)
            .build()
    }
}
