// Replacement for the app's upload server (the back end, not to be had): serves parts, complete
// and cancel for any upload id under /uploads/<id> on 127.0.0.1, checking tokens and digests.
// Started only by the example and the tests.
package uploadserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.TreeMap
import org.json.JSONObject

/**
 * The first request for an id fixes that id's bearer token, and any later request with a different
 * token gets 401. A part is stored under its number once its hex SHA-256 header matches the body.
 * Complete needs the parts listed as 1 to n, with no others stored, each matching the stored size
 * and digest; it then joins them in number order. A repeated complete just answers publishing, and
 * a cancel after joining gets 409.
 */
class UploadServer(port: Int = 0) {
  private class Upload(val token: String) {
    val parts = TreeMap<Int, ByteArray>()
    var joined: ByteArray? = null
  }

  private val uploads = HashMap<String, Upload>()
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
    createContext("/uploads/") { exchange -> exchange.use { answer(it) } }
    start()
  }

  /** The base URL: uploadUrl is `<base>/uploads/<id>/parts`, apiBaseUrl is `<base>`. */
  val baseUrl = "http://127.0.0.1:${server.address.port}"

  /** The joined bytes of a completed upload, or null. */
  @Synchronized fun uploaded(id: String): ByteArray? = uploads[id]?.joined

  fun stop() = server.stop(0)

  @Synchronized
  private fun answer(exchange: HttpExchange) {
    val path = exchange.requestURI.path.removePrefix("/uploads/").split("/")
    val body = exchange.requestBody.readBytes()
    val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ").orEmpty()
    if (path.size != 2 || path[0].isEmpty()) return reply(exchange, 404, "message", "找不到路徑")
    val upload = uploads.getOrPut(path[0]) { Upload(token) }
    if (upload.token != token) return reply(exchange, 401, "message", "上傳憑證無效")
    when ("${exchange.requestMethod} ${path[1]}") {
      "PUT parts" -> {
        val number = exchange.requestURI.query.orEmpty().removePrefix("partNumber=").toIntOrNull()
        if (number == null || number < 1) return reply(exchange, 400, "message", "分段編號無效")
        if (exchange.requestHeaders.getFirst("X-Content-SHA256") != sha256(body)) {
          return reply(exchange, 400, "message", "分段內容校驗失敗")
        }
        upload.parts[number] = body
        reply(exchange, 200, "number", number)
      }
      "POST complete" -> {
        if (upload.joined == null) {
          val listed = JSONObject(String(body, Charsets.UTF_8)).getJSONArray("parts")
          val complete = listed.length() > 0 && (0 until listed.length()).all {
            val part = listed.getJSONObject(it)
            val stored = upload.parts[it + 1]
            part.getInt("number") == it + 1 && stored != null &&
              part.getLong("size") == stored.size.toLong() && part.getString("sha256") == sha256(stored)
          }
          if (!complete || listed.length() != upload.parts.size) return reply(exchange, 400, "message", "分段不完整")
          upload.joined = ByteArrayOutputStream().apply { upload.parts.values.forEach(::write) }.toByteArray()
        }
        reply(exchange, 200, "state", "publishing")
      }
      "POST cancel" -> {
        if (upload.joined != null) return reply(exchange, 409, "state", "publishing")
        upload.parts.clear()
        reply(exchange, 200, "state", "cancelled")
      }
      else -> reply(exchange, 404, "message", "找不到路徑")
    }
  }

  private fun reply(exchange: HttpExchange, code: Int, key: String, value: Any) {
    val bytes = JSONObject().put(key, value).toString().toByteArray(Charsets.UTF_8)
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(code, bytes.size.toLong())
    exchange.responseBody.write(bytes)
  }

  private fun sha256(bytes: ByteArray) =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
