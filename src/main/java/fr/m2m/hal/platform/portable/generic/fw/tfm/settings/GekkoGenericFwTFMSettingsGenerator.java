/*
 * Builds the settings buffer of a full-matrix firmware from full settings data and sends it to the
 * data provider. A full configure adapts the data (emission decimation), checks that every salvo
 * is a TFM salvo, lets the base class take the raw data, resets the buffer for the total timeslot
 * count, writes the static fields and then, salvo by salvo, the per-timeslot fields under a
 * timeslot index that runs across all salvoes. Partial updates merge their data into the current
 * settings through a delegating salvo, store the merged settings through the base configure and
 * rewrite only the fields they touch. updateSettings stamps the settings id and pushes the whole
 * buffer.
 */
package fr.m2m.hal.platform.portable.generic.fw.tfm.settings;

import fr.m2m.hal.IAcquisitionInformationEx;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.fw.properties.IGekkoGenericFwTFMProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.gekko.fw.GekkoNormalFwGenericSettingsGeneratorTools;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.GekkoGenericFwGenericSettingsGenerator;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardSettingsBufferWriter;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardSettingsGenerator;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.base.ITimeslotBase;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerEmission;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsAcquisitionTrigger;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsDataStreamEnabled;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGain;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsPRF;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsTransducerEmission;
import fr.m2m.tools.SettingsGeneratorDataTools;

import java.io.File;
import java.util.List;

/**
 * Settings generator of the full-matrix firmwares (TFM, ATFM): each timeslot fires its emission channels and records
 * every reception channel of its salvo through signal gate 0 over the sampling depth. Settings are used with the
 * emission decimation of their salvoes applied ({@link #adapt}).
 */
