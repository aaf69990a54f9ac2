// Plain stand-in for Guava's ClosingFuture: its lazily made logger (the served Guava keeps it
// private).
package com.google.common.util.concurrent;

import java.util.function.Supplier;
import java.util.logging.Logger;

final class ClosingFuture {
    static final Supplier<Logger> logger = () -> Logger.getLogger(ClosingFuture.class.getName());
}
