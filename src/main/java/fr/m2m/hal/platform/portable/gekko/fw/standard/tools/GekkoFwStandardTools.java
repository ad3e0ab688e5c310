/*
 * Tools object for the standard firmware; IHALFirmwareTools declares no methods to implement.
 */
package fr.m2m.hal.platform.portable.gekko.fw.standard.tools;

import fr.m2m.hal.fw.properties.IGekkoGenericFwStandardProperties;
import fr.m2m.hal.fw.tools.IHALFirmwareTools;
import fr.m2m.hal.platform.IPlatformTools;

/**
 * Tools of the Gekko standard firmware.
 */
public class GekkoFwStandardTools implements IHALFirmwareTools
{
    /**
     * Takes the firmware properties and platform tools but stores neither.
     */
    public GekkoFwStandardTools(final IGekkoGenericFwStandardProperties fwProperties, final IPlatformTools platformTools)
    {
    }
}
