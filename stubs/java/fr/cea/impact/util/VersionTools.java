// Stand-in for the application core library's software version parser (fr.cea.impact.util.VersionTools).
package fr.cea.impact.util;

public final class VersionTools {

    private VersionTools() {
    }

    /** Parses "major.minor.hotfix bBuild" (e.g. "4.0.2 b5"); a missing hotfix or build counts as 0. */
    public static VersionId getSoftwareVersionId(final String version) {
        final String[] parts = version.trim().split("\\s+");
        final String[] numbers = parts[0].split("\\.");
        return new VersionId(Integer.parseInt(numbers[0]), Integer.parseInt(numbers[1]),
                numbers.length > 2 ? Integer.parseInt(numbers[2]) : 0,
                parts.length > 1 ? Integer.parseInt(parts[1].replaceAll("\\D", "")) : 0);
    }

    public static final class VersionId {
        private final int major;
        private final int minor;
        private final int hotfix;
        private final int build;

        private VersionId(final int major, final int minor, final int hotfix, final int build) {
            this.major = major;
            this.minor = minor;
            this.hotfix = hotfix;
            this.build = build;
        }

        public int getMajor() {
            return major;
        }

        public int getMinor() {
            return minor;
        }

        public int getHotfix() {
            return hotfix;
        }

        /** Orders versions by major, minor, hotfix, then build (16 bits each). */
        public long getId() {
            return ((long) major << 48) | ((long) minor << 32) | ((long) hotfix << 16) | build;
        }
    }
}
