// Plain stand-in for androidx.core's Consumer interface.
package androidx.core.util

fun interface Consumer<T> {
  fun accept(value: T)
}
