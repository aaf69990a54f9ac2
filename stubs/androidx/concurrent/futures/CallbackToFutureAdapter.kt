// Plain stand-in for androidx.concurrent's CallbackToFutureAdapter: the resolver interface and the
// completer with its cancellation future, as the dispatch classes call them.
package androidx.concurrent.futures

import java.util.concurrent.Executor

class CallbackToFutureAdapter {
  fun interface Resolver<T> {
    fun b(completer: Completer<T>): Any?
  }

  class Completer<T> {
    @JvmField var c: ResolvableFuture<Void>? = ResolvableFuture()
  }
}

class ResolvableFuture<V> {
  /** Adds a cancel listener; the stand-in is never cancelled, so it keeps none. */
  fun P(listener: Runnable, executor: Executor) {}
}
