/*
 * Checks the Flutter channel side of video uploads: the method handler reached through
 * host.upload, the task store and the jobs that scheduling leaves in JobScheduler. Calls pass a
 * method name and an argument map; a reply carries either a value or an error code and message.
 * The store helper writes a task for alice straight through VideoUploadStore.save, and pending
 * looks for a queued job by its key extra, so each test can prepare a state and then check both
 * the stored task and the schedule.
 */
package com.example.bubble_app

import example.Host
import io.flutter.plugin.common.EventChannel
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VideoUploadChannelTest {
  private val host = Host()
  /**
   * No test server is started at this address; these tests check stored state and scheduling, not
   * transfers.
   */
  private val server = "http://127.0.0.1:9"

  private fun state(key: String) = host.task(key).getString("state")

  private fun store(key: String, vararg fields: Pair<String, Any>) = VideoUploadStore.save(
    host.context,
    JSONObject().put("clientRequestId", key).put("owner", "alice").apply { fields.forEach { put(it.first, it.second) } },
  )

  /**
   * A task counts as pending when some queued JobScheduler job carries its key in the extra named
   * key.
   */
  private fun pending(key: String) = host.jobs.allPendingJobs.any { it.extras.getString("key") == key }

  @Test fun attachFailsTasksLeftPreparing() {
    store("p1", "state" to "preparing")
    // A new Host attaches the handler again, and attaching turns a task still marked preparing
    // into a retryable failure.
    Host()
    val error = host.task("p1").getJSONObject("error")
    assertEquals("failed", state("p1"))
    assertEquals("發送準備被中斷，請重試", error.getString("message"))
    assertTrue(error.getBoolean("retryable"))
  }

  @Test fun prepareCopiesTheVideoAndAnswersThePublicTask() {
    val source = File.createTempFile("video", ".mp4").apply { writeBytes(bytes(300)) }
    val args = mapOf("sourcePath" to source.path, "maxBytes" to 1000, "clientRequestId" to "v1", "owner" to "alice", "uploadToken" to "t")
    @Suppress("UNCHECKED_CAST")
    val task = host.upload("prepare", args).value as Map<String, Any?>
    // The reply reports the copied size, 300 bytes, with nothing uploaded yet.
    assertEquals(listOf("preparing", 300, 0), listOf(task["state"], task["size"], task["uploadedBytes"]))
    // The task handed to Flutter leaves out the owner and the upload token.
    assertFalse(task.containsKey("owner") || task.containsKey("uploadToken"))
    // The returned path points to a copy holding the same 300 bytes.
    assertTrue(File(task["sourcePath"] as String).readBytes().contentEquals(bytes(300)))
    val empty = File.createTempFile("empty", ".mp4")
    // An empty source, a limit of 299 (one byte under the 300-byte source) and an id containing a
    // dot are each refused with code VIDEO_UPLOAD.
    for (bad in listOf(args + ("sourcePath" to empty.path), args + ("maxBytes" to 299), args + ("clientRequestId" to "a.b"))) {
      assertEquals("VIDEO_UPLOAD", host.upload("prepare", bad).code)
    }
  }

  @Test fun enqueueStoresAndSchedules() {
    host.owner("alice")
    host.enqueue(server, "q1", bytes(10))
    assertEquals("uploading", state("q1"))
    // The single queued job is marked user initiated.
    assertTrue(host.jobs.allPendingJobs.single().isUserInitiated)
  }

  @Test fun markFailedAndTasks() {
    store("m1", "state" to "uploading", "uploadToken" to "secret")
    store("m2", "state" to "uploading")
    // m3 belongs to bob, so the task list for alice leaves it out.
    VideoUploadStore.save(host.context, JSONObject().put("clientRequestId", "m3").put("owner", "bob"))
    // An unknown id gives no error code.
    assertNull(host.upload("markFailed", mapOf("id" to "nobody", "message" to "x")).code)
    host.upload("markFailed", mapOf("id" to "m1", "message" to "網路中斷"))
    assertEquals("網路中斷", host.task("m1").getJSONObject("error").getString("message"))
    @Suppress("UNCHECKED_CAST")
    val tasks = host.upload("tasks", mapOf("owner" to "alice")).value as List<Map<String, Any?>>
    assertEquals(setOf("m1", "m2"), tasks.map { it["clientRequestId"] }.toSet())
    // Listed tasks never expose the upload token, even where one is stored, as for m1.
    assertTrue(tasks.none { it.containsKey("uploadToken") })
  }

  @Test fun reconcileAppliesTheServersView() {
    host.owner("alice")
    store("r1", "state" to "cancelled", "cancelPending" to true)
    store("r2", "state" to "cancelled", "cancelPending" to true)
    store("r3", "state" to "failed", "id" to "up-r3", "error" to JSONObject().put("message", "local"))
    store("r4", "state" to "failed")
    store("r5", "state" to "preparing")
    VideoUploadStore.save(host.context, JSONObject().put("clientRequestId", "r6").put("owner", "bob").put("state", "failed"))
    // Index i gives key r(i+1): r1 is reported published and every other key uploading, each with
    // a single 5-byte part.
    val uploads = listOf("published", "uploading", "uploading", "uploading", "uploading", "uploading")
      .mapIndexed { i, s -> mapOf("clientRequestId" to "r${i + 1}", "state" to s, "parts" to listOf(mapOf("number" to 1, "size" to 5))) }
    host.upload("reconcile", mapOf("owner" to "alice", "uploads" to uploads))
    assertEquals("published", state("r1"))
    assertFalse(host.task("r1").getBoolean("cancelPending"))
    assertEquals("cancelled", state("r2"))
    assertEquals("local", host.task("r3").getJSONObject("error").getString("message"))
    // r4 (failed, no server id) and r5 (preparing) resume uploading; r6 belongs to bob and stays
    // failed although the server lists it.
    assertEquals(listOf("uploading", "uploading", "failed"), listOf(state("r4"), state("r5"), state("r6")))
    // r4 starts again from 0 bytes even though the server lists a 5-byte part.
    assertEquals(0L, host.task("r4").getLong("uploadedBytes"))
    // Only r4 and r5 get a job; the still-cancelled r2 and the failed r3 do not.
    assertEquals(listOf(false, false, true, true), listOf("r2", "r3", "r4", "r5").map(::pending))
  }

  @Test fun activateOwnerCancelsOthersAndSchedulesItsOwn() {
    host.owner("bob")
    host.enqueue(server, "b1", bytes(10), owner = "bob")
    store("a1", "state" to "uploading")
    store("a2", "state" to "cancelled", "cancelPending" to true)
    store("a3", "state" to "failed")
    host.owner("alice")
    // The active owner is kept in the video_upload preferences under owner.
    assertEquals("alice", host.context.getSharedPreferences("video_upload", 0).getString("owner", null))
    // Switching to alice drops bob's job and schedules alice's uploading and cancel-pending tasks,
    // but not her failed one.
    assertEquals(listOf(false, true, true, false), listOf("b1", "a1", "a2", "a3").map(::pending))
  }

  @Test fun retryAndCancel() {
    host.owner("alice")
    store("t1", "state" to "failed", "error" to JSONObject().put("message", "x"))
    // A retry clears the error, sets the task uploading and schedules it.
    host.upload("retry", mapOf("id" to "t1"))
    assertEquals("uploading", state("t1"))
    assertFalse(host.task("t1").has("error"))
    assertTrue(pending("t1"))
    // An unknown id gives a reply with this message.
    assertEquals("找不到上傳任務", host.upload("retry", mapOf("id" to "none")).message)
    val running = java.util.concurrent.atomic.AtomicBoolean()
    VideoUploadEngine.cancelled["t1"] = running
    host.upload("cancel", mapOf("id" to "t1"))
    val task = host.task("t1")
    // The cancel marks the task cancelled with cancelPending set and cancelRejected false, raises
    // the flag a running upload would check, and leaves a job queued for t1.
    assertEquals(listOf("cancelled", true, false), listOf(task["state"], task["cancelPending"], task["cancelRejected"]))
    assertTrue(running.get())
    assertTrue(pending("t1"))
  }

  @Test fun unknownMethodAndMissingArguments() {
    val reply = host.upload("rename")
    // An unknown method is refused with code VIDEO_UPLOAD and the method name as message.
    assertEquals(listOf("VIDEO_UPLOAD", "rename"), listOf(reply.code, reply.message))
    // retry without an id is refused with the same code.
    assertEquals("VIDEO_UPLOAD", host.upload("retry").code)
  }

  @Test fun eventsWhileFlutterListens() {
    var events = 0
    val sink = object : EventChannel.EventSink {
      override fun success(event: Any?) { events++ }
      override fun endOfStream() {}
    }
    host.messenger.listen("bubble_app/video_upload/events", sink)
    store("ev", "state" to "uploading")
    host.upload("markFailed", mapOf("id" to "ev"))
    // While Flutter listens, the store and the markFailed together delivered two events.
    assertEquals(2, events)
    host.messenger.cancel("bubble_app/video_upload/events")
    host.upload("markFailed", mapOf("id" to "ev"))
    host.messenger.listen("bubble_app/video_upload/events", sink)
    host.upload.onDetachedFromEngine(host.binding)
    store("ev", "state" to "uploading")
    example.await { true }
    // Still two: neither the markFailed during the cancel nor the store after detaching reached
    // the sink.
    assertEquals(2, events)
  }

  @Test fun mergeRules() {
    val context = RuntimeEnvironment.getApplication()
    // The source sits under noBackupFilesDir/video_uploads/g1, where the merge below removes it.
    val source = File(File(context.noBackupFilesDir, "video_uploads/g1").apply { mkdirs() }, "source").apply { writeText("v") }
    store("g1", "state" to "uploading", "sourcePath" to source.path)
    val parts = JSONArray().put(JSONObject().put("size", 5)).put(JSONObject().put("size", 3))
    val merged = VideoUploadStore.merge(context, JSONObject().put("clientRequestId", "g1").put("parts", parts).put("uploadedBytes", 1))
    // uploadedBytes is rebuilt from the part sizes, 5 + 3 = 8, and the given 1 is ignored.
    assertEquals(8L, merged.getLong("uploadedBytes"))
    // A rejected cancel puts the task in publishing.
    assertEquals("publishing", VideoUploadStore.merge(context, JSONObject().put("clientRequestId", "g1").put("cancelRejected", true)).getString("state"))
    VideoUploadStore.merge(context, JSONObject().put("clientRequestId", "g1").put("state", "cancelled").put("cancelPending", true))
    // The source is kept while the cancel is still pending.
    assertTrue(source.exists())
    VideoUploadStore.merge(context, JSONObject().put("clientRequestId", "g1").put("cancelPending", false))
    // Once cancelPending is cleared on a cancelled task, the source is deleted.
    assertFalse(source.exists())
    assertEquals("g1", VideoUploadStore.find(context, "g1")!!.getString("clientRequestId"))
  }
}
