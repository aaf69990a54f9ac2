/*
 * Static reply helpers of the video editor: each error reply sends its own code with the exception
 * message, or a short fallback text when the message is null; a result map is sent as the success
 * value; an export reply is answered from the JSON text of its result map.
 */
package com.example.bubble_app;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class VideoEditorPlugin {

    public static void replyThumbnailError(MethodChannel.Result result, Exception error) {
        replyError(result, "VIDEO_THUMBNAIL", error,
                "\u7121\u6cd5\u7522\u751f\u5f71\u7247\u7e2e\u5716\uff0c\u8acb\u91cd\u8a66");
    }

    public static void replyCompressError(MethodChannel.Result result, Exception error) {
        replyError(result, "VIDEO_COMPRESS", error,
                "\u7121\u6cd5\u58d3\u7e2e\u5f71\u7247\uff0c\u8acb\u91cd\u8a66");
    }

    public static void replyExportError(MethodChannel.Result result, Exception error) {
        replyError(result, "VIDEO_EXPORT", error,
                "\u7121\u6cd5\u532f\u51fa\u5f71\u7247\uff0c\u8acb\u91cd\u8a66");
    }

    private static void replyError(MethodChannel.Result result, String code, Exception error,
            String fallback) {
        String message = error.getMessage();
        // Details are null, as in ErrorReplyTask's own reply.
        result.error(code, message == null ? fallback : message, null);
    }

    public static void deliverResultMap(MethodChannel.Result result, Map map) {
        result.success(map);
    }

    /**
     * Answers the export with the map held as JSON text in resultMap; when enabled, its "path" is
     * set to the exported file's path. Text that is not a JSON object is answered as an export
     * error.
     */
    public static Object finishExportReply(boolean enabled, String path, VideoEditorPlugin plugin,
            MethodChannel.Result result, String resultMap) {
        Map<String, Object> map = new HashMap<>();
        try {
            JSONObject json = new JSONObject(resultMap);
            for (Iterator<String> keys = json.keys(); keys.hasNext();) {
                String key = keys.next();
                Object value = json.get(key);
                map.put(key, value == JSONObject.NULL ? null : value);
            }
        } catch (JSONException e) {
            replyExportError(result, e);
            return null;
        }
        if (enabled) {
            map.put("path", path);
        }
        result.success(map);
        return null;
    }

    public static Object runTask(VideoEditorCallable task) {
        return task.invoke();
    }
}
