// Plain stand-in for WorkManager's launched future block: invoking it runs the given block.
package androidx.work;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

public final class ListenableFutureKt$launchFuture$1$2 implements Function2<Object, Object, Object> {
    private final Function2 block;

    /**
     * Ignores the completer, which WorkManager's block sets with the block's result.
     */
    public ListenableFutureKt$launchFuture$1$2(Function2 block,
            CallbackToFutureAdapter.Completer<Object> completer, Continuation<?> continuation) {
        this.block = block;
    }

    @Override
    public Object invoke(Object scope, Object continuation) {
        return block.invoke(scope, continuation);
    }
}
