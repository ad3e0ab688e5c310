/*
 * Firmware tools object for the Mantis standard firmware. The constructor accepts firmware
 * properties and platform tools but keeps neither, and no tool method is added.
 */
package fr.m2m.hal.platform.portable.mantis.fw.standard.tools;

import fr.m2m.hal.fw.properties.IGekkoGenericFwStandardProperties;
import fr.m2m.hal.fw.tools.IHALFirmwareTools;
import fr.m2m.hal.platform.IPlatformTools;

/**
 * Tools of the Mantis standard firmware.
 */
public class MantisFwStandardTools implements IHALFirmwareTools
{
    public MantisFwStandardTools(final IGekkoGenericFwStandardProperties fwProperties, final IPlatformTools platformTools)
    {
    }
}
