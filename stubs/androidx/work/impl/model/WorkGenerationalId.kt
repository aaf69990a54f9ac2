// Plain stand-in for WorkManager's WorkGenerationalId: the work spec id in a.
package androidx.work.impl.model

class WorkGenerationalId(@JvmField val a: String)
