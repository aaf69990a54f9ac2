/*
 * Checks the background upload path under Robolectric: the JobScheduler service, the WorkManager
 * worker, the upload engine and the part reader, each driven against a local HTTP server. Tests
 * set the active owner, enqueue a task through the shared Host, start a run and then read the
 * stored task JSON back through host.task. The answering helper gives a server that replies with
 * one fixed status, while withServer gives one whose received bytes can be read back per upload
 * id. Run results carry meaning: onStartJob's value says whether work goes on in the background,
 * and VideoUploadEngine.run's value says whether the task needs no further run.
 */
package com.example.bubble_app

import android.app.job.JobParameters
import android.content.Context
import android.os.PersistableBundle
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.sun.net.httpserver.HttpServer
import example.Host
import example.await
import example.jobParameters
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowJobScheduler

@RunWith(RobolectricTestRunner::class)
class UploadJobTest {
  /**
   * JUnit builds a new test instance for each test method, so every test starts with its own Host.
   */
  private val host = Host()

  /** A server whose every answer is the given status, calling back on each request first. */
  private fun <T> answering(status: Int, onRequest: () -> Unit = {}, block: (String) -> T): T {
    // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { exchange ->
      onRequest()
      // The request body is read and dropped; only the status and message matter here.
      exchange.requestBody.readBytes()
      // For status 400 the body is {"message":"busy 400"}, which engineBranches expects as the
      // stored error message.
      val body = """{"message":"busy $status"}""".toByteArray()
      exchange.sendResponseHeaders(status, body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
    server.start()
    try {
      // The block receives the base URL with the port the system chose.
      return block("http://127.0.0.1:${server.address.port}")
    } finally {
      // Sits in finally, so a failing assertion still shuts the server down; stop(0) does not wait
      // for open exchanges.
      server.stop(0)
    }
  }

  @Test fun jobUploadsEveryPartAndCompletes() = withServer { server ->
    host.owner("alice")
    val video = bytes(2500)
    host.enqueue(server.baseUrl, "a1", video)
    assertFalse(host.runJobFor("a1"))
    val task = host.task("a1")
    assertEquals("publishing", task.getString("state"))
    assertEquals(2500L, task.getLong("uploadedBytes"))
    assertEquals(3, task.getJSONArray("parts").length())
    assertArrayEquals(video, server.uploaded("up-a1"))
    // A job without a key does nothing.
    assertFalse(Robolectric.setupService(VideoUploadJobService::class.java).onStartJob(jobParameters(1, PersistableBundle())))
  }

  @Test fun stopRaisesTheFlagAndAUserStopFailsTheTask() {
    host.owner("alice")
    // Assigned before the job starts, so it is already set when the server callback passes it to
    // onStopJob.
    lateinit var params: JobParameters
    // One service instance gets both onStartJob and the onStopJob call from the server thread, so
    // the stop reaches the running upload.
    val service = Robolectric.setupService(VideoUploadJobService::class.java)
    val stopped = answering(200, onRequest = { service.onStopJob(params) }) { server ->
      host.enqueue(server, "s1", bytes(2500))
      params = jobParameters(7, PersistableBundle().apply { putString("key", "s1") })
      // The first part's request stops the job: the raised flag ends the run before the next part.
      service.onBind(android.content.Intent())
      // True means the upload goes on in the background, which is why the test then waits for
      // jobFinished.
      assertTrue(service.onStartJob(params))
      await { shadowOf(service).isJobFinished }
      // The block returns the reschedule flag that the service passed to jobFinished.
      shadowOf(service).isRescheduleNeeded
    }
    assertTrue(stopped)
    // Only the first part is recorded, because the stop came before the second part was sent.
    assertEquals(1, host.task("s1").getJSONArray("parts").length())
    // The first stop only asked for a reschedule; only a stop marked as coming from the user fails
    // the task.
    params.setStopReason(JobParameters.STOP_REASON_USER, 0, "user")
    // After a user stop no reschedule is requested, yet the failure is still marked retryable.
    assertFalse(service.onStopJob(params))
    val task = host.task("s1")
    assertEquals("failed", task.getString("state"))
    assertTrue(task.getJSONObject("error").getBoolean("retryable"))
  }

  @Test fun cancelPendingTellsTheServer() = withServer { server ->
    host.owner("alice")
    // enqueue returns a file, and the cancel run deletes it once the server has taken the cancel.
    val accepted = host.enqueue(server.baseUrl, "c1", bytes(1500))
    // The cancel is recorded before any run, so the single job run reports it to the server and
    // clears cancelPending.
    host.upload("cancel", mapOf("id" to "c1"))
    assertFalse(host.runJobFor("c1"))
    assertFalse(host.task("c1").getBoolean("cancelPending"))
    assertFalse(accepted.exists())
    // An upload completed already keeps its state: 409.
    host.enqueue(server.baseUrl, "c2", bytes(1500))
    // c2 is run to publishing first; the later cancel is refused by the server, so the state stays
    // and cancelRejected is set.
    host.runJobFor("c2")
    host.upload("cancel", mapOf("id" to "c2"))
    host.runJobFor("c2")
    val rejected = host.task("c2")
    assertTrue(rejected.getBoolean("cancelRejected"))
    assertEquals("publishing", rejected.getString("state"))
  }

  @Test fun workManagerRunsTheUploadWhenTheJobIsRefused() = withServer { server ->
    host.owner("alice")
    val scheduler = shadowOf(host.jobs) as ShadowJobScheduler
    // Mirrors the scheduler's job id for key w1: "w1".hashCode() is 3738 (0xE9A), its low 24 bits
    // are kept and ORed in, giving 0x56000E9A; failing that id makes the scheduling fall back to
    // WorkManager.
    scheduler.failOnJob(0x56000000 or ("w1".hashCode() and 0x00FFFFFF))
    host.enqueue(server.baseUrl, "w1", bytes(1200))
    // Polled, because the WorkManager run happens on its own thread.
    await { host.task("w1").getString("state") == "publishing" }
    assertNotNull(server.uploaded("up-w1"))
  }

  @Test fun workerRetriesARunThatStoppedEarly() {
    host.owner("alice")
    // No test server is started at this address, so the run cannot upload the part.
    host.enqueue("http://127.0.0.1:9", "r1", bytes(100))
    val worker = VideoUploadWorker(host.context, WorkerParameters(workDataOf("key" to "r1"), 0))
    // A run that ended early asks WorkManager for a retry, not a failure.
    assertTrue(worker.doWork() is ListenableWorker.Result.Retry)
  }

  @Test fun schedulerCancelStopsTheJobAndRaisesTheFlag() {
    host.owner("alice")
    host.enqueue("http://127.0.0.1:9", "k1", bytes(100))
    val flag = java.util.concurrent.atomic.AtomicBoolean()
    // Places a flag under k1 in the engine's shared cancel map; cancel must raise it and also drop
    // the pending job.
    VideoUploadEngine.cancelled["k1"] = flag
    VideoUploadScheduler.cancel(host.context, "k1")
    assertTrue(flag.get())
    assertTrue(host.jobs.allPendingJobs.isEmpty())
    // Building the notification must also register the video_upload channel with the
    // NotificationManager.
    val notification = VideoUploadScheduler.notification(host.context)
    assertEquals("video_upload", notification.channelId)
    assertNotNull(host.context.getSystemService(android.app.NotificationManager::class.java).getNotificationChannel("video_upload"))
  }

  @Test fun engineBranches() {
    host.owner("alice")
    // 5xx: run again later, the task unchanged.
    answering(503) { server ->
      host.enqueue(server, "e1", bytes(100))
      // False only for this 5xx case; every final outcome below, including an unknown key, returns
      // true.
      assertFalse(VideoUploadEngine.run(host.context, "e1"))
      assertEquals("uploading", host.task("e1").getString("state"))
    }
    // 4xx: failed and retryable, with the server's message.
    answering(400) { server ->
      host.enqueue(server, "e2", bytes(100))
      assertTrue(VideoUploadEngine.run(host.context, "e2"))
      val error = host.task("e2").getJSONObject("error")
      // The message comes from the JSON body the answering server wrote for status 400.
      assertEquals("busy 400", error.getString("message"))
      assertTrue(error.getBoolean("retryable"))
    }
    withServer { server ->
      // Another token for the same upload id: 401, failed.
      host.enqueue(server.baseUrl, "e3", bytes(100), token = "first")
      assertTrue(VideoUploadEngine.run(host.context, "e3"))
      host.enqueue(server.baseUrl, "e3", bytes(100), token = "second")
      assertTrue(VideoUploadEngine.run(host.context, "e3"))
      assertEquals("failed", host.task("e3").getString("state"))
      // A changed source: failed for good.
      host.enqueue(server.baseUrl, "e4", bytes(100)).appendBytes(byteArrayOf(1))
      assertTrue(VideoUploadEngine.run(host.context, "e4"))
      val error = host.task("e4").getJSONObject("error")
      assertEquals("視頻來源已改變，請重新選取", error.getString("message"))
      assertFalse(error.getBoolean("retryable"))
      // Another owner's task is not its turn; an unknown key has nothing to run.
      host.enqueue(server.baseUrl, "e5", bytes(100))
      host.owner("bob")
      // The run still returns true, yet nothing for e5 reaches the server while bob is the active
      // owner.
      assertTrue(VideoUploadEngine.run(host.context, "e5"))
      assertNull(server.uploaded("up-e5"))
      assertTrue(VideoUploadEngine.run(host.context, "missing"))
    }
  }

  @Test fun partSlicesAndChecks() {
    val file = File.createTempFile("part", ".bin").apply { writeBytes(bytes(12)) }
    // Args are file size 12, part size 5, part 3: part 3 starts at (3 - 1) * 5 = 10 and holds the
    // last 12 - 10 = 2 bytes.
    assertArrayEquals(bytes(12).copyOfRange(10, 12), VideoUploadPart.read(file, 12, 5, 3))
    // Part 4 would start at 15, past the 12 bytes; part 0 and a part size of 0 are out of range; a
    // declared size of 13 differs from the file's 12 bytes.
    for (bad in listOf({ VideoUploadPart.read(file, 12, 5, 4) }, { VideoUploadPart.read(file, 12, 0, 1) },
      { VideoUploadPart.read(file, 12, 5, 0) }, { VideoUploadPart.read(file, 13, 5, 1) })) {
      assertTrue(runCatching(bad).exceptionOrNull() is IllegalArgumentException)
    }
    // The well-known SHA-256 digest of "abc", written as lowercase hex.
    assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", VideoUploadPart.sha256("abc".toByteArray()))
  }
}
