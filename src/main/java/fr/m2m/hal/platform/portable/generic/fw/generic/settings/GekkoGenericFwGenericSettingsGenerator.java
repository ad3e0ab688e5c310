/*
 * Holds the current full settings of a firmware and updates them either wholesale through
 * configure or by merging partial settings, each merge producing a new settings object with only
 * the touched values replaced. Subclasses write those settings into the buffer writer W, which
 * also owns the field mapping; initializeBlockInfo fills its frame header and block fields from
 * the acquisition information generator. Setting lookups, bounds and export all go through that
 * same writer, so names resolve against the mapping it last loaded.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings;

import fr.m2m.hal.IAcquisitionInformationEx;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.BufferMapperSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.Mapping;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.SettingsBuffer;
import fr.m2m.hal.settings.data.implementations.base.Salvo;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.base.ISalvo;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsAcquisitionTrigger;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGain;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGates;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsPRF;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsSampling;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsTransducerEmission;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsUT;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Base of the settings generators of every firmware: keeps the current settings (merging partial settings into
 * them), the settings buffer and its mapping, and fills the frame block descriptors.
 *
 * @param <W> the settings buffer writer
 * @param <P> the firmware properties
 */
public abstract class GekkoGenericFwGenericSettingsGenerator<W extends SettingsBuffer, P> implements ISettingsGeneratorPortable
{
    /** Fields of a `block` group iteration, in the order of a frame block descriptor. */
    private static final String[] BLOCK_FIELDS = {"salvo_id", "data_id", "type", "shot_count", "sample_count", "offset"};

    /**
     * Source of the frame layout (frame size and block descriptors) used by initializeBlockInfo.
     */
    private final IAcquisitionInformationGenerator acquisitionInformationGenerator;
    /**
     * Writer over the settings buffer; every named set, mapping lookup, mapping reload and export
     * goes through it.
     */
    private final W setter;
    private final P properties;
    private final IPlatformProperties platformProperties;
    /**
     * Null until configure runs; configurePartial replaces it with a merged copy rather than
     * changing it in place.
     */
    private IFullSettingsDataGeneric currentSettings;

    public GekkoGenericFwGenericSettingsGenerator(final IAcquisitionInformationGenerator acquisitionInformationGenerator, final W bufferWriter,
            final P properties, final IPlatformProperties platformProperties)
    {
        this.acquisitionInformationGenerator = acquisitionInformationGenerator;
        this.setter = bufferWriter;
        this.properties = properties;
        this.platformProperties = platformProperties;
    }

    /** @return the mapping of groupsFile (groups in buffer order) and settingsFile (their fields) */
    public static BufferMapperSupport createBufferMapperSupport(final File groupsFile, final File settingsFile)
    {
        return new BufferMapperSupport(groupsFile, settingsFile);
    }

    public W getSetter()
    {
        return setter;
    }

    public P getProperties()
    {
        return properties;
    }

    public IPlatformProperties getPlatformProperties()
    {
        return platformProperties;
    }

    public IAcquisitionInformationGenerator getAcquisitionInformationGenerator()
    {
        return acquisitionInformationGenerator;
    }

    @Override
    public IFullSettingsDataGeneric getCurrentSettings()
    {
        return currentSettings;
    }

    @Override
    public void configure(final IFullSettingsData data)
    {
        // Keeps the caller's object itself, with no copy; data that is not an
        // IFullSettingsDataGeneric makes the cast throw ClassCastException.
        currentSettings = (IFullSettingsDataGeneric)data;
    }

    @Override
    public void configurePartial(final IPartialSettingsGeneratorData data)
    {
        currentSettings = merge(currentSettings, data);
    }

    @Override
    public void configurePartial(final List<IPartialSettingsGeneratorData> datas)
    {
        // Partials apply in list order, each merged into the result of the previous one, so a
        // later entry overrides an earlier one on the values both set; an empty list leaves the
        // settings as they were.
        for (IPartialSettingsGeneratorData data : datas)
        {
            currentSettings = merge(currentSettings, data);
        }
    }

