// Plain stand-in for the media3 listener event that androidx.core.content.res.b builds.
package androidx.media3.common

class a_2(@JvmField val eventTime: Any?, @JvmField val action: Int)
