/*
 * Runs one stored task's upload against the server: a pending cancel is sent first; otherwise the
 * parts not yet stored are sent in order, each recorded as it is stored, and the upload is then
 * completed. run answers true when nothing is left for this run and false when it stopped early
 * and should run again. Every request carries the task's upload token; error answers carry a JSON
 * message.
 */
package com.example.bubble_app

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

object VideoUploadEngine {
  /**
   * The cancel flag of each running upload by task key. A plain synchronized map, because
   * VideoUploadJobService.onStopJob looks up a null key.
   */
  val cancelled: MutableMap<String?, AtomicBoolean> = Collections.synchronizedMap(HashMap())

  /** An answer outside 2xx; its message is the server's. */
  private class ServerError(val code: Int, val answer: JSONObject) :
    IOException(answer.optString("message", "HTTP $code"))

  fun run(context: Context, key: String): Boolean {
    val task = VideoUploadStore.find(context, key) ?: return true
    val flag = AtomicBoolean(false)
    cancelled[key] = flag
    return try {
      upload(context, key, task, flag)
    } catch (e: ServerError) {
      // A 5xx answer is retried later; any other answer fails the task, which a retry can resume.
      if (e.code >= 500) return false
      fail(context, task, e.message, retryable = true)
      true
    } catch (e: IOException) {
      false
    } finally {
      cancelled.remove(key, flag)
    }
  }

  private fun upload(context: Context, key: String, task: JSONObject, flag: AtomicBoolean): Boolean {
    val update = JSONObject().put("clientRequestId", task.getString("clientRequestId"))
    val api = "${task.optString("apiBaseUrl")}/uploads/${task.optString("id")}"
    val owner = context.getSharedPreferences("video_upload", Context.MODE_PRIVATE).getString("owner", "")
    if (task.optBoolean("cancelPending") && task.optString("owner") == owner) {
      val answer = try {
        send("$api/cancel", "POST", task, ByteArray(0), null)
        update
      } catch (e: ServerError) {
        // 409: the upload was completed already and keeps its state.
        if (e.code != 409) throw e
        update.put("cancelRejected", true).put("state", e.answer.optString("state"))
      }
      VideoUploadStore.merge(context, answer.put("cancelPending", false))
      return true
    }
    if (!VideoUploadStore.active(context, task)) return true
    val size = task.getLong("size")
    val partSize = task.getInt("partSize")
    val count = ((size + partSize - 1) / partSize).toInt()
    for (number in 1..count) {
      if (flag.get()) return false
      val current = VideoUploadStore.find(context, key) ?: return true
      if (!VideoUploadStore.active(context, current)) return true
      val parts = current.optJSONArray("parts") ?: JSONArray()
      if ((0 until parts.length()).any { parts.getJSONObject(it).optInt("number") == number }) continue
      val bytes = try {
        VideoUploadPart.read(File(current.getString("sourcePath")), size, partSize, number)
      } catch (e: IllegalArgumentException) {
        fail(context, current, e.message, retryable = false)
        return true
      }
      val sha256 = VideoUploadPart.sha256(bytes)
      send("${current.getString("uploadUrl")}?partNumber=$number", "PUT", current, bytes, sha256)
      val part = JSONObject().put("number", number).put("size", bytes.size).put("sha256", sha256)
      VideoUploadStore.merge(context, JSONObject(update.toString()).put("parts", parts.put(part)))
    }
    val parts = VideoUploadStore.find(context, key)?.optJSONArray("parts") ?: JSONArray()
    val answer = send("$api/complete", "POST", task, JSONObject().put("parts", parts).toString().toByteArray(), null)
    VideoUploadStore.merge(context, update.put("state", answer.optString("state")))
    return true
  }

  private fun fail(context: Context, task: JSONObject, message: String?, retryable: Boolean) {
    VideoUploadStore.merge(
      context,
      JSONObject().put("clientRequestId", task.getString("clientRequestId")).put("state", "failed")
        .put("error", JSONObject().put("message", message).put("retryable", retryable)),
    )
  }

  /** Sends one request; a 2xx answer's JSON body is returned, any other throws ServerError. */
  private fun send(url: String, method: String, task: JSONObject, body: ByteArray, sha256: String?): JSONObject {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
      connection.requestMethod = method
      connection.connectTimeout = 30_000
      connection.readTimeout = 60_000
      connection.setRequestProperty("Authorization", "Bearer ${task.optString("uploadToken")}")
      connection.setRequestProperty("Content-Type", if (sha256 == null) "application/json" else "application/octet-stream")
      sha256?.let { connection.setRequestProperty("X-Content-SHA256", it) }
      connection.doOutput = true
      connection.setFixedLengthStreamingMode(body.size)
      connection.outputStream.use { it.write(body) }
      val code = connection.responseCode
      val text = (if (code < 400) connection.inputStream else connection.errorStream)
        ?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
      val answer = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
      if (code !in 200..299) throw ServerError(code, answer)
      return answer
    } finally {
      connection.disconnect()
    }
  }
}
