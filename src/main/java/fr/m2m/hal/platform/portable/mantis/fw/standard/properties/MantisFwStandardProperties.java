package fr.m2m.hal.platform.portable.mantis.fw.standard.properties;

import fr.m2m.hal.fw.properties.GekkoGenericFwStandardProperties;

/**
 * Properties of the Mantis standard firmware (FWSTANDARD/fw.properties and fw_auto_generated.properties).
 */
public class MantisFwStandardProperties extends GekkoGenericFwStandardProperties
{
}
