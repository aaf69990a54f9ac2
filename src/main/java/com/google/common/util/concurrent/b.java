/*
 * Closes one AutoCloseable as a task and never lets a close failure escape: the exception is
 * logged as a warning, and an interruption sets the thread's interrupt flag again.
 */
package com.google.common.util.concurrent;

import java.util.logging.Level;

public final class b implements Runnable {
    public final AutoCloseable closeable;

    public b(AutoCloseable closeable) {
        this.closeable = closeable;
    }

    @Override
    public final void run() {
        try {
            closeable.close();
        } catch (Exception e) {
            Platform.restoreInterruptIfIsInterruptedException(e);
            ClosingFuture.logger.get().log(Level.WARNING, "thrown by close()", e);
        }
    }
}
