// Plain stand-in for kotlinx.coroutines' Android dispatcher: the handler it posts to.
package kotlinx.coroutines.android

import android.os.Handler

class HandlerContext(@JvmField val d: Handler)
