/*
 * A DisposableHandle that undoes a registration. When action is 0 it detaches callback from the
 * shared file observer for the path in target. For any other action it removes the Runnable
 * callback from the handler held by the HandlerContext target, which does nothing if that Runnable
 * was never posted.
 */
package androidx.datastore.core

import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.android.HandlerContext

class a_2(@JvmField val action: Int, @JvmField val target: Any?, @JvmField val callback: Any?) : DisposableHandle {

    override fun dispose() {
        when (action) {
            0 -> {
                val fileName = target as String?
                @Suppress("UNCHECKED_CAST")
                val observer = callback as (Any?) -> Unit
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
            else -> (target as HandlerContext).d.removeCallbacks(callback as Runnable?)
        }
    }
}
