// Plain stand-ins for WorkManager's internal classes that androidx.work.impl.c and d_2 call.
package androidx.work.impl

import android.content.Context
import androidx.work.Configuration

interface Scheduler {
  /** Cancels the work with this spec id. */
  fun e(workSpecId: String)
}

object Schedulers {
  /** Schedules the database's eligible work on the schedulers; the stand-in has none. */
  @JvmStatic fun b(configuration: Configuration?, database: WorkDatabase?, schedulers: List<Scheduler>?) {}
}

class WorkDatabase {
  private val workSpecDao = WorkSpecDao()

  fun v() = workSpecDao

  class WorkSpecDao {
    /** Resets the scheduled state of unfinished work; the stand-in stores none. */
    fun H() {}
  }
}

class WorkContinuationImpl

class WorkManagerImpl(
  @JvmField val a: Context,
  @JvmField val b: Configuration,
  @JvmField val c: WorkDatabase,
  @JvmField val e: List<Scheduler>,
)
