/*
 * The start: does the Flutter host's part for the calls in a JSON file (-Dcalls=<file>), against
 * the upload server's stand-in on 127.0.0.1, and prints one line for each entry.
 * Run: mvn -B test -Dtest=Example -Dcalls=example/calls.json
 */
package example

import android.app.job.JobScheduler
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uploadserver.UploadServer

@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() {
    val server = UploadServer()
    val host = Host()
    host.listen()
    val calls = JSONArray(File(System.getProperty("calls") ?: "example/calls.json").readText())
    for (index in 0 until calls.length()) {
      val entry = calls.getJSONObject(index)
      if (entry.optBoolean("runJobs")) {
        val scheduler = host.context.getSystemService(JobScheduler::class.java)
        for (job in scheduler.allPendingJobs) {
          val reschedule = host.runJob(job.id, job.extras)
          if (!reschedule) scheduler.cancel(job.id)
          println("job ${job.extras.getString("key")} finished reschedule=$reschedule")
        }
        continue
      }
      val channel = entry.getString("channel")
      val method = entry.getString("method")
      val reply = host.call(channel, method, plain(entry.opt("arguments"), server.baseUrl))
      println(
        if (reply.code == null) "$channel $method -> success ${json(reply.value)}"
        else "$channel $method -> error ${reply.code} ${reply.message}",
      )
    }
    println("upload events: ${host.events}")
    server.stop()
  }

  /** JSON as the channel codec hands it on: maps, lists and plain values, with $SERVER filled in. */
  private fun plain(value: Any?, server: String): Any? = when (value) {
    is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it), server) }
    is JSONArray -> (0 until value.length()).map { plain(value.get(it), server) }
    is String -> value.replace("\$SERVER", server)
    JSONObject.NULL -> null
    else -> value
  }

  private fun json(value: Any?): String = when (value) {
    null -> "null"
    is String -> JSONObject.quote(value)
    else -> JSONObject.wrap(value).toString()
  }
}
