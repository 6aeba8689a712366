// Stand-in for desugar_jdk_libs' j$.util.DesugarTimeZone, which the served library holds only under
// java.util (a JVM won't load that): hands on to the platform TimeZone.
package j$.util;

import java.util.TimeZone;

public final class DesugarTimeZone {

    private DesugarTimeZone() {
    }

    public static TimeZone getTimeZone(String id) {
        return TimeZone.getTimeZone(id);
    }
}
