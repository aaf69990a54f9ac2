/*
 * Drives the dispatch and reply classes directly, without going through the channels, and checks
 * what each one hands on. Every answer goes through replyTo into the shared replies list, so
 * assertions read codes, messages and values by index. Tests that reach the plugins build a Host
 * first, because building it attaches both plugins. JUnit makes a new instance for each test, so
 * every test starts with an empty list.
 */
package androidx.work.impl

import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.datastore.core.MulticastFileObserver
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.impl.model.WorkGenerationalId
import com.dexterous.flutterlocalnotifications.ForegroundServiceStartParameter
import com.example.bubble_app.ErrorReplyTask
import com.example.bubble_app.MapReplyTask
import com.example.bubble_app.VideoEditorCallable
import dev.fluttercommunity.plus.share.Share
import example.Host
import example.Reply
import example.await
import example.replyTo
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import kotlinx.coroutines.android.HandlerContext
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DispatchTest {
  private val replies = ArrayList<Reply>()
  /**
   * Each answer from any task in these tests is added here as a Reply, so the indexes follow the
   * order in which answers arrive.
   */
  private val result = replyTo { replies.add(it) }

  @Test fun errorReplyTaskPicksThePluginReply() {
    // Actions 0 to 4 each choose one error code. An exception with no message gets that code's
    // fallback text, and action -1 is expected to answer with the same code as action 4.
    for (action in 0..4) ErrorReplyTask(result, Exception("boom"), action).run()
    ErrorReplyTask(result, Exception(), 0).run()
    ErrorReplyTask(result, Exception(), -1).run()
    assertEquals(
      listOf("VIDEO_THUMBNAIL", "VIDEO_COMPRESS", "VIDEO_EXPORT", "VIDEO_UPLOAD", "PHOTO_PROCESSING", "VIDEO_THUMBNAIL", "PHOTO_PROCESSING"),
      replies.map { it.code },
    )
    // Of the seven replies, the fifth keeps its exception message. The last two carry fallback
    // texts because their exceptions have no message.
    assertEquals(listOf("boom", "無法產生影片縮圖，請重試", "無法處理圖片，請重試"), replies.drop(4).map { it.message })
  }

  @Test fun mapReplyAndExportReply() {
    MapReplyTask(result, mapOf("a" to 1), 0).run()
    MapReplyTask(result, mapOf("a" to 2), 5).run()
    // The expected answers follow finishExportReply. The JSON text becomes the map, and "path" is
    // added only when the first argument is true. Text that is not a JSON object gives a
    // VIDEO_EXPORT error with a null value.
    androidx.core.content.res.b(11, VideoEditorCallable(true, "/v.mp4", null, result, """{"a":3}""")).run()
    VideoEditorCallable(false, "/v.mp4", null, result, """{"a":4}""").invoke()
    VideoEditorCallable(true, "/v.mp4", null, result, "not json").invoke()
    assertEquals(
      listOf(mapOf("a" to 1), mapOf("a" to 2), mapOf("a" to 3, "path" to "/v.mp4"), mapOf("a" to 4), null),
      replies.map { it.value },
    )
    assertEquals("VIDEO_EXPORT", replies.last().code)
  }

  @Test fun workImplCRunsUploadAndImageCalls() {
    val host = Host()
    c(3, MethodCall("tasks", null), host.upload, JSONObject().put("owner", "alice"), result).run()
    val image = com.cybetix.image_tools.file(com.cybetix.image_tools.gif, ".gif").path
    c(4, MethodCall("metadata", null), host.images, mapOf("path" to image), result).run()
    c(4, MethodCall("tile", null), host.images, mapOf("path" to image), result).run()
    c(4, MethodCall("crop", null), host.images, mapOf("path" to image), result).run()
    c(13, org.webrtc.audio.JavaAudioDeviceModule(), null, io.livekit.plugin.LiveKitPlugin(Handler(Looper.getMainLooper())), result).run()
    // Some answers come later, so the main looper runs until all five are in. The indexes below
    // assume they arrive in the order they were sent.
    await { replies.size == 5 }
    assertEquals(emptyList<Any>(), replies[0].value)
    assertEquals(2, (replies[1].value as Map<*, *>)["frames"])
    assertEquals("PHOTO_PROCESSING", replies[2].code)
    assertEquals("notImplemented", replies[3].code)
    assertEquals(Reply(null), replies[4])
    val cancelled = ArrayList<String>()
    // The stub records each id it receives. The scheduler is listed twice, so the id is expected
    // twice.
    val scheduler = object : Scheduler {
      override fun e(workSpecId: String) { cancelled.add(workSpecId) }
    }
    c(0, listOf(scheduler, scheduler), WorkGenerationalId("w"), null, null).run()
    assertEquals(listOf("w", "w"), cancelled)
  }

  @Test fun otherDispatchClassesHandOn() {
    val host = Host()
    assertEquals("${host.context.packageName}.flutter.share_provider", d_2(3, Share(host.context, null)).invoke())
    val owner = ProcessLifecycleOwner()
    androidx.core.content.res.b(1, owner).run()
    assertTrue(owner.f && owner.g)
    val pausing = ProcessLifecycleOwner().apply { c = 1 }
    androidx.core.content.res.b(1, pausing).run()
    assertTrue(pausing.f && !pausing.g)
    androidx.core.content.res.b(6, null).run()
    var ended = false
    androidx.core.content.res.b(10, object : EventChannel.EventSink {
      override fun success(event: Any?) {}
      override fun endOfStream() { ended = true }
    }).run()
    assertTrue(ended)
    // A failing close is logged, never thrown; an interrupted one sets the flag again.
    com.google.common.util.concurrent.b { throw InterruptedException() }.run()
    // Thread.interrupted both reads and clears the flag, so the flag set here does not carry over
    // to later tests on this thread.
    assertTrue(Thread.interrupted())
    val observer = MulticastFileObserver(host.context.filesDir.path).apply { a.add { } }
    // The observer is put in the shared map under "settings", so disposing is expected to remove
    // that entry.
    MulticastFileObserver.c["settings"] = observer
    androidx.datastore.core.a_2(0, "settings", observer.a.first()).dispose()
    assertFalse(MulticastFileObserver.c.containsKey("settings"))
    var ran = false
    val handler = Handler(Looper.getMainLooper())
    val task = Runnable { ran = true }
    handler.post(task)
    androidx.datastore.core.a_2(1, HandlerContext(handler), task).dispose()
    await { true }
    assertFalse(ran)
    var worked = false
    // The executor runs each block at once on the calling thread, so worked is already true when
    // the call returns.
    assertEquals(Unit, androidx.work.a_2({ it.run() }, { worked = true }).b(CallbackToFutureAdapter.Completer()))
    assertTrue(worked)
    val parameter = ForegroundServiceStartParameter()
    val intent = Intent().putExtra(ForegroundServiceStartParameter::class.java.name, parameter)
    // assertSame checks that the very instance stored as an extra comes back, not just an equal
    // copy.
    assertSame(parameter, com.zalvevio.permissionhandler.b.i(intent))
  }
}
