package fr.m2m.hal.platform.portable.mantis.fw.standard.settings;

import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.BufferMapperSupport;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardSettingsBufferWriter;

/**
 * Settings buffer of the Mantis standard firmware: the elements reach the reception channels through a mux
 * (mux_rx_i of a timeslot: bank of the element wired to reception channel i).
 */
public class MantisFwStandardSettingsBufferWriter extends GekkoGenericFwStandardSettingsBufferWriter
{
    /** mux entries: reception channels */
    private final int entries;

    public MantisFwStandardSettingsBufferWriter(final IPlatformProperties platformProperties, final BufferMapperSupport support)
    {
        super(support);
        this.entries = platformProperties.getCountOfPAChannelReceptionMax();
    }

    /** Clears the mux routing of the first nbTimeslots timeslots. */
    public void resetMuxConstraint(final int nbTimeslots)
    {
        for (int ts = 0 ; ts < nbTimeslots ; ts++)
        {
            for (int i = 0 ; i < entries ; i++)
            {
                set("mux_rx_" + i, ts, 0);
            }
        }
    }

    /** An active element is routed to reception entry hwChannel % entries, bank hwChannel / entries. */
    @Override
    public void set_dynamicParam_sum_active_ch(final int timeslot, final int hwChannel, final boolean active)
    {
        super.set_dynamicParam_sum_active_ch(timeslot, hwChannel, active);
        if (active)
        {
            set("mux_rx_" + hwChannel % entries, timeslot, hwChannel / entries);
        }
    }

    /** Keeps the receivers on during emission. */
    public void set_staticParam_pg_rx_override(final boolean alwaysRx)
    {
        set("pg_rx_override", 0, alwaysRx ? 1 : 0);
    }

    /** Set when conventional emission and reception use different channels. */
    public void set_staticParam_conv_er_switch(final boolean separated)
    {
        set("conv_er_switch", 0, separated ? 1 : 0);
    }
}
