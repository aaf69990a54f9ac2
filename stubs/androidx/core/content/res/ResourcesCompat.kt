// Plain stand-in for androidx.core's ResourcesCompat: the font callback type that
// androidx.core.content.res.b casts to.
package androidx.core.content.res

class ResourcesCompat {
  abstract class FontCallback
}
