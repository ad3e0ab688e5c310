package fr.m2m.hal.platform.portable.salamander.fw.standard.settings;

import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.BufferMapperSupport;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardSettingsBufferWriter;

/**
 * Settings buffer of the Salamander standard firmware: reception mux as on Mantis (sized by the mux type of
 * the platform) and receivers-on override per timeslot.
 */
public class SalamanderFwStandardSettingsBufferWriter extends GekkoGenericFwStandardSettingsBufferWriter
{
    public SalamanderFwStandardSettingsBufferWriter(final IPlatformProperties platformProperties, final BufferMapperSupport support)
    {
        super(platformProperties, support);
    }

    /** Clears the mux routing of the first nbTimeslots timeslots. */
    public void resetMuxConstraint(final int nbTimeslots)
    {
        clear_mux_rx(nbTimeslots);
    }

    @Override
    public void set_dynamicParam_sum_active_ch(final int timeslot, final int hwChannel, final boolean active)
    {
        super.set_dynamicParam_sum_active_ch(timeslot, hwChannel, active);
        if (active)
        {
            set_mux_rx(timeslot, hwChannel);
        }
    }

    public void set_dynamicParam_pg_rx_override(final int timeslot, final boolean alwaysRx)
    {
        set("pg_rx_override", timeslot, alwaysRx ? 1 : 0);
    }
}