    /** @return a copy of settings with the partial data in place of the values it updates */
    private static IFullSettingsDataGeneric merge(final IFullSettingsDataGeneric settings, final IPartialSettingsGeneratorData data)
    {
        // Builds the result as a new settings object from settings; the trigger and salvo changes
        // below go onto it.
        final FullSettingsDataGeneric result = new FullSettingsDataGeneric(settings);
        if (data instanceof IPartialSettingsAcquisitionTrigger)
        {
            result.trigger = ((IPartialSettingsAcquisitionTrigger)data).getTrigger();
            result.coder = ((IPartialSettingsAcquisitionTrigger)data).getCoder();
        }
        // The salvo index comes from the first of gain, gates, emission, PRF and sampling that
        // data implements; data implementing none of them gets -1, so only the trigger part above
        // can apply to it.
        final int salvoIdx = data instanceof IPartialSettingsGain ? ((IPartialSettingsGain)data).getSalvoIdx()
                : data instanceof IPartialSettingsGates ? ((IPartialSettingsGates)data).getSalvoIdx()
                : data instanceof IPartialSettingsTransducerEmission ? ((IPartialSettingsTransducerEmission)data).getSalvoIdx()
                : data instanceof IPartialSettingsPRF ? ((IPartialSettingsPRF)data).getSalvoIdx()
                : data instanceof IPartialSettingsSampling ? ((IPartialSettingsSampling)data).getSalvoIdx() : -1;
        // A negative index, or an entry that is not an ISalvo, returns the copy with its salvoes
        // as they were.
        if (salvoIdx < 0 || !(result.salvoes.get(salvoIdx) instanceof ISalvo))
        {
            return result;
        }
        // The salvo is copied, edited, then set back at the same index, so the list entry is
        // swapped rather than the old salvo object edited. Example: a gain partial for salvo 2
        // replaces the four gain values in a copy of salvo 2 and leaves its gates, PRF and
        // timeslots as they were.
        final Salvo s = copySalvo((ISalvo)result.salvoes.get(salvoIdx));
        if (data instanceof IPartialSettingsGain)
        {
            final IPartialSettingsGain gain = (IPartialSettingsGain)data;
            s.analogicGainOnElementaryChannel = gain.getAnalogicGainOnElementaryChannel();
            s.firstNumericGainOnSum = gain.getFirstNumericGainOnSum();
            s.secondNumericGainOnSum = gain.getSecondNumericGainOnSum();
            s.beamBalancingGains = gain.getBeamBalancingGain();
        }
        if (data instanceof IPartialSettingsGates)
        {
            // Gates are replaced as a whole: clearing first drops the gates copied from the old
            // salvo.
            s.gates.clear();
            s.gates.addAll(((IPartialSettingsGates)data).getGates());
        }
        if (data instanceof IPartialSettingsTransducerEmission)
        {
            s.transducerEmission = ((IPartialSettingsTransducerEmission)data).getTransducerEmission();
        }
        if (data instanceof IPartialSettingsPRF)
        {
            s.prf = ((IPartialSettingsPRF)data).getPRF();
        }
        if (data instanceof IPartialSettingsSampling)
        {
            s.samplingDelay = ((IPartialSettingsSampling)data).getSamplingDelay();
        }
        // UT data only changes the salvo here when data also implements one of the index-giving
        // interfaces above.
        if (data instanceof IPartialSettingsUT)
        {
            s.transducerReception = ((IPartialSettingsUT)data).getTransducerReception();
            s.fir = ((IPartialSettingsUT)data).getFIR();
        }
        result.salvoes.set(salvoIdx, s);
        return result;
    }

