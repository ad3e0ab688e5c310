package fr.m2m.hal.platform;

public interface IFirmwareAvailableInfo {
    /** @return the flash slot holding the firmware of this category, version and timestamp */
    int getSlot(int categoryIndex, int fwVersion, int fwTimestamp);
}
