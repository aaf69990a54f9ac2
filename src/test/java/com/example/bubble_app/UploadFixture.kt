package com.example.bubble_app

import android.app.job.JobScheduler
import example.Host
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertNull
import uploadserver.UploadServer

/** The Dart side's part of an upload: prepare a file, then enqueue it with the server's answer. */
fun Host.enqueue(server: String, key: String, bytes: ByteArray, token: String = "token", owner: String = "alice"): File {
  val source = File.createTempFile("video", ".mp4").apply { writeBytes(bytes) }
  val args = mapOf("sourcePath" to source.path, "maxBytes" to 1_048_576, "clientRequestId" to key, "owner" to owner)
  assertNull(upload("prepare", args).code)
  upload(
    "enqueue",
    mapOf(
      "clientRequestId" to key, "id" to "up-$key", "partSize" to 1000, "uploadToken" to token,
      "uploadUrl" to "$server/uploads/up-$key/parts", "apiBaseUrl" to server, "state" to "uploading",
    ),
  )
  return File(task(key).getString("sourcePath"))
}

fun Host.task(key: String): JSONObject = VideoUploadStore.find(context, key)!!

fun Host.owner(owner: String) = upload("activateOwner", mapOf("owner" to owner))

val Host.jobs: JobScheduler get() = context.getSystemService(JobScheduler::class.java)

/** Runs the job the scheduler holds for the key, as Android would; true when it asks for a reschedule. */
fun Host.runJobFor(key: String): Boolean {
  val job = jobs.allPendingJobs.single { it.extras.getString("key") == key }
  return runJob(job.id, job.extras)
}

fun bytes(size: Int) = ByteArray(size) { (it * 7 + it / 256).toByte() }

fun <T> withServer(block: (UploadServer) -> T): T {
  val server = UploadServer()
  try {
    return block(server)
  } finally {
    server.stop()
  }
}
