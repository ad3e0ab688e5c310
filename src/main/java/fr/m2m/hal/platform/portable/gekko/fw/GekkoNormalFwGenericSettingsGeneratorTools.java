package fr.m2m.hal.platform.portable.gekko.fw;

import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerEmission;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

/**
 * Pulser settings of the Gekko firmwares: high voltages through the HT calibration, pulse widths per timeslot.
 */
public final class GekkoNormalFwGenericSettingsGeneratorTools
{
    private GekkoNormalFwGenericSettingsGeneratorTools()
    {
    }

    /**
     * Every PA HT group takes the (linearized) tension of the PA salvoes, the conventional HT table of the emission
     * channel (channels 1-2, 3-4... when there are several) that of its conventional salvo.
     */
    public static <T extends IChunkDigitizationPASetter & IChunkDigitizationConvSetter> void initializePulseVoltage(final T setter,
            final IFullSettingsDataGeneric data, final ISettingsAjuster ajuster)
    {
        for (ISalvoBase salvo : data.getSalvoes())
        {
            final ITransducerEmission emission = salvo.getTransducerEmission();
            if (emission.isPhasedArray())
            {
                for (int group = 0 ; group < setter.count_staticParam_hv_pulse_voltage_pa() ; group++)
                {
                    setter.set_staticParam_hv_pulse_voltage_pa(group, ajuster.linearizePaHT(group, emission.getPulseTension()));
                }
            }
            else
            {
                final int hwChannel = emission.getChannelMapping(emission.getActiveChannels().iterator().next());
                final int table = setter.count_staticParam_hv_pulse_voltage_conv() > 1 ? hwChannel / 2 : 0;
                setter.set_staticParam_hv_pulse_voltage_conv(table, ajuster.linearizeConvHT(hwChannel, emission.getPulseTension()));
            }
        }
    }

    /** Writes the pulse width of each salvo in its timeslots (on each emitting channel for conventional salvoes). */
    public static <T extends IChunkDigitizationPASetter & IChunkDigitizationConvSetter> void initializePulseWidth(final T setter,
            final IFullSettingsDataGeneric data)
    {
        int timeslot = 0;
        for (ISalvoBase salvo : data.getSalvoes())
        {
            final ITransducerEmission emission = salvo.getTransducerEmission();
            for (int i = 0 ; i < salvo.getTimeslotCount() ; i++, timeslot++)
            {
                if (emission.isPhasedArray())
                {
                    setter.set_dynamicParam_pg_pulse_width_pa(timeslot, emission.getPulseWidth());
                    continue;
                }
                for (int channel : salvo.getTimeslot(i).getEmissionActiveChannels())
                {
                    setter.set_dynamicParam_pg_pulse_width_conv(timeslot, emission.getChannelMapping(channel), emission.getPulseWidth());
                }
            }
        }
    }
}
