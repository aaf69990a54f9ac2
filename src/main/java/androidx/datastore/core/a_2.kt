/*
 * A DisposableHandle that undoes a registration. When c is 0 it detaches callback f from the
 * shared file observer for path d. For any other c it removes Runnable f from the handler held by
 * HandlerContext d, which does nothing if that Runnable was never posted.
 */
package androidx.datastore.core

import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.android.HandlerContext

class a_2(@JvmField val c: Int, @JvmField val d: Any?, @JvmField val f: Any?) : DisposableHandle {

    override fun dispose() {
        when (c) {
            0 -> {
                val fileName = d as String?
                @Suppress("UNCHECKED_CAST")
                val observer = f as (Any?) -> Unit
                // Holding the lock on b makes the lookup, the removal and stopWatching one step
                // for everyone else using that lock. A path with no observer entry makes dispose a
                // no-op.
                synchronized(MulticastFileObserver.b) {
                    val observers = MulticastFileObserver.c
                    val fileObserver = observers.get(fileName) as MulticastFileObserver?
                    if (fileObserver != null) {
                        fileObserver.a.remove(observer)
                        // Stop watching once the last observer for this path is gone.
                        if (fileObserver.a.isEmpty()) {
                            observers.remove(fileName)
                            fileObserver.stopWatching()
                        }
                    }
                }
            }
            else -> (d as HandlerContext).d.removeCallbacks(f as Runnable?)
        }
    }
}
