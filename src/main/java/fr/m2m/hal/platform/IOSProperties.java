/*
 * Operating system facts: platform revision, Windows access session, real system.
 */
package fr.m2m.hal.platform;

public interface IOSProperties {
    IPlatformProperties.Revision getRevision();

    boolean hasWindowsAccessSession();

    boolean isRealSystem();
}
