/*
 * Holds a Flutter result and an exception so an error reply can be sent later as a Runnable. The
 * action code picks which plugin helper formats the error.
 */
package com.example.bubble_app;

import io.flutter.plugin.common.MethodChannel;

public final class ErrorReplyTask implements Runnable {
    // Selects which error reply is sent.
    public final int action;
    public final MethodChannel.Result result;
    public final Exception error;

    public ErrorReplyTask(MethodChannel.Result result, Exception error, int action) {
        this.action = action;
        this.result = result;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                VideoEditorPlugin.replyThumbnailError(result, error);
                return;
            case 1:
                VideoEditorPlugin.replyCompressError(result, error);
                return;
            case 2:
                VideoEditorPlugin.replyExportError(result, error);
                return;
            case 3:
                VideoUploadPlugin.replyUploadError(result, error);
                return;
            // Any code outside 0 to 3, e.g. 4 or -1, replies with code PHOTO_PROCESSING and the
            // exception message, or a fixed fallback text when the message is null.
            default:
                {
                    String message = error.getMessage();
                    String text = message == null ? "\u7121\u6cd5\u8655\u7406\u5716\u7247\uff0c\u8acb\u91cd\u8a66"
                            : message;
                    // Details are null, so the caller receives only the code and the text.
                    result.error("PHOTO_PROCESSING", text, null);
                    return;
                }
        }
    }
}
