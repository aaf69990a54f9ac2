// Plain stand-in for Guava's Platform helper that com.google.common.util.concurrent.b calls.
package com.google.common.util.concurrent;

final class Platform {
    static void restoreInterruptIfIsInterruptedException(Throwable t) {
        if (t instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }
    }
}
