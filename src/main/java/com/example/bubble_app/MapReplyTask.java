/*
 * Holds a Flutter result and a map so the reply can be sent later as a Runnable. Action 0 hands
 * the map to VideoEditorPlugin.deliverResultMap.
 */
package com.example.bubble_app;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

public final class MapReplyTask implements Runnable {
    // Selects how the map is delivered.
    public final int action;
    public final MethodChannel.Result result;
    public final Map data;

    public MapReplyTask(MethodChannel.Result result, Map data, int action) {
        this.action = action;
        this.result = result;
        this.data = data;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                VideoEditorPlugin.deliverResultMap(result, data);
                return;
            default:
                // Every other action sends the map back unchanged as the success value.
                result.success(data);
                return;
        }
    }
}
