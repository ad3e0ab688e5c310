/*
 * Rewrites the conventional salvoes of a settings copy so that each one receives on the hardware
 * channel it emits on. The constructor copies the settings through the parent. For each salvo that
 * is an ISalvo with a non-phased-array emission, it then puts in a copy whose reception comes from
 * onChannel. All other salvoes stay as they are. onChannel keeps the reception's active channels,
 * phased-array flag, sampling frequency, average mode and TOFD flag, but maps every active channel
 * to the single hardware channel.
 */
package fr.m2m.hal.platform.portable.mantis.fw.standard.settings.overwritter;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.GekkoGenericFwGenericSettingsGenerator;
import fr.m2m.hal.settings.data.implementations.base.Salvo;
import fr.m2m.hal.settings.data.implementations.base.TransducerReception;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.base.ISalvo;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerReception;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

/**
 * Settings for the Mantis standard firmware when a conventional salvo emits and receives on different
 * channels: the firmware then receives through its emission/reception switch (conv_er_switch), so the
 * reception of each conventional salvo is mapped on its emission hardware channel.
 */
public class MantisFwStandardDataGenericOverwritter extends FullSettingsDataGeneric
{
    public MantisFwStandardDataGenericOverwritter(final IFullSettingsDataGeneric data)
    {
        super(data);
        for (int i = 0 ; i < salvoes.size() ; i++)
        {
            final ISalvoBase salvo = salvoes.get(i);
            // Phased-array salvoes, and salvoes that are not ISalvo, are skipped.
            if (salvo instanceof ISalvo && !salvo.getTransducerEmission().isPhasedArray())
            {
                final Salvo s = GekkoGenericFwGenericSettingsGenerator.copySalvo((ISalvo)salvo);
                // The emission channel is the first active channel the emission's set iterates
                // over. An empty set throws NoSuchElementException. With several active channels,
                // which one comes first depends on that set's iteration order.
                final int emissionChannel = s.transducerEmission.getActiveChannels().iterator().next();
                s.transducerReception = onChannel(s.transducerReception, s.transducerEmission.getChannelMapping(emissionChannel));
                // The list slot is overwritten in place, so salvo positions do not change.
                salvoes.set(i, s);
            }
        }
    }

    private static TransducerReception onChannel(final ITransducerReception reception, final int hwChannel)
    {
        final TransducerReception r = new TransducerReception();
        r.activeChannels.addAll(reception.getActiveChannels());
        // Every active reception channel maps to the same hwChannel. For example, active channels
        // {0, 1} with emission on hardware channel 5 both map to 5.
        reception.getActiveChannels().forEach(ch -> r.channelsMapping.put(ch, hwChannel));
        r.isPhasedArray = reception.isPhasedArray();
        r.samplingFrequency = reception.getSamplingFrequency();
        r.averageMode = reception.getAverageMode();
        r.tofd = reception.isTofd();
        return r;
    }
}
