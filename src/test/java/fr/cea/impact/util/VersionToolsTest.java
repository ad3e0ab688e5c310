package fr.cea.impact.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionToolsTest {

    private static long id(final String version) {
        return VersionTools.getSoftwareVersionId(version).getId();
    }

    @Test
    void parsesMajorMinorHotfix() {
        final VersionTools.VersionId v = VersionTools.getSoftwareVersionId("4.0.2 b5");
        assertEquals(4, v.getMajor());
        assertEquals(0, v.getMinor());
        assertEquals(2, v.getHotfix());
        assertEquals(13, VersionTools.getSoftwareVersionId("3.1.13").getHotfix());
    }

    @Test
    void idOrdersByMajorMinorHotfixBuild() {
        assertTrue(id("4.0.2 b5") < id("4.0.2 b6"));
        assertTrue(id("4.0.2 b99") < id("4.0.3 b1"));
        assertTrue(id("4.0.9 b9") < id("4.1.0 b0"));
        assertTrue(id("3.9.9 b9") < id("4.0.0"));
        assertEquals(id("4.0.3 b2"), id("4.0.3 b2"));
    }
}
