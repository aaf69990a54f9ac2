/*
 * Persists each upload task as a JSON file named by its clientRequestId in the no-backup
 * directory. After every write, it signals a Flutter event sink on the main thread. prepare copies
 * the chosen video into the task's own folder and writes the first record. merge then folds later
 * updates into that record, recomputes uploadedBytes from the parts, and deletes the copied video
 * once the task ends. Reads and writes synchronize on this object, so merge's read-modify-write
 * cannot interleave with another synchronized call.
 */
package com.example.bubble_app

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.EventChannel
import java.io.File
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object VideoUploadStore {
    var sink: EventChannel.EventSink? = null

    private fun notifySinkSuccess() {
        // The event carries no payload; listeners must re-read the tasks.
        sink?.success(null)
    }

    private fun root(context: Context) =
        File(context.noBackupFilesDir, "video_uploads").also { it.mkdirs() }

    fun active(context: Context, task: JSONObject): Boolean {
        val owner = context.getSharedPreferences("video_upload", Context.MODE_PRIVATE)
            .getString("owner", "")
        // A task is active only if its owner matches the stored owner and it is still uploading.
        return task.optString("owner") == owner && task.optString("state") == "uploading"
    }

    @Synchronized fun all(context: Context): List<JSONObject> =
        root(context).listFiles()?.filter { it.extension == "json" }
            ?.mapNotNull { runCatching { JSONObject(it.readText()) }.getOrNull() }
            ?: emptyList()

    fun cleanup(task: JSONObject) {
        task.optString("sourcePath").takeIf { it.isNotEmpty() }?.let {
            // Deleting the parent removes the whole task folder made by prepare, while the JSON
            // record in the root survives.
            File(it).parentFile?.deleteRecursively()
        }
    }

    @Synchronized fun find(context: Context, id: String): JSONObject? = all(context).find {
        // Either the server id or the client id matches; the first match in listing order wins.
        it.optString("id") == id || it.optString("clientRequestId") == id
    }

    @Synchronized
    @Throws(IOException::class, JSONException::class)
    fun merge(context: Context, incoming: JSONObject): JSONObject {
        // With no stored record, merge creates one.
        val current = find(context, incoming.getString("clientRequestId")) ?: JSONObject()
        // Incoming fields overwrite stored ones; fields it lacks are kept.
        incoming.keys().forEach { current.put(it, incoming.get(it)) }
        if (current.optBoolean("cancelRejected") && current.optString("state") == "uploading")
            current.put("state", "publishing")
        val parts = current.optJSONArray("parts") ?: JSONArray()
        // This overrides any incoming value: parts of 5 MB and 3 MB give 8 MB, and no parts gives
        // 0.
        current.put("uploadedBytes", (0 until parts.length()).sumOf {
            parts.getJSONObject(it).optLong("size")
        })
        save(context, current)
        // Cleanup runs only after the record is saved, and only for a finished state with no
        // cancel pending.
        if (current.optString("state") in listOf("published", "cancelled") &&
            !current.optBoolean("cancelPending")
        ) cleanup(current)
        return current
    }

    @Throws(IOException::class, JSONException::class)
    fun prepare(context: Context, args: JSONObject): JSONObject {
        val source = File(args.getString("sourcePath"))
        require(source.isFile && source.length() > 0) { "找不到視頻檔案，請重新選取" }
        require(source.length() <= args.getLong("maxBytes")) { "視頻檔案超過大小上限" }
        val taskDir = File(root(context), args.getString("clientRequestId")).also { it.mkdirs() }
        // A 32 MiB margin is required, so a 100 MiB video needs more than 132 MiB free.
        require(taskDir.usableSpace > source.length() + 32 * 1024 * 1024) {
            "裝置空間不足，請釋放空間後再試"
        }
        val copy = File(taskDir, "source")
        source.inputStream().use { input ->
            copy.outputStream().use { output ->
                input.copyTo(output)
                // The copy is synced before the record that points to it is saved.
                output.fd.sync()
            }
        }
        // The saved record keeps all arguments, but the caller receives the stripped public copy.
        return publicTask(
            JSONObject(args.toString()).put("sourcePath", copy.path)
                .put("size", copy.length()).put("state", "preparing").put("uploadedBytes", 0)
                .also { save(context, it) }
        )
    }

    @Throws(JSONException::class)
    fun publicTask(task: JSONObject): JSONObject = JSONObject(task.toString()).apply {
        remove("uploadToken")
        remove("uploadUrl")
        remove("apiBaseUrl")
        remove("owner")
    }

    @Synchronized
    @Throws(IOException::class, JSONException::class)
    fun save(context: Context, task: JSONObject) {
        val id = task.getString("clientRequestId")
        // The id becomes a file name, so only letters, digits and hyphens are allowed, which
        // excludes separators and dots.
        require(id.matches(Regex("[a-zA-Z0-9-]{1,80}")))
        val path = File(root(context), "$id.json")
        val temp = File(root(context), "$id.json.tmp")
        // Writing to a temp file, syncing, then renaming means readers never see a half-written
        // record.
        temp.outputStream().use {
            it.write(task.toString().toByteArray(Charsets.UTF_8))
            it.fd.sync()
        }
        check(temp.renameTo(path)) { "無法儲存上傳任務" }
        // The event sink is called from the main thread, as Flutter channels require.
        Handler(Looper.getMainLooper()).post { notifySinkSuccess() }
    }
}
