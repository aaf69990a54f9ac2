// Plain stand-in for share_plus's Share: the application context a and the activity b.
package dev.fluttercommunity.plus.share

import android.content.Context

class Share(@JvmField val a: Context, @JvmField val b: Context?)
