/*
 * Bridges Flutter to the native upload store and job scheduler. Method calls read and change task
 * records held by VideoUploadStore, and the event channel's sink is handed to that store while
 * Flutter listens. Every call runs on one single-thread executor, so calls are handled one at a
 * time in arrival order, and each reply or error is posted back to the main looper. Tasks are JSON
 * objects carrying clientRequestId, state and owner, and only the active owner's tasks are
 * scheduled.
 */
package com.example.bubble_app

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class VideoUploadPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
  private lateinit var channel: MethodChannel
  private lateinit var events: EventChannel
  private lateinit var context: Context
  /**
   * One thread keeps store reads and writes from different calls from interleaving.
   */
  private val executor = Executors.newSingleThreadExecutor()

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    context = binding.applicationContext
    channel = MethodChannel(binding.binaryMessenger, "bubble_app/video_upload")
    events = EventChannel(binding.binaryMessenger, "bubble_app/video_upload/events")
    channel.setMethodCallHandler(this)
    events.setStreamHandler(this)
    // Tasks left in the preparing state are marked failed so they can be retried.
    VideoUploadStore.all(context).filter { it.optString("state") == "preparing" }.forEach {
      it.put("state", "failed").put(
        "error",
        JSONObject().put("message", "發送準備被中斷，請重試").put("retryable", true),
      )
      VideoUploadStore.save(context, it)
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    events.setStreamHandler(null)
    // Cleared so the store keeps no sink from a detached engine.
    VideoUploadStore.sink = null
    executor.shutdown()
  }

  override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
    // Only one sink is held; a new listen replaces the previous one.
    VideoUploadStore.sink = events
  }

  override fun onCancel(arguments: Any?) {
    VideoUploadStore.sink = null
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    // Missing or non-map arguments become an empty object, so optString reads give empty strings
    // and getString throws into the catch below.
    @Suppress("UNCHECKED_CAST")
    val args = JSONObject(call.arguments as? Map<String, Any?> ?: emptyMap<String, Any?>())
    executor.execute { processCall(call, this, args, result) }
  }

  companion object {
    /**
     * One call's work, run on the calling thread; the reply or error is posted to the main looper.
     */
    @JvmStatic
    fun processCall(call: MethodCall?, plugin: VideoUploadPlugin?, args: JSONObject?, result: MethodChannel.Result?) {
      try {
        val context = plugin!!.context
        requireNotNull(args)
        when (call!!.method) {
          "prepare" -> VideoUploadStore.prepare(context, args).toMap()
          "enqueue" -> {
            // Stored before scheduling, so the record exists when the job looks up its key.
            VideoUploadStore.merge(context, args)
            VideoUploadScheduler.schedule(context, args.getString("clientRequestId"))
            null
          }
          "markFailed" -> {
            // An unknown id is ignored and still answered with null.
            VideoUploadStore.find(context, args.getString("id"))?.let {
              it.put("state", "failed")
                .put("error", JSONObject().put("message", args.optString("message")).put("retryable", true))
              VideoUploadStore.save(context, it)
            }
            null
          }
          "tasks" -> VideoUploadStore.all(context)
            .filter { it.optString("owner") == args.optString("owner") }
            .map { task -> VideoUploadStore.publicTask(task).toMap() }
          "reconcile" -> {
            // Each reported upload is applied only when a local task with that clientRequestId
            // exists and has the caller's owner; other entries are skipped.
            val supplied = args.optJSONArray("uploads") ?: JSONArray()
            for (wireIndex in 0 until supplied.length()) {
              val wire = supplied.getJSONObject(wireIndex)
              val current = VideoUploadStore.find(context, wire.optString("clientRequestId")) ?: continue
              if (current.optString("owner") != args.optString("owner")) continue
              // A locally cancelled task only accepts terminal or publishing states.
              if (current.optString("state") == "cancelled") {
                if (wire.optString("state") !in setOf("published", "publishing", "cancelled")) continue
                // For a cancelled task, a reported published state is merged with cancelPending
                // cleared, while an uploading report is dropped.
                wire.put("cancelPending", false)
              }
              if (wire.optString("state") == "uploading") {
                // Part progress stays native; a local failure is kept over an uploading report.
                wire.remove("parts")
                // Only a failed task that has an id keeps its failure: the wire state becomes
                // failed with the local error, so the merge does not revive it.
                if (current.optString("state") == "failed" && current.has("id")) {
                  wire.put("state", "failed").put("error", current.opt("error"))
                }
              }
              val merged = VideoUploadStore.merge(context, wire)
              // Only tasks still uploading after the merge get a job; the failed override above
              // schedules nothing.
              if (merged.optString("state") == "uploading") {
                VideoUploadScheduler.schedule(context, merged.getString("clientRequestId"))
              }
            }
            null
          }
          "activateOwner" -> {
            val owner = args.optString("owner")
            // commit writes synchronously, so the active owner is saved before any job is changed.
            context.getSharedPreferences("video_upload", Context.MODE_PRIVATE)
              .edit().putString("owner", owner).commit()
            // Other owners' jobs are cancelled; the active owner's uploading tasks and tasks with
            // a pending cancel are scheduled again.
            VideoUploadStore.all(context).forEach {
              if (it.optString("owner") != owner) {
                VideoUploadScheduler.cancel(context, it.getString("clientRequestId"))
              } else if (it.optString("state") == "uploading" || it.optBoolean("cancelPending")) {
                VideoUploadScheduler.schedule(context, it.getString("clientRequestId"))
              }
            }
            null
          }
          "retry" -> {
            // error throws IllegalStateException, which the catch turns into a VIDEO_UPLOAD error
            // reply.
            val task = VideoUploadStore.find(context, args.getString("id"))
              ?: error("找不到上傳任務")
            // The state is saved as uploading without an error before the job is scheduled.
            task.put("state", "uploading").remove("error")
            VideoUploadStore.save(context, task)
            VideoUploadScheduler.schedule(context, task.getString("clientRequestId"), replace = true)
            null
          }
          "cancel" -> {
            VideoUploadStore.find(context, args.getString("id"))?.let {
              it.put("state", "cancelled").put("cancelPending", true).put("cancelRejected", false)
              VideoUploadStore.save(context, it)
              // Any running job is cancelled, then a new one is scheduled while cancelPending is
              // true; activateOwner reschedules such tasks the same way.
              VideoUploadScheduler.cancel(context, it.getString("clientRequestId"))
              VideoUploadScheduler.schedule(context, it.getString("clientRequestId"), replace = true)
            }
            null
          }
          else -> throw UnsupportedOperationException(call.method)
        }.let { reply -> Handler(Looper.getMainLooper()).post { result?.success(reply) } }
      } catch (e: Exception) {
        // Any failure, including an unsupported method, is answered on the main thread with code
        // VIDEO_UPLOAD and the exception message.
        Handler(Looper.getMainLooper()).post(ErrorReplyTask(result, e, 3))
      }
    }

    @JvmStatic
    fun replyUploadError(result: MethodChannel.Result, error: Exception) {
      result.error("VIDEO_UPLOAD", error.message, null)
    }
  }
}

/**
 * Converts a JSONObject into Kotlin maps and lists for the channel reply, turning JSONObject.NULL
 * into null and objects nested in arrays into maps.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
  val keys = keys()
  // LinkedHashMap keeps the keys in the object's iteration order.
  val out = LinkedHashMap<String, Any?>()
  while (keys.hasNext()) {
    val key = keys.next()
    out[key] = when (val value = get(key)) {
      JSONObject.NULL -> null
      is JSONObject -> value.toMap()
      is JSONArray -> buildList {
        for (i in 0 until value.length()) add(value.get(i).let {
          if (it is JSONObject) it.toMap() else it
        })
      }
      else -> value
    }
  }
  return out
}
