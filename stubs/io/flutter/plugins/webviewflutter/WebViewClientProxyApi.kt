// Plain stand-in for webview_flutter's WebView client callbacks that androidx.work.impl.c
// forwards to.
package io.flutter.plugins.webviewflutter

import android.net.http.SslError
import android.os.Message
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.webkit.WebResourceErrorCompat

/**
 * Every static method in both nested classes has an empty body and ignores its client, view and
 * other arguments, so any call forwarded here does nothing.
 */
class WebViewClientProxyApi {
  class WebViewClientCompatImpl {
    companion object {
      @JvmStatic fun t(client: WebViewClientCompatImpl?, view: WebView?, dontResend: Message?, resend: Message?) {}
      @JvmStatic fun h(client: WebViewClientCompatImpl?, view: WebView?, handler: SslErrorHandler?, error: SslError?) {}
      @JvmStatic fun u(client: WebViewClientCompatImpl?, view: WebView?, request: WebResourceRequest?, error: WebResourceErrorCompat?) {}
      @JvmStatic fun r(client: WebViewClientCompatImpl?, view: WebView?, request: WebResourceRequest?, response: WebResourceResponse?) {}
    }
  }

  class WebViewClientImpl {
    companion object {
      @JvmStatic fun c(client: WebViewClientImpl?, view: WebView?, dontResend: Message?, resend: Message?) {}
      @JvmStatic fun n(client: WebViewClientImpl?, view: WebView?, handler: SslErrorHandler?, error: SslError?) {}
      @JvmStatic fun r(client: WebViewClientImpl?, view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {}
      @JvmStatic fun l(client: WebViewClientImpl?, view: WebView?, request: WebResourceRequest?, response: WebResourceResponse?) {}
    }
  }
}
