/*
 * Platform properties that expose two empty nested interfaces, one for TFM and one for ATFM.
 */
package fr.m2m.hal;

public interface IGeneralPlatformProperties {

    interface ITFMPlatformProperties {
    }

    interface IATFMPlatformProperties {
    }

    ITFMPlatformProperties getTFMPlatformProperties();

    IATFMPlatformProperties getAtfmPlatformProperties();
}
