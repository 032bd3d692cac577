/*
 * Reports whether system tracing is currently enabled, using android.os.Trace.
 */
package unnamed;

public abstract class TraceCompat {
    public static boolean isTraceEnabled() {
        return android.os.Trace.isEnabled();
    }
}
