// Plain stand-in for DataStore's MulticastFileObserver: one FileObserver per watched path,
// shared by its callbacks, which androidx.datastore.core.a_2 detaches.
package androidx.datastore.core

import android.os.FileObserver
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

class MulticastFileObserver(path: String) : FileObserver(File(path)) {
  @JvmField val a = CopyOnWriteArrayList<(Any?) -> Unit>()

  override fun onEvent(event: Int, path: String?) {
    a.forEach { it(path) }
  }

  companion object {
    @JvmField val b = Any()
    @JvmField val c = HashMap<String?, MulticastFileObserver>()
  }
}
