package fr.m2m.hal.platform.portable.salamander.fw.standard.properties;

import fr.m2m.hal.fw.properties.GekkoGenericFwStandardProperties;

/**
 * Properties of the Salamander standard firmware (FWSTANDARD/fw.properties and fw_auto_generated.properties).
 */
public class SalamanderFwStandardProperties extends GekkoGenericFwStandardProperties
{
}
