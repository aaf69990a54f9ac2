/*
 * A Runnable whose run picks one of sixteen unrelated actions by the integer action, casting the
 * single payload to the type that action expects. Nothing else is stored, so the caller fixes the
 * action when it builds the object and then hands it to whichever executor or handler should run
 * it. A mismatched action and payload pairing fails with a cast exception only when run executes,
 * never at construction. The coroutine resolver in androidx/work/a_2.kt builds case 6 to cancel a
 * job when its future is cancelled.
 */
package androidx.core.content.res

import android.net.ConnectivityManager
import androidx.core.util.Consumer
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector
import androidx.media3.exoplayer.smoothstreaming.SsMediaSource
import androidx.window.area.WindowAreaControllerImpl
import androidx.window.layout.WindowLayoutInfo
import com.airbnb.lottie.LottieTask
import com.airbnb.lottie.utils.Utils
import com.cloudwebrtc.webrtc.record.FrameCapturer
import com.example.bubble_app.VideoEditorCallable
import com.example.bubble_app.VideoEditorPlugin
import com.ryanheise.just_audio.AudioPlayer
import dev.fluttercommunity.plus.connectivity.Connectivity
import dev.fluttercommunity.plus.connectivity.ConnectivityBroadcastReceiver
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.platform.PlatformViewsController
import io.livekit.plugin.Visualizer
import java.io.ByteArrayInputStream
import kotlinx.coroutines.Job

// Runs one of several small tasks; [action] selects the task and [payload] is its target.
class b(@JvmField val action: Int, @JvmField val payload: Any?) : Runnable {

    override fun run() {
        when (action) {
            0 -> {
                payload as ResourcesCompat.FontCallback
            }
            1 -> {
                val owner = payload as ProcessLifecycleOwner
                val counter = owner.d
                val lifecycleRegistry: LifecycleRegistry = owner.n
                // Two-stage step: a zero counter d sets f and dispatches ON_PAUSE, then a zero c
                // with f set dispatches ON_STOP and sets g. With d=0 and c=0, one run emits
                // ON_PAUSE followed by ON_STOP in that order. With d=0 and c=1, only ON_PAUSE is
                // emitted.
                if (counter == 0) {
                    owner.f = true
                    lifecycleRegistry.f(Lifecycle.Event.ON_PAUSE)
                }
                // f may already be true from an earlier run, so ON_STOP can be dispatched here
                // even when d is no longer zero.
                if (owner.c == 0 && owner.f) {
                    lifecycleRegistry.f(Lifecycle.Event.ON_STOP)
                    owner.g = true
                }
            }
            2 -> {
                val analyticsCollector = payload as DefaultAnalyticsCollector
                val eventTime = analyticsCollector.w()
                analyticsCollector.I(eventTime, 1028, androidx.media3.common.a_2(eventTime, 12))
                analyticsCollector.n.d()
            }
            3 -> {
                (payload as SsMediaSource).n0()
            }
            4 -> {
                (payload as WindowAreaControllerImpl.RearDisplaySessionConsumer).d.c()
            }
            5 -> {
                (payload as Consumer<WindowLayoutInfo>).accept(WindowLayoutInfo(emptyList()))
            }
            6 -> {
                // payload may be null, for example when the coroutine context given to
                // androidx/work/a_2.kt holds no Job. In that case run does nothing; otherwise a is
                // called with null.
                val job = payload as Job?
                if (job != null) {
                    job.a(null)
                }
            }
            7 -> {
                Utils.a(payload as ByteArrayInputStream?)
            }
            8 -> {
                (payload as LottieTask<*>).a()
            }
            9 -> FrameCapturer.a(payload as FrameCapturer?)
            10 -> (payload as EventChannel.EventSink).endOfStream()
            11 -> VideoEditorPlugin.runTask(payload as VideoEditorCallable?)
            12 -> {
                val observerRenderer = payload as AudioPlayer.ObserverRenderer
                val audioPlayer = observerRenderer.`this$0`
                if (audioPlayer.j0()) {
                    audioPlayer.w()
                }
            }
            13 -> {
                val connectivityBroadcastReceiver = payload as ConnectivityBroadcastReceiver
                val eventSink = connectivityBroadcastReceiver.d
                val connectivityManager: ConnectivityManager = connectivityBroadcastReceiver.c.a
                // The active network's capabilities are read at run time, not when the Runnable
                // was built. Each run sends exactly one success event to the sink.
                eventSink.success(Connectivity.a(connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)))
            }
            14 -> PlatformViewsController.b(payload as PlatformViewsController?)
            else -> {
                // else covers every action outside 0 to 14, not only 15. When the sink m is null,
                // the value q is dropped and nothing is sent.
                val visualizer = payload as Visualizer
                val eventSink = visualizer.m
                if (eventSink != null) {
                    eventSink.success(visualizer.q)
                }
            }
        }
    }
}
