// Plain stand-in for kotlinx.coroutines' ContextScope: a scope over one context.
package kotlinx.coroutines.internal

import kotlin.coroutines.CoroutineContext

class ContextScope(val coroutineContext: CoroutineContext)
