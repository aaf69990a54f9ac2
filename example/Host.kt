/*
 * The host's part, under Robolectric: the Dart side attaches both plugins through the Flutter
 * stand-in and calls their channels, and the Android side starts VideoUploadJobService for a
 * JobScheduler job. The example and the tests run the project through it.
 */
package example

import android.app.job.JobParameters
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.PersistableBundle
import com.cybetix.image_tools.BubbleImageToolsPlugin
import com.example.bubble_app.VideoUploadJobService
import com.example.bubble_app.VideoUploadPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A reply: the success value, or the error code and message. */
data class Reply(val value: Any?, val code: String? = null, val message: String? = null)

class Host {
  val context: Context = RuntimeEnvironment.getApplication()
  val messenger = BinaryMessenger()
  val binding = FlutterPlugin.FlutterPluginBinding(context, messenger)
  val upload = VideoUploadPlugin().also { it.onAttachedToEngine(binding) }
  val images = BubbleImageToolsPlugin().also { it.onAttachedToEngine(binding) }
  var events = 0

  /** Listens on the upload event channel, counting the events. */
  fun listen() = messenger.listen("bubble_app/video_upload/events", object : EventChannel.EventSink {
    override fun success(event: Any?) { events++ }
    override fun endOfStream() {}
  })

  fun call(channel: String, method: String, arguments: Any?): Reply {
    var reply: Reply? = null
    messenger.send(channel, method, arguments, replyTo { reply = it })
    await { reply != null }
    return reply!!
  }

  fun upload(method: String, arguments: Any? = null) = call("bubble_app/video_upload", method, arguments)

  fun image(method: String, arguments: Any?) = call("bubble/image_tools", method, arguments)

  /** Starts the job as Android does, waits for jobFinished and answers whether it asked for a reschedule. */
  fun runJob(id: Int, extras: PersistableBundle): Boolean {
    val service = Robolectric.setupService(VideoUploadJobService::class.java)
    service.onBind(Intent())
    if (!service.onStartJob(jobParameters(id, extras))) return false
    await { shadowOf(service).isJobFinished }
    return shadowOf(service).isRescheduleNeeded
  }
}

/** A method channel result that hands each answer to the block as a Reply. */
fun replyTo(block: (Reply) -> Unit) = object : MethodChannel.Result {
  override fun success(result: Any?) = block(Reply(result))
  override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = block(Reply(null, errorCode, errorMessage))
  override fun notImplemented() = block(Reply(null, "notImplemented", null))
}

/** Builds the parameters the system hands a job: its id and extras, the rest left empty. */
fun jobParameters(id: Int, extras: PersistableBundle): JobParameters {
  val constructor = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }
  var ints = 0
  val values = constructor.parameterTypes.map {
    when (it) {
      Int::class.java -> if (ints++ == 0) id else 0
      Boolean::class.java -> false
      PersistableBundle::class.java -> extras
      else -> null
    }
  }
  return constructor.newInstance(*values.toTypedArray()) as JobParameters
}

/** Runs the main looper until the condition holds, for at most 30 seconds. */
fun await(condition: () -> Boolean) {
  val deadline = System.currentTimeMillis() + 30_000
  while (!condition()) {
    check(System.currentTimeMillis() < deadline) { "timed out" }
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(2)
  }
}
