package fr.m2m.hal.platform.portable.salamander.fw.standard.settings;

import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.BufferMapperSupport;
import fr.m2m.hal.platform.portable.mantis.fw.standard.settings.MantisFwStandardSettingsBufferWriter;

/**
 * Settings buffer of the Salamander standard firmware: reception mux as on Mantis (sized by the mux type of
 * the platform) and receivers-on override per timeslot.
 */
public class SalamanderFwStandardSettingsBufferWriter extends MantisFwStandardSettingsBufferWriter
{
    public SalamanderFwStandardSettingsBufferWriter(final IPlatformProperties platformProperties, final BufferMapperSupport support)
    {
        super(platformProperties, support);
    }

    public void set_dynamicParam_pg_rx_override(final int timeslot, final boolean alwaysRx)
    {
        set("pg_rx_override", timeslot, alwaysRx ? 1 : 0);
    }
}
