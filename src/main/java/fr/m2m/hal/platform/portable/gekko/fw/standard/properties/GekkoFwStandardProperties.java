package fr.m2m.hal.platform.portable.gekko.fw.standard.properties;

import fr.m2m.hal.fw.properties.GekkoGenericFwStandardProperties;

/**
 * Properties of the Gekko standard firmware (FWSTANDARD/fw.properties and fw_auto_generated.properties).
 */
public class GekkoFwStandardProperties extends GekkoGenericFwStandardProperties
{
}
