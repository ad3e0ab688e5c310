package fr.m2m.hal.platform.portable.generic.fw.tfm.settings;

import fr.m2m.hal.IAcquisitionInformationEx;
import fr.m2m.hal.access.frame.IFrameCharacteristics;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.IAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardAcquisitionInformationGenerator.AcquisitionInformation;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * Frame layout of a full-matrix firmware: one signal block (type 0, data id 0) a salvo holding, for each timeslot,
 * one A-scan per reception channel of the salvo (shot = timeslot x reception channel, in that order), over the
 * sampling depth. High resolution: 16-bit samples; otherwise 8-bit samples, two in each 16-bit word of the block.
 */
public class GekkoGenericFwTFMAcquisitionInformationGenerator implements IAcquisitionInformationGenerator
{
    private final IPlatformTools tools;
    private final boolean highResolution;

    public GekkoGenericFwTFMAcquisitionInformationGenerator(final IPlatformProperties platformProperties, final IHALFirmwareProperties fwProperties,
            final IPlatformTools tools, final boolean highResolution)
    {
        this.tools = tools;
        this.highResolution = highResolution;
    }

    /** @return the hardware reception channels of a salvo, each recorded in every timeslot */
    public static Set<Integer> getReceptionChannels(final ISalvoBase salvo)
    {
        final Set<Integer> channels = new TreeSet<Integer>();
        for (int channel : salvo.getTransducerReception().getActiveChannels())
        {
            channels.add(salvo.getTransducerReception().getChannelMapping(channel));
        }
        return channels;
    }

    /** @return the salvo as a TFM salvo, HALSettingsGeneratorDataInvalidException for another kind */
    public static ISalvoTFM checkSalvo(final ISalvoBase salvo)
    {
        if (!(salvo instanceof ISalvoTFM))
        {
            throw new HALSettingsGeneratorDataInvalidException("Unsupported type of salvo \"" + salvo.getClass() + "\"");
        }
        return (ISalvoTFM)salvo;
    }

    @Override
    public IAcquisitionInformationEx getAcquisitionInformation(final IFullSettingsData data)
    {
        final AcquisitionInformation info = new AcquisitionInformation();
        int salvoId = 0;
        for (ISalvoBase salvoBase : ((IFullSettingsDataGeneric)data).getSalvoes())
        {
            final ISalvoTFM salvo = checkSalvo(salvoBase);
            final int receptions = getReceptionChannels(salvo).size();
            for (int i = 0 ; i < salvo.getTimeslotCount() ; i++)
            {
                tools.checkChannelCounts(salvo.getTimeslot(i).getEmissionActiveChannels().size(), receptions);
            }
            final double fs = salvo.getTransducerReception().getSamplingFrequency();
            final int samples = tools.computeGateSampleCount(fs, salvo.getSamplingDepth(), 1);
            final int words = highResolution ? samples : (samples + 1) / 2;
            final int shots = salvo.getTimeslotCount() * receptions;
            info.addBlock(salvoId++, 0, IFrameCharacteristics.TYPE_SIGNAL, shots, words, shots * words * Short.BYTES, shots * samples * Short.BYTES);
            info.addSalvo(fs, Collections.emptyList());
        }
        return info;
    }
}
