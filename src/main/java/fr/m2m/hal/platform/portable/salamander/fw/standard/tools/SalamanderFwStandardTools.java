/*
 * Firmware tools object for the Salamander standard firmware. The constructor accepts firmware
 * properties and platform tools but keeps neither, and no tool method is added.
 */
package fr.m2m.hal.platform.portable.salamander.fw.standard.tools;

import fr.m2m.hal.fw.properties.IGekkoGenericFwStandardProperties;
import fr.m2m.hal.fw.tools.IHALFirmwareTools;
import fr.m2m.hal.platform.IPlatformTools;

/**
 * Tools of the Salamander standard firmware.
 */
public class SalamanderFwStandardTools implements IHALFirmwareTools
{
    public SalamanderFwStandardTools(final IGekkoGenericFwStandardProperties fwProperties, final IPlatformTools platformTools)
    {
    }
}