public class GekkoGenericFwTFMSettingsGenerator
        extends GekkoGenericFwGenericSettingsGenerator<GekkoGenericFwStandardSettingsBufferWriter, IGekkoGenericFwTFMProperties>
{
    /**
     * Supplies the gain and pulse linearization tables and the pulse voltage adjustment.
     */
    private final ISettingsAjuster settingsAjuster;
    /**
     * Computes gate and digitization sample counts from the sampling frequency and depth.
     */
    private final IPlatformTools tools;
    /**
     * Receives the whole settings buffer in updateSettings.
     */
    private final IDataProvider dataProvider;

    /**
     * Builds the buffer writer from the groups.csv and settings.csv mapping files found in
     * fwRootDir.
     */
    public GekkoGenericFwTFMSettingsGenerator(final IPlatformProperties platformProperties, final IGekkoGenericFwTFMProperties properties,
            final File fwRootDir, final ISettingsAjuster settingsAjuster, final IPlatformTools tools, final IDataProvider dataProvider,
            final boolean highResolution)
    {
        this(platformProperties, properties, settingsAjuster, tools, dataProvider, highResolution, new GekkoGenericFwStandardSettingsBufferWriter(
                createBufferMapperSupport(new File(fwRootDir, "groups.csv"), new File(fwRootDir, "settings.csv"))));
    }

    /** With the platform's writer of the settings buffer (reception elements written through its sum_active_ch). */
    protected GekkoGenericFwTFMSettingsGenerator(final IPlatformProperties platformProperties, final IGekkoGenericFwTFMProperties properties,
            final ISettingsAjuster settingsAjuster, final IPlatformTools tools, final IDataProvider dataProvider, final boolean highResolution,
            final GekkoGenericFwStandardSettingsBufferWriter writer)
    {
        // The acquisition-information generator gets the same tools and resolution, so the frame
        // layout it reports uses the same sample count as the gates written in configure.
        super(new GekkoGenericFwTFMAcquisitionInformationGenerator(platformProperties, properties, tools, highResolution), writer,
              properties, platformProperties);
        this.settingsAjuster = settingsAjuster;
        this.tools = tools;
        this.dataProvider = dataProvider;
    }

    /** @return settings whose TFM salvoes keep every n-th emission timeslot, n being their emission decimation */
    public static IFullSettingsDataGeneric createSettingsWithEmissionDecimator(final IFullSettingsDataGeneric settings)
    {
        // replaceAll below works on this new object's salvo list; salvoes that aren't TFM, or
        // whose decimation is 1 or less, are kept as they are.
        final FullSettingsDataGeneric result = new FullSettingsDataGeneric(settings);
        result.salvoes.replaceAll(s -> s instanceof ISalvoTFM && ((ISalvoTFM)s).getEmissionDecimation() > 1 ? decimate((ISalvoTFM)s) : s);
        return result;
    }

    /**
     * Wraps a salvo so that only every n-th timeslot is seen, starting with timeslot 0.
     */
    private static ISalvoTFM decimate(final ISalvoTFM salvo)
    {
        final int n = salvo.getEmissionDecimation();
        return new SalvoTFMDelegate(salvo)
        {
            @Override
            public int getEmissionDecimation()
            {
                // Reporting 1 means adapting an already decimated salvo again leaves it alone,
                // since createSettingsWithEmissionDecimator only wraps decimations above 1.
                return 1;
            }

            @Override
            public int getTimeslotCount()
            {
                // Ceiling division: 7 timeslots with n = 3 give (7 + 2) / 3 = 3 timeslots.
                return (salvo.getTimeslotCount() + n - 1) / n;
            }

            @Override
            public ITimeslotBase getTimeslot(final int index)
            {
                // Index i maps to original timeslot i x n; with 7 timeslots and n = 3, indices 0,
                // 1, 2 read timeslots 0, 3, 6, and the last one is always below the original
                // count.
                return salvo.getTimeslot(index * n);
            }

            @Override
            public double[] getBeamBalancingGains()
            {
                // Beam gains are picked at the same original indices as the timeslots; a null
                // array stays null.
                final double[] gains = salvo.getBeamBalancingGains();
                if (gains == null)
                {
                    return null;
                }
                final double[] result = new double[getTimeslotCount()];
                for (int i = 0 ; i < result.length ; i++)
                {
                    result[i] = gains[i * n];
                }
                return result;
            }
        };
    }

    /** Writes the pulse voltages and widths: every platform has the Gekko pulser. */
    private static void initializePulse(final GekkoGenericFwStandardSettingsBufferWriter setter, final IFullSettingsDataGeneric data, final ISettingsAjuster ajuster)
    {
        // Both steps read the adapted data, so they see only the timeslots that survive
        // decimation.
        GekkoNormalFwGenericSettingsGeneratorTools.initializePulseVoltage(setter, data, ajuster);
        GekkoNormalFwGenericSettingsGeneratorTools.initializePulseWidth(setter, data);
    }

    /** @return the settings as the firmware acquires them */
    protected IFullSettingsDataGeneric adapt(final IFullSettingsDataGeneric data)
    {
        // Every use of settings in this class goes through here, except the reception elements in
        // configure, which come from the caller's data.
        return createSettingsWithEmissionDecimator(data);
    }

    @Override
    public void updateSettings(final short settingsMajorId, final short settingsMinorId)
    {
        // The id is written into the buffer before it is sent, so the pushed buffer carries it.
        getSetter().set_staticParam_settings_id(settingsMajorId, settingsMinorId);
        // Sends the buffer from byte 0 up to its capacity, which covers every group.
        dataProvider.updateSettings(getSetter().getBuff(), 0, getSetter().getBuff().capacity(), null, 0, 0);
    }

    @Override
    public IAcquisitionInformationEx getAcquisitionInformation(final IFullSettingsData data)
    {
        // Uses the adapted data so the shot count matches the decimated timeslots: 7 timeslots
        // with decimation 3 and 64 reception channels give 3 x 64 = 192 shots.
        return getAcquisitionInformationGenerator().getAcquisitionInformation(adapt((IFullSettingsDataGeneric)data));
    }

    @Override
    public IAcquisitionInformationEx getAcquisitionInformation()
    {
        return getAcquisitionInformation(getCurrentSettings());
    }

    @Override
    public void configure(final IFullSettingsData data)
    {
        // The decimated copy drives every write below, while super.configure gets the raw data, so
        // the stored current settings keep their decimation and are adapted again on each later
        // use.
        final IFullSettingsDataGeneric settings = adapt((IFullSettingsDataGeneric)data);
        // Rejects any salvo that isn't a TFM salvo before the base class or the buffer is touched.
        settings.getSalvoes().forEach(GekkoGenericFwTFMAcquisitionInformationGenerator::checkSalvo);
        super.configure(data);
        final GekkoGenericFwStandardSettingsBufferWriter setter = getSetter();
        // Counted on the adapted settings, so decimated timeslots aren't counted.
        final int nbTimeslot = SettingsGeneratorDataTools.totalTimeslotCount(settings);
        // Resets the buffer for this timeslot count before any field is written, so none of the
        // writes below are overwritten by defaults.
        setter.initializeWithDefaultValues(nbTimeslot);
        setter.set_staticParam_frame_version((short)getProperties().getFrameVersion());
        initializeBlockInfo(settings);
        // The saturation bit is set only when the frame has a shot block and the settings enable
        // saturation detection.
        setter.set_staticParam_bit_sat_en(getAcquisitionInformationGenerator().getShotBlockSize(settings) != 0 && settings.isSaturationDetectionEnabled());
        setter.set_staticParam_sq_time_slot_number(nbTimeslot);
        GekkoGenericFwStandardSettingsGenerator.initializeTrigger(setter, settings.getTrigger());
        // Coder and simulated coder are optional; their fields keep their default values when
        // absent.
        if (settings.getCoder() != null)
        {
            GekkoGenericFwStandardSettingsGenerator.initializeCoder(setter, settings.getCoder());
        }
        if (settings.getCoderSimu() != null)
        {
            GekkoGenericFwStandardSettingsGenerator.initializeCoderSimu(setter, settings.getCoderSimu());
        }
        settingsAjuster.configureLinearizationPASettings(setter);
        settingsAjuster.configureLinearizationConvSettings(setter);
        initializePulse(setter, settings, settingsAjuster);
        GekkoGenericFwStandardSettingsGenerator.initializeTransducerCalibration(setter, setter, settings.getTransducerCalibrations());
        setter.set_staticParam_rafales_actives_qty(settings.getSalvoes().size());

        // Global timeslot index across salvoes: a first salvo of 3 timeslots uses 0 to 2, so the
        // next one starts at 3.
        int timeslot = 0;
        for (int salvoIdx = 0 ; salvoIdx < settings.getSalvoes().size() ; salvoIdx++)
        {
            final ISalvoBase salvo = settings.getSalvoes().get(salvoIdx);
            final double fs = salvo.getTransducerReception().getSamplingFrequency();
            // Same computation, with factor 1, as the acquisition-information generator, so the
            // gate width equals the samples of each A-scan in the frame.
            final int samples = tools.computeGateSampleCount(fs, salvo.getSamplingDepth(), 1);
            // the elements as the caller gives them (adapt may fold them for the frame layout)
            final List<Integer> receptions = List.copyOf(GekkoGenericFwTFMAcquisitionInformationGenerator.getReceptionChannels(
                    ((IFullSettingsDataGeneric)data).getSalvoes().get(salvoIdx)));
            setter.set_staticParam_gl_sampling_pa(fs);
            // Salvoes are numbered from 1 here; with salvoes of 3 and 4 timeslots this writes (1,
            // 2) then (2, 6), the last global timeslot of each.
            setter.set_staticParam_indice_time_slot_max_rafale(salvoIdx + 1, timeslot + salvo.getTimeslotCount() - 1);
            // Gains cover every timeslot of this salvo, starting from the global index it has
            // before the inner loop advances it.
            initializeGain(salvo, timeslot, salvo.getAnalogicGainOnElementaryChannel(), salvo.getFirstNumericGainOnSum(),
                    salvo.getSecondNumericGainOnSum(), settings.isCalibrationModeEnabled());
            // i walks the salvo's own timeslots while timeslot keeps the global index; both
            // advance together.
            for (int i = 0 ; i < salvo.getTimeslotCount() ; i++, timeslot++)
            {
                setter.set_dynamicParam_sq_digit_depth(timeslot, tools.computeDigitSampleCount(fs, salvo.getSamplingDepth()));
                // The delay sent is the sampling delay plus its offset.
                setter.set_dynamicParam_sq_digit_delay(timeslot, salvo.getSamplingDelay() + salvo.getSamplingDelayOffset(), fs);
                setter.set_dynamicParam_sq_prf_value(timeslot, salvo.getPRF());
                setter.set_dynamicParam_sum_mux_pc(timeslot, GekkoGenericFwStandardSettingsBufferWriter.Voie_remontee.PA);
                setter.set_dynamicParam_pa_pipe_delay(timeslot, getProperties().getPipeDelay(), fs);
                for (int channel : salvo.getTimeslot(i).getEmissionActiveChannels())
                {
                    // Emission channels are converted to hardware channels through the emission
                    // transducer mapping.
                    setter.set_dynamicParam_pg_activ_ch(timeslot, salvo.getTransducerEmission().getChannelMapping(channel), true);
                }
                // The same sorted set of hardware reception channels is enabled in every timeslot
                // of the salvo.
                for (int hwChannel : receptions)
                {
                    setter.set_dynamicParam_sum_active_ch(timeslot, hwChannel, true);
                }
                // The aperture is the count of distinct hardware reception channels.
                setter.set_dynamicParam_sum_aperture(timeslot, receptions.size());
                // every reception channel through signal gate 0, over the whole depth
                setter.set_dynamicParam_w_id(timeslot, 0, 0);
                // With decimation factor 1 and start depth 0, the result width equals the gate
                // width, covering the whole depth.
                setter.set_dynamicParam_w_mode(timeslot, 0, true, false);
                setter.set_dynamicParam_w_dec_factor(timeslot, 0, 1);
                setter.set_dynamicParam_w_start_depth(timeslot, 0, 0);
                setter.set_dynamicParam_w_width(timeslot, 0, samples);
                setter.set_dynamicParam_w_result_width(timeslot, 0, samples);
                // One gate is streamed, matching the single gate 0 set up above.
                setter.set_dynamicParam_gate_number_stream(timeslot, 1);
                setter.set_dynamicParam_fb_lossless_gate_select(timeslot, 1);
            }
        }
    }

    /** Analogic gain up to the platform's maximum, the excess moved to the first numeric gain. */
    private void initializeGain(final ISalvoBase salvo, final int firstTimeslot, final double ana, final double num1, final double num2,
            final boolean calibration)
    {
        // Calibration mode uses its own maximum analogic gain.
        final double anaMax = calibration ? getPlatformProperties().getGainAnaEltMaxForCalibration() : getPlatformProperties().getGainAnaEltMax();
        for (int i = 0 ; i < salvo.getTimeslotCount() ; i++)
        {
            // With ana 50, maximum 40 and num1 6, the analogic gain is 40 and the numeric gain 6 +
            // 10 = 16; below the maximum, num1 is unchanged because the excess clamps to 0.
            getSetter().set_dynamicParam_daca_offset(firstTimeslot + i, Math.min(ana, anaMax));
            getSetter().set_dynamicParam_dg_gain_value(firstTimeslot + i, num1 + Math.max(0, ana - anaMax));
            getSetter().set_dynamicParam_dg_gain_ajust_value(firstTimeslot + i, num2);
        }
    }

    @Override
    public void configurePartial(final IPartialSettingsGeneratorData data)
    {
        // The base class runs first, then this class stores the partial data and writes its
        // fields.
        super.configurePartial(data);
        configurePartialInternal(data);
    }

    @Override
    public void configurePartial(final List<IPartialSettingsGeneratorData> datas)
    {
        super.configurePartial(datas);
        // Each partial item is merged and written in list order, so a later item sees the earlier
        // ones in the current settings.
        datas.forEach(this::configurePartialInternal);
    }

    /** @return a copy of settings whose TFM salvo takes the PRF, gains or emission of data */
    private static IFullSettingsDataGeneric merge(final IFullSettingsDataGeneric settings, final IPartialSettingsGeneratorData data)
    {
        // The salvo index comes from the first of gain, emission or PRF that the data implements;
        // trigger or stream data get -1 and leave the settings unchanged.
        final int salvoIdx = data instanceof IPartialSettingsGain ? ((IPartialSettingsGain)data).getSalvoIdx()
                : data instanceof IPartialSettingsTransducerEmission ? ((IPartialSettingsTransducerEmission)data).getSalvoIdx()
                : data instanceof IPartialSettingsPRF ? ((IPartialSettingsPRF)data).getSalvoIdx() : -1;
        if (salvoIdx < 0)
        {
            return settings;
        }
        final FullSettingsDataGeneric result = new FullSettingsDataGeneric(settings);
        // Captured once so the three gain getters below need no cast.
        final IPartialSettingsGain gain = data instanceof IPartialSettingsGain ? (IPartialSettingsGain)data : null;
        // checkSalvo throws when the targeted salvo isn't a TFM salvo.
        result.salvoes.set(salvoIdx, new SalvoTFMDelegate(GekkoGenericFwTFMAcquisitionInformationGenerator.checkSalvo(settings.getSalvoes().get(salvoIdx)))
        {
            @Override
            public double getPRF()
            {
                // Each getter takes the value from the partial data when it carries that part and
                // from the wrapped salvo otherwise, so one data object may override several parts
                // at once.
                return data instanceof IPartialSettingsPRF ? ((IPartialSettingsPRF)data).getPRF() : salvo.getPRF();
            }

            @Override
            public ITransducerEmission getTransducerEmission()
            {
                return data instanceof IPartialSettingsTransducerEmission ? ((IPartialSettingsTransducerEmission)data).getTransducerEmission()
                        : salvo.getTransducerEmission();
            }

            @Override public double getAnalogicGainOnElementaryChannel() { return gain != null ? gain.getAnalogicGainOnElementaryChannel() : salvo.getAnalogicGainOnElementaryChannel(); }
            @Override public double getFirstNumericGainOnSum() { return gain != null ? gain.getFirstNumericGainOnSum() : salvo.getFirstNumericGainOnSum(); }
            @Override public double getSecondNumericGainOnSum() { return gain != null ? gain.getSecondNumericGainOnSum() : salvo.getSecondNumericGainOnSum(); }
        });
        return result;
    }

    /** Keeps the partial data in the current settings and writes the fields it changes. */
    private void configurePartialInternal(final IPartialSettingsGeneratorData data)
    {
        // Merges into the stored, unadapted settings and stores the result, then adapts it again
        // so the writes below follow the same timeslot numbering as configure.
        super.configure(merge(getCurrentSettings(), data));
        final IFullSettingsDataGeneric settings = adapt(getCurrentSettings());
        // Each interface the data implements is handled in turn; data matching none of them is
        // rejected below.
        boolean handled = false;
        if (data instanceof IPartialSettingsAcquisitionTrigger)
        {
            GekkoGenericFwStandardSettingsGenerator.initializeTrigger(getSetter(), ((IPartialSettingsAcquisitionTrigger)data).getTrigger());
            GekkoGenericFwStandardSettingsGenerator.initializeCoder(getSetter(), ((IPartialSettingsAcquisitionTrigger)data).getCoder());
            handled = true;
        }
        if (data instanceof IPartialSettingsDataStreamEnabled)
        {
            // Only a check: FMC must stay enabled, and no field is written.
            if (!((IPartialSettingsDataStreamEnabled)data).isFMCEnabled())
            {
                throw new HALUnsupportedOperationException("TFM FW only supports FMC mode.");
            }
            handled = true;
        }
        if (data instanceof IPartialSettingsGain)
        {
            final int salvoIdx = ((IPartialSettingsGain)data).getSalvoIdx();
            final ISalvoBase salvo = settings.getSalvoes().get(salvoIdx);
            // The first timeslot is computed on the adapted settings, so it matches the global
            // index configure used.
            initializeGain(salvo, getFirstTimeslot(settings, salvoIdx), salvo.getAnalogicGainOnElementaryChannel(), salvo.getFirstNumericGainOnSum(),
                    salvo.getSecondNumericGainOnSum(), settings.isCalibrationModeEnabled());
            handled = true;
        }
        if (data instanceof IPartialSettingsTransducerEmission)
        {
            // Pulse voltages and widths are rewritten for all settings, not only the changed
            // salvo.
            initializePulse(getSetter(), settings, settingsAjuster);
            handled = true;
        }
        if (data instanceof IPartialSettingsPRF)
        {
            final int salvoIdx = ((IPartialSettingsPRF)data).getSalvoIdx();
            final ISalvoBase salvo = settings.getSalvoes().get(salvoIdx);
            for (int i = 0 ; i < salvo.getTimeslotCount() ; i++)
            {
                getSetter().set_dynamicParam_sq_prf_value(getFirstTimeslot(settings, salvoIdx) + i, salvo.getPRF());
            }
            handled = true;
        }
        if (!handled)
        {
            throw new HALSettingsGeneratorDataInvalidException("Unsupported partial settings type for a TFM firmware: " + data.getClass());
        }
    }

    private static int getFirstTimeslot(final IFullSettingsDataGeneric settings, final int salvoIdx)
    {
        // Sums the timeslot counts of the earlier salvoes: with counts 3 and 4, salvo 1 starts at
        // 3 and salvo 0 at 0, from an empty sublist.
        return settings.getSalvoes().subList(0, salvoIdx).stream().mapToInt(ISalvoBase::getTimeslotCount).sum();
    }
}
