// Stand-in for the application core library's math helpers (fr.cea.impact.core.utils.maths.MathUtil).
package fr.cea.impact.core.utils.maths;

import java.util.stream.IntStream;

public final class MathUtil {

    private MathUtil() {
    }

    /** 0, 1, ..., n-1, for use in a for-each loop. */
    public static Iterable<Integer> count(final int n) {
        return () -> IntStream.range(0, n).iterator();
    }
}
