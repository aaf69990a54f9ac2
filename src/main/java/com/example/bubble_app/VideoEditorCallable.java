/*
 * Captures the arguments of an export reply so VideoEditorPlugin.finishExportReply can run later
 * as a Kotlin no-argument function; invoke passes the five fields on unchanged and returns
 * whatever that call returns.
 */
package com.example.bubble_app;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function0;

public final class VideoEditorCallable implements Function0 {
    public final boolean enabled;
    public final String path;
    public final VideoEditorPlugin plugin;
    public final MethodChannel.Result result;
    public final String resultMap;

    public VideoEditorCallable(boolean enabled, String path, VideoEditorPlugin plugin,
            MethodChannel.Result result, String resultMap) {
        this.enabled = enabled;
        this.path = path;
        this.plugin = plugin;
        this.result = result;
        this.resultMap = resultMap;
    }

    @Override
    public final Object invoke() {
        return VideoEditorPlugin.finishExportReply(enabled, path, plugin, result, resultMap);
    }
}
