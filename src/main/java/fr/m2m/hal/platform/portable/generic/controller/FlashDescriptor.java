package fr.m2m.hal.platform.portable.generic.controller;

import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.platform.IFirmwareAvailableInfo;

/**
 * Content of the acquisition board flash: firmware version and timestamp of each slot.
 */
public class FlashDescriptor implements IFirmwareAvailableInfo {

    /** Access to the flash of the acquisition board. */
    public interface IFlashDescriptorService {
        int getFlashVersion(int slot);

        int getFlashTimestamp(int slot);
    }

    private static final int SLOT_COUNT = 8;

    private final int[] versions = new int[SLOT_COUNT];
    private final int[] timestamps = new int[SLOT_COUNT];

    /**
     * Reads version and timestamp of every slot.
     *
     * @param emulation the slots are read the same way from the device and from its emulation
     */
    public void load(final IFlashDescriptorService service, final boolean emulation) {
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            versions[slot] = service.getFlashVersion(slot);
            timestamps[slot] = service.getFlashTimestamp(slot);
        }
    }

    /**
     * @return the slot of the category (its index) when it holds that firmware version and timestamp
     * @throws HALException otherwise
     */
    @Override
    public int getSlot(final int categoryIndex, final int fwVersion, final int fwTimestamp) {
        if (categoryIndex < 0 || categoryIndex >= SLOT_COUNT
                || versions[categoryIndex] != fwVersion || timestamps[categoryIndex] != fwTimestamp) {
            throw new HALException("Firmware (category index " + categoryIndex + ", version " + fwVersion
                    + ", timestamp " + fwTimestamp + ") not available in flash !");
        }
        return categoryIndex;
    }
}
