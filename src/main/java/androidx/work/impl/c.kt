/*
 * A Runnable that chooses one of fourteen jobs by c, reading up to four untyped payloads d, f, g
 * and m and casting each to what that case expects. Cases 1 to 3 and 5 to 12 forward the payloads
 * straight to static helpers. Case 0, case 4 and the final case do their work inline. Case 4 and
 * the final case run their work on the current thread and post every reply through a Handler, so
 * each of their paths answers the channel result on that handler.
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
    @JvmField val c: Int,
    @JvmField val d: Any?,
    @JvmField val f: Any?,
    @JvmField val g: Any?,
    @JvmField val m: Any?
) : Runnable {

    override fun run() {
        when (c) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val schedulers = d as List<Scheduler>
                // e is called on every scheduler with field a of the generational id. Only after
                // the whole loop finishes does Schedulers.b receive the configuration, the
                // database and the same list.
                for (scheduler in schedulers) {
                    scheduler.e((f as WorkGenerationalId).a)
                }
                val database = m as WorkDatabase?
                Schedulers.b(g as Configuration?, database, schedulers)
            }
            1 -> AnyThreadResult.a(d as AnyThreadResult?, f as String?, g as String?, m)
            2 -> AnyThreadSink.b(d as AnyThreadSink?, f as String?, g as String?, m)
            3 -> {
                VideoUploadPlugin.processCall(d as MethodCall?, f as VideoUploadPlugin?, g as JSONObject?, m as MethodChannel.Result?)
            }
            4 -> {
                val call = d as MethodCall
                val plugin = f as BubbleImageToolsPlugin
                val handler: Handler = plugin.handler
                val result = m as MethodChannel.Result?
                @Suppress("UNCHECKED_CAST")
                val args = g as Map<String, Any?>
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
            5 -> WebViewClientProxyApi.WebViewClientCompatImpl.t(d as WebViewClientProxyApi.WebViewClientCompatImpl?, f as WebView?, g as Message?, m as Message?)
            6 -> WebViewClientProxyApi.WebViewClientCompatImpl.h(d as WebViewClientProxyApi.WebViewClientCompatImpl?, f as WebView?, g as SslErrorHandler?, m as SslError?)
            7 -> WebViewClientProxyApi.WebViewClientCompatImpl.u(d as WebViewClientProxyApi.WebViewClientCompatImpl?, f as WebView?, g as WebResourceRequest?, m as WebResourceErrorCompat?)
            8 -> WebViewClientProxyApi.WebViewClientCompatImpl.r(d as WebViewClientProxyApi.WebViewClientCompatImpl?, f as WebView?, g as WebResourceRequest?, m as WebResourceResponse?)
            9 -> WebViewClientProxyApi.WebViewClientImpl.c(d as WebViewClientProxyApi.WebViewClientImpl?, f as WebView?, g as Message?, m as Message?)
            10 -> WebViewClientProxyApi.WebViewClientImpl.n(d as WebViewClientProxyApi.WebViewClientImpl?, f as WebView?, g as SslErrorHandler?, m as SslError?)
            11 -> WebViewClientProxyApi.WebViewClientImpl.r(d as WebViewClientProxyApi.WebViewClientImpl?, f as WebView?, g as WebResourceRequest?, m as WebResourceError?)
            12 -> WebViewClientProxyApi.WebViewClientImpl.l(d as WebViewClientProxyApi.WebViewClientImpl?, f as WebView?, g as WebResourceRequest?, m as WebResourceResponse?)
            else -> {
                // else handles every c from 13 upward.
                val audioDeviceModule = d as JavaAudioDeviceModule
                val options = f as AudioProcessingOptions?
                val mainHandler: Handler = (g as LiveKitPlugin).n
                val result = m as MethodChannel.Result?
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