    /** @return a Salvo holding the same values (and objects) as salvo */
    public static Salvo copySalvo(final ISalvo salvo)
    {
        // Sized by the source timeslot count, so the loop below copies each timeslot reference one
        // for one.
        final Salvo s = new Salvo(salvo.getTimeslotCount());
        for (int i = 0 ; i < s.timeslots.length ; i++)
        {
            s.timeslots[i] = salvo.getTimeslot(i);
        }
        s.transducerEmission = salvo.getTransducerEmission();
        s.transducerReception = salvo.getTransducerReception();
        s.fir = salvo.getFIR();
        s.gates.addAll(salvo.getGates());
        s.signalType = salvo.getSignalType();
        s.prf = salvo.getPRF();
        s.samplingDelay = salvo.getSamplingDelay();
        s.samplingDelayOffset = salvo.getSamplingDelayOffset();
        s.samplingDepth = salvo.getSamplingDepth();
        s.iirFilterEnabled = salvo.isIirFilterEnabled();
        s.anaFirst = salvo.isAnaFirst();
        s.analogicGainOnElementaryChannel = salvo.getAnalogicGainOnElementaryChannel();
        s.firstNumericGainOnSum = salvo.getFirstNumericGainOnSum();
        s.secondNumericGainOnSum = salvo.getSecondNumericGainOnSum();
        s.beamBalancingGains = salvo.getBeamBalancingGains();
        return s;
    }

    /**
     * Fills the frame header fields of the buffer (frame_size, block_count) and one `block` iteration per data
     * block of the frame, as the acquisition information lays them out; unused iterations are zeroed.
     */
    protected void initializeBlockInfo(final IFullSettingsDataGeneric data)
    {
        // Asks the generator for the frame layout of data; its block count decides how many block
        // iterations get real descriptors.
        final IAcquisitionInformationEx info = acquisitionInformationGenerator.getAcquisitionInformation(data);
        final int blockCount = info.getBlockCount();
        setter.set("frame_size", 0, info.getFrameFwSize());
        setter.set("block_count", 0, blockCount);
        // Runs over the larger of the block count and the writer's number of block iterations, so
        // iterations left from larger earlier settings are overwritten with zeros. Example: 3
        // blocks and 8 iterations write descriptors into 0 to 2 and zeros into 3 to 7.
        for (int i = 0 ; i < Math.max(blockCount, setter.getIterations("block")) ; i++)
        {
            // A descriptor must hold at least six ints in BLOCK_FIELDS order; a shorter one throws
            // ArrayIndexOutOfBoundsException in the loop below.
            final int[] descriptor = i < blockCount ? info.getBlockDescriptor(i) : new int[BLOCK_FIELDS.length];
            for (int f = 0 ; f < BLOCK_FIELDS.length ; f++)
            {
                setter.set(BLOCK_FIELDS[f], i, descriptor[f]);
            }
        }
    }

    @Override
    public void exportSettings(final File destinationFile)
    {
        // FileOutputStream creates or truncates the file, and try-with-resources closes it on
        // success and on failure.
        try (FileOutputStream os = new FileOutputStream(destinationFile))
        {
            // Writes the whole backing array of the buffer, whatever its position and limit; a
            // buffer without an accessible array makes array() throw.
            os.write(setter.getBuff().array());
        }
        catch (IOException e)
        {
            throw new HALInternalException("Fail to export settings to " + destinationFile, e);
        }
    }

    @Override
    public void updateSettingsMapping()
    {
        setter.updateMapping();
    }

    private Mapping mapping(final String settingName)
    {
        final Mapping mapping = setter.getMapping(settingName);
        if (mapping == null)
        {
            // Unknown names fail with an exception for min and max lookups, whereas settingExists
            // answers false for them.
            throw new HALInternalException("Unknown setting \"" + settingName + "\"");
        }
        return mapping;
    }

    @Override
    public double getSettingMaxValue(final String settingName)
    {
        return mapping(settingName).getMaxValue();
    }

    @Override
    public double getSettingMinValue(final String settingName)
    {
        return mapping(settingName).getMinValue();
    }

    @Override
    public boolean settingExists(final String settingName)
    {
        return setter.getMapping(settingName) != null;
    }
}
