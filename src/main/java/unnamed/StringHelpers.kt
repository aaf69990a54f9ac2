/*
 * String helpers for the dispatch classes: join concatenates its two strings.
 */
package unnamed

object StringHelpers {
    @JvmStatic
    fun join(a: String, b: String): String = a + b
}
