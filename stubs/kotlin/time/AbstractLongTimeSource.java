// Plain stand-in that shadows the standard library's AbstractLongTimeSource, for the accessor that
// androidx.work.impl.d_2 calls: a reads the source's current value.
package kotlin.time;

public abstract class AbstractLongTimeSource {
    protected abstract long read();

    public static Object a(AbstractLongTimeSource source) {
        return source.read();
    }
}
