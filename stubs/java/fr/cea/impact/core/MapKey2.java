// Stand-in for the application core library's two-part map key (fr.cea.impact.core.MapKey2).
package fr.cea.impact.core;

import java.util.Objects;

public final class MapKey2<A, B> {
    private final A first;
    private final B second;

    public MapKey2(final A first, final B second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof MapKey2<?, ?> k && Objects.equals(first, k.first) && Objects.equals(second, k.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }
}
