// Plain stand-in for WorkManager's default tracer, which androidx.work.c carries along.
package androidx.work;

public final class ConfigurationKt$createDefaultTracer$tracer$1 {
}
