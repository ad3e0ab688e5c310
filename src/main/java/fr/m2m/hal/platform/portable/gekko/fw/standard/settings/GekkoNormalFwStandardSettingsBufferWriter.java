package fr.m2m.hal.platform.portable.gekko.fw.standard.settings;

import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.BufferMapperSupport;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardSettingsBufferWriter;

/**
 * Settings buffer of the Gekko standard firmware (one reception channel per element: no mux).
 */
public class GekkoNormalFwStandardSettingsBufferWriter extends GekkoGenericFwStandardSettingsBufferWriter
{
    public GekkoNormalFwStandardSettingsBufferWriter(final IPlatformProperties platformProperties, final BufferMapperSupport support)
    {
        super(support);
    }
}
