/*
 * Holds a list of quirks and finds one by type.
 */
package quirks;

import java.util.List;

public final class QuirkSet {
    private final List<?> quirks;

    public QuirkSet(List<?> quirks) {
        this.quirks = quirks;
    }

    /** The first quirk that is an instance of {@code type}, or null. */
    public <T> T get(Class<T> type) {
        // Scans in list order, so the earliest match wins and entries of other types are skipped.
        for (final Object quirk : quirks) {
            if (type.isInstance(quirk)) return type.cast(quirk);
        }
        return null;
    }
}
