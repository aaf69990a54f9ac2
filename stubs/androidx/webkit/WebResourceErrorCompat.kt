// Plain stand-in for androidx.webkit's WebResourceErrorCompat, a type androidx.work.impl.c casts to.
package androidx.webkit

class WebResourceErrorCompat
