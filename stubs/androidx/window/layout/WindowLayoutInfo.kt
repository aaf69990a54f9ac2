// Plain stand-in for androidx.window's WindowLayoutInfo.
package androidx.window.layout

class WindowLayoutInfo(val displayFeatures: List<Any>)
