/*
 * A Runnable that chooses one of fourteen jobs by action, reading up to four untyped payloads
 * first, second, third and fourth, and casting each to what that case expects. Cases 1 to 3 and 5
 * to 12 forward the payloads straight to static helpers. Case 0, case 4 and the final case do their
 * work inline. Case 4 and the final case run their work on the current thread and post every reply
 * through a Handler, so each of their paths answers the channel result on that handler.
 */
package androidx.work.impl

import android.net.http.SslError
import android.os.Handler
import android.os.Message
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.webkit.WebResourceErrorCompat
import androidx.work.Configuration
import androidx.work.impl.model.WorkGenerationalId
import com.cybetix.image_tools.BubbleImageToolsPlugin
import com.cloudwebrtc.webrtc.utils.AnyThreadResult
import com.cloudwebrtc.webrtc.utils.AnyThreadSink
import com.example.bubble_app.ErrorReplyTask
import com.example.bubble_app.MapReplyTask
import com.example.bubble_app.VideoUploadPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi
import io.livekit.plugin.LiveKitPlugin
import org.json.JSONObject
import org.webrtc.audio.AudioProcessingOptions
import org.webrtc.audio.JavaAudioDeviceModule

class c(
    @JvmField val action: Int,
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val fourth: Any?
) : Runnable {

    override fun run() {
        when (action) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val schedulers = first as List<Scheduler>
                // e is called on every scheduler with field a of the generational id. Only after
                // the whole loop finishes does Schedulers.b receive the configuration, the
                // database and the same list.
                for (scheduler in schedulers) {
                    scheduler.e((second as WorkGenerationalId).a)
                }
                val database = fourth as WorkDatabase?
                Schedulers.b(third as Configuration?, database, schedulers)
            }
            1 -> AnyThreadResult.a(first as AnyThreadResult?, second as String?, third as String?, fourth)
            2 -> AnyThreadSink.b(first as AnyThreadSink?, second as String?, third as String?, fourth)
            3 -> {
                VideoUploadPlugin.processCall(first as MethodCall?, second as VideoUploadPlugin?, third as JSONObject?, fourth as MethodChannel.Result?)
            }
            4 -> {
                val call = first as MethodCall
                val plugin = second as BubbleImageToolsPlugin
                val handler: Handler = plugin.handler
                val result = fourth as MethodChannel.Result?
                @Suppress("UNCHECKED_CAST")
                val args = third as Map<String, Any?>
                // render, metadata and tile each produce a reply that is posted as a MapReplyTask.
                // Any other method name, including null, posts a_2 with the result and 7, then
                // returns without a map reply.
                try {
                    val reply = when (call.method) {
                        "render" -> plugin.renderImage(args)
                        "metadata" -> plugin.getImageInfo(args["path"] as String)
                        "tile" -> plugin.exportRegion(args)
                        else -> {
                            // Unknown or missing method name.
                            handler.post(com.cloudwebrtc.webrtc.utils.a_2(result, 7))
                            return
                        }
                    }
                    handler.post(MapReplyTask(result, reply, 1))
                } catch (e: Exception) {
                    handler.post(ErrorReplyTask(result, e, 4))
                } catch (e: OutOfMemoryError) {
                    handler.post(com.cloudwebrtc.webrtc.utils.a_2(result, 6))
                }
            }
            // Cases 5 to 12 pass all four payloads positionally to the helper. The casts are
            // nullable, so a null payload reaches the helper as null instead of failing here.
            5 -> WebViewClientProxyApi.WebViewClientCompatImpl.t(first as WebViewClientProxyApi.WebViewClientCompatImpl?, second as WebView?, third as Message?, fourth as Message?)
            6 -> WebViewClientProxyApi.WebViewClientCompatImpl.h(first as WebViewClientProxyApi.WebViewClientCompatImpl?, second as WebView?, third as SslErrorHandler?, fourth as SslError?)
            7 -> WebViewClientProxyApi.WebViewClientCompatImpl.u(first as WebViewClientProxyApi.WebViewClientCompatImpl?, second as WebView?, third as WebResourceRequest?, fourth as WebResourceErrorCompat?)
            8 -> WebViewClientProxyApi.WebViewClientCompatImpl.r(first as WebViewClientProxyApi.WebViewClientCompatImpl?, second as WebView?, third as WebResourceRequest?, fourth as WebResourceResponse?)
            9 -> WebViewClientProxyApi.WebViewClientImpl.c(first as WebViewClientProxyApi.WebViewClientImpl?, second as WebView?, third as Message?, fourth as Message?)
            10 -> WebViewClientProxyApi.WebViewClientImpl.n(first as WebViewClientProxyApi.WebViewClientImpl?, second as WebView?, third as SslErrorHandler?, fourth as SslError?)
            11 -> WebViewClientProxyApi.WebViewClientImpl.r(first as WebViewClientProxyApi.WebViewClientImpl?, second as WebView?, third as WebResourceRequest?, fourth as WebResourceError?)
            12 -> WebViewClientProxyApi.WebViewClientImpl.l(first as WebViewClientProxyApi.WebViewClientImpl?, second as WebView?, third as WebResourceRequest?, fourth as WebResourceResponse?)
            else -> {
                // else handles every action from 13 upward.
                val audioDeviceModule = first as JavaAudioDeviceModule
                val options = second as AudioProcessingOptions?
                val mainHandler: Handler = (third as LiveKitPlugin).n
                val result = fourth as MethodChannel.Result?
                try {
                    audioDeviceModule.prewarmRecording(options)
                    mainHandler.post(com.cloudwebrtc.webrtc.utils.a_2(result, 8))
                } catch (e: Throwable) {
                    mainHandler.post(io.livekit.plugin.e_2(result, e, 0))
                }
            }
        }
    }
}
