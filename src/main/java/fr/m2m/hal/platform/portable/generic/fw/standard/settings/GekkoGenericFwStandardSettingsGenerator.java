/*
 * Turns a full settings description into the parameter buffer of a standard-firmware acquisition
 * device and sends it out through the data provider. configure walks the salvoes in list order
 * with a running global timeslot index. It writes static parameters, then dynamic parameters per
 * timeslot, through the setter inherited from the base generator, and along the way splits gain
 * between the analog and numeric stages and builds TCG slopes, FIR coefficients and hardware gate
 * slots. The configurePartial overloads rewrite one group of parameters for one salvo from the
 * settings kept by the base class, so configure must run first. updateSettings stamps an id and
 * version and sends the whole buffer; static helpers build mapping groups and the trigger and
 * coder parameters.
 */
package fr.m2m.hal.platform.portable.generic.fw.standard.settings;

import fr.cea.impact.core.LogSettings;
import fr.cea.impact.core.MapKey2;
import fr.m2m.hal.IAcquisitionInformationEx;
import fr.m2m.hal.calibration.ICalibrationManager;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.fw.properties.IGekkoGenericFwStandardProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.GekkoGenericFwGenericSettingsGenerator;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.IAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.BufferIO;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.Mapping;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.MappingFileReader;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.MappingFileReader.SettingEntry;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.MappingGroup;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCoderSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGatePeakSetter.TypeDetection;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGatePeakSetter.TypeSeuil;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkTransducerCalibrationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkTransducerCalibrationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkTriggerSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkTriggerSetter.Sq_acq_mode;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardSettingsBufferWriter.Voie_remontee;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.settings.data.implementations.base.FIROff;
import fr.m2m.hal.settings.data.implementations.base.Gate;
import fr.m2m.hal.settings.data.implementations.base.Salvo;
import fr.m2m.hal.settings.data.implementations.base.Timeslot;
import fr.m2m.hal.settings.data.implementations.base.TransducerEmission;
import fr.m2m.hal.settings.data.implementations.base.TransducerReception;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.base.EAverageMode;
import fr.m2m.hal.settings.data.interfaces.base.ECoderInput;
import fr.m2m.hal.settings.data.interfaces.base.ECoderTopDetectionMode;
import fr.m2m.hal.settings.data.interfaces.base.ESignalType;
import fr.m2m.hal.settings.data.interfaces.base.ETriggerType;
import fr.m2m.hal.settings.data.interfaces.base.ICoder;
import fr.m2m.hal.settings.data.interfaces.base.ICoderButton;
import fr.m2m.hal.settings.data.interfaces.base.ICoderInput;
import fr.m2m.hal.settings.data.interfaces.base.ICoderSimu;
import fr.m2m.hal.settings.data.interfaces.base.IFIR;
import fr.m2m.hal.settings.data.interfaces.base.IGate;
import fr.m2m.hal.settings.data.interfaces.base.ISalvo;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.base.ITCGCurve;
import fr.m2m.hal.settings.data.interfaces.base.ITCGPoint;
import fr.m2m.hal.settings.data.interfaces.base.ITimeslot;
import fr.m2m.hal.settings.data.interfaces.base.ITimeslotBase;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerCalibration;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerEmission;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerReception;
import fr.m2m.hal.settings.data.interfaces.base.ITrigger;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsAcquisitionTrigger;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsDataStreamEnabled;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGain;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGates;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsPRF;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsSampling;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsTransducerEmission;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsUT;
import fr.m2m.tools.FiltreFIRUtil;
import fr.m2m.tools.FiltreFIRUtil.FIRCoeff;
import fr.m2m.tools.SettingsGeneratorDataTools;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class GekkoGenericFwStandardSettingsGenerator<SettingsBufferWriter extends GekkoGenericFwStandardSettingsBufferWriter>
                                                        extends GekkoGenericFwGenericSettingsGenerator<SettingsBufferWriter, IGekkoGenericFwStandardProperties>
{

    //--------------------------------------------------------------------------
    // private members
    //--------------------------------------------------------------------------
    private final ISettingsAjuster  settingsAjuster;
    /**
     * Computes sample counts: the digitization depth of each timeslot and the width of a gate at a
     * given decimation factor.
     */
    private final IPlatformTools    tools;
    /**
     * Receives the complete setter buffer in updateSettings.
     */
    private final IDataProvider     dataProvider;
    /**
     * Read by getGainAnaMax for the analog gain ceilings; FIR limits are read through the base
     * class's getPlatformProperties instead.
     */
    private final IPlatformProperties       platformProperties;
    /**
     * Consulted only in getGainAnaMax, to decide whether the calibration ceiling applies.
     */
    private final ICalibrationManager calibrationManager;

    /**
     * Picks the analog gain ceiling shared by initializeGain's clamp and by splitAnaFirst, so both
     * use the same limit. The calibration-specific maximum applies only when calibration settings
     * are being built and the calibration manager reports the device as not calibrated. In every
     * other case the normal elementary-channel maximum is used.
     */
    private double getGainAnaMax(boolean isCalibrationSetting)
    {
        return (isCalibrationSetting && !calibrationManager.isCalibrated()) ? platformProperties.getGainAnaEltMaxForCalibration()
                                                                            : platformProperties.getGainAnaEltMax();
    }

    //--------------------------------------------------------------------------
    // Mapping tools
    //--------------------------------------------------------------------------
    /**
     * Create the list of mapping group from mappingFileName
     * @param mappingFileName
     * @return list of mapping group
     */
    public static List<MappingGroup> createMappingGroupList(final String mappingFileName)
    {
        // Read mapping configuration
        final List<MappingGroup> result = new ArrayList<MappingGroup>();
        // Each group becomes one MappingGroup that holds the field layout and one default buffer
        // per iteration. A reader failure during initialization is wrapped in
        // HALInternalException, so callers get an unchecked error instead of an IOException.
        MappingFileReader reader = new MappingFileReader(mappingFileName);
        try
        {
            reader.initialize();
        } catch (IOException e)
        {
            throw new HALInternalException("Fail to initialize mapping configuration", e);
        }

        // Create mapping
        Set<String> groupSet = reader.getGroupName();
        // Groups are processed independently, and byte offsets restart at zero for each group.
        for (String groupName : groupSet)
        {
            List<SettingEntry> entries = reader.getEntries().get(groupName);
            MappingGroup mappingGroup = new MappingGroup(groupName);
            int offsetInBytes = 0;
            // firstPort keeps the first entry at byte 0 even though its bit offset is 0.
            boolean firstPort = true;
            int nbIteration = 0;

            // write the mapping information in mappingGroup
            for (SettingEntry entry : entries)
            {
                // Fields are packed into 4-byte words. offsetInBytes advances by 4 whenever an
                // entry after the first starts at bit 0, and stays put otherwise. Entries with bit
                // offsets 0, 16, 0 and 8 get byte offsets 0, 0, 4 and 4, so the order of entries
                // from the reader decides the layout.
                if (!firstPort && entry.getOffsetBits() == 0)
                {
                    offsetInBytes += 4;
                }
                Mapping map = new Mapping(entry.getParamName(), offsetInBytes, entry.getOffsetBits(), entry.getNbBits(), entry.getType());
                firstPort = false;

                // nbIteration ends up as the longest value list in the group. Entries with value
                // lists of lengths 1, 3 and 2 give three iterations, and so three default buffers.
                if (entry.getValues().length > nbIteration)
                {
                    nbIteration = entry.getValues().length;
                }

                mappingGroup.add(map);
            }

            // create the buffers for each iteration
            ByteBuffer[] byteBuffers = new ByteBuffer[nbIteration];
            // Buffers are sized only after every mapping has been added, so
            // getIterationSizeInBytes covers the whole layout. Each buffer uses native byte order.
            for (int i = 0 ; i < nbIteration ; ++i)
            {
                byteBuffers[i] = ByteBuffer.allocate(mappingGroup.getIterationSizeInBytes());
                byteBuffers[i].order(ByteOrder.nativeOrder());
            }

            // fill buffers
            for (SettingEntry entry : entries)
            {
                Mapping map = mappingGroup.get(entry.getParamName());
                int nbParamValues = entry.getValues().length;

                for (int i = 0 ; i < nbIteration ; ++i)
                {
                    // An entry with fewer values than nbIteration repeats its first value, not its
                    // last: values {5, 7} over three iterations write 5, 7, 5. An entry with a
                    // single value is therefore constant across all iterations.
                    int value = (i < nbParamValues) ? entry.getValues()[i] : entry.getValues()[0];
                    // The value is written at the mapping's byte offset, bit offset and bit width
                    // inside the buffer of that iteration.
                    BufferIO.putSignedCustom(byteBuffers[i], map.getOffsetInBytes(), map.getOffsetInBits(), map.getNbBits(), value);
                }
            }

            // The filled buffers become the group's default per-iteration content. Groups are
            // added to the result in the order in which the set from getGroupName yields them.
            mappingGroup.setDefaultIterationValues(byteBuffers);
            result.add(mappingGroup);
        }

        return result;
    }
    //--------------------------------------------------------------------------
    //
    //--------------------------------------------------------------------------
    public GekkoGenericFwStandardSettingsGenerator(final IPlatformProperties       platformProperties,
                                                   final IGekkoGenericFwStandardProperties properties,
                                                   final ISettingsAjuster          settingsAjuster,
                                                   final IPlatformTools            tools,
                                                   final IDataProvider                 dataProvider,
                                                   final IAcquisitionInformationGenerator acquisitionInformationGenerator,
                                                   final SettingsBufferWriter      bufferWriter,
                                                   final ICalibrationManager          calibrationManager)
    {
        // The base class receives the acquisition-information generator, the buffer writer and
        // both property sets; the other collaborators are kept in this class.
        super(acquisitionInformationGenerator, bufferWriter, properties, platformProperties);
        this.settingsAjuster = settingsAjuster;
        this.tools = tools;
        this.dataProvider = dataProvider;
        this.platformProperties = platformProperties;
        this.calibrationManager = calibrationManager;
    }

    //--------------------------------------------------------------------------
    //
    //--------------------------------------------------------------------------
    @Override
    public void updateSettings(final short pSettingsId, final short pSettingsVersion)
    {
        // The id and version are written into the static area before sending, so the buffer that
        // leaves carries them. The whole buffer, from offset 0 up to its capacity, goes to the
        // data provider however little configure changed.
        getSetter().set_staticParam_settings_id(pSettingsId, pSettingsVersion);
        this.dataProvider.updateSettings(getSetter().getBuff(), 0, getSetter().getBuff().capacity(), null, 0, 0);
    }

    @Override
    public IAcquisitionInformationEx getAcquisitionInformation(final IFullSettingsData pSettingsGeneratorData)
    {
        // Delegates to the generator held by the base class. The no-argument form below applies it
        // to getCurrentSettings().
        return getAcquisitionInformationGenerator().getAcquisitionInformation(pSettingsGeneratorData);
    }

    @Override
    public IAcquisitionInformationEx getAcquisitionInformation()
    {
        return getAcquisitionInformation(getCurrentSettings());
    }
    //--------------------------------------------------------------------------
    // Init functions for PA Ajusted settings
    //--------------------------------------------------------------------------
    public abstract <T extends IChunkDigitizationPASetter & IChunkDigitizationConvSetter> void initializePulseVoltage(T pSetter, IFullSettingsDataGeneric pSettingsGeneratorData, ISettingsAjuster pSettingsAjuster);

    /**
     * Subclass hook for the pulse width. configure writes the width per timeslot itself, while the
     * transducer-emission partial update calls this hook after initializePulseVoltage.
     */
    public abstract <T extends IChunkDigitizationPASetter & IChunkDigitizationConvSetter> void initializePulseWidth(T pSetter, IFullSettingsDataGeneric pSettingsGeneratorData);

    /**
     * Builds settings with one minimal salvo, so that configure can still produce a full buffer
     * when the input has no salvoes. Channel 0 maps to hardware channel 0 for emission and
     * reception, there is one timeslot with zero delays, FIR is off, averaging is disabled, and
     * one gate covers the sampling window with signal and peak output disabled. The other fields
     * come from the FullSettingsDataGeneric constructor applied to the input.
     */
    private FullSettingsDataGeneric createSettingsHeaderOnly(IFullSettingsDataGeneric data)
    {
        // Add a salvo
        FullSettingsDataGeneric toReturn = new FullSettingsDataGeneric(data);
        Salvo salvo = new Salvo(1);
        toReturn.salvoes.add(salvo);
        salvo.fir = new FIROff();
        salvo.prf = 0.002;
        salvo.samplingDelay = 0.;
        salvo.samplingDepth = 5.;
        // Holds one beam balancing value for the single timeslot, because initializeGain indexes
        // this array by timeslot position for phased-array reception.
        salvo.beamBalancingGains = new double[]{0};

        // Enable channel 0
        final TransducerEmission transdEmission = new TransducerEmission();
        salvo.transducerEmission = transdEmission;
        transdEmission.activeChannels.add(0);
        transdEmission.channelsMapping.put(0, 0);
        // Emission and reception are both marked phased array, so configure takes the PA branches
        // and never needs the single conventional channel that getConvChannel requires.
        transdEmission.isPhasedArray = true;
        transdEmission.pulseTension = 0.;
        transdEmission.pulseWidth = 0.;
        transdEmission.centralFrequency = 0.;
        final TransducerReception tranRecept = new TransducerReception();
        salvo.transducerReception = tranRecept;
        tranRecept.averageMode = EAverageMode.DISABLED;
        tranRecept.activeChannels.add(0);
        tranRecept.channelsMapping.put(0, 0);
        tranRecept.isPhasedArray = true;
        tranRecept.samplingFrequency = 100.;
        tranRecept.tofd = false;

        // Create a single timeslot enabling the channel
        final Timeslot ts = new Timeslot();
        ts.emissionActiveChannels.add(0);
        ts.emissionDelays.put(0, 0.);
        ts.receptionActiveChannels.add(0);
        ts.receptionDelays.put(0, 0.);
        salvo.timeslots[0] = ts;

        // Add valid gate
        final Gate g = new Gate(1);
        g.id = 0;
        g.synchroId = 0;
        g.isReferentGateForSynchro = false;
        g.isSynchronized = false;
        // Threshold type and detection mode may be null because peak output is disabled below.
        // initializeGates switches on them only for peak-enabled gates, where a null would fail.
        g.thresholdType = null;
        g.peakDetectionMode = null;
        g.threshold = Double.NaN;
        // The gate spans exactly the sampling window: it starts at samplingDelay and lasts
        // samplingDepth.
        g.delayTable[0] = salvo.samplingDelay;
        g.depthTable[0] = salvo.samplingDepth;
        g.decimationFactors.add(1);
        // With signal disabled for decimation 1, computeAcqGateIdMapping reserves no signal window
        // and initializeGates writes none. With peak disabled and no referent flag,
        // computePeakGateIdMapping assigns no peak slot.
        g.setSignalEnabled(1, false);
        g.setPeakEnabled(false);
        salvo.gates.add(g);

        return toReturn;
    }

    //--------------------------------------------------------------------------
    //
    //--------------------------------------------------------------------------
    private static class SettingsGain
    {
        /**
         * Analog gain for the elementary channels, logged in dB. It is written to daca_offset
         * after clamping, and after linearization for conventional reception.
         */
        private double ana = 0;
        /**
         * First numeric gain on the sum. It receives any analog excess above the ceiling and is
         * written to dg_gain_value.
         */
        private double numSum1 = 0;
        /**
         * Second numeric gain on the sum. In the analog-first split it also takes the part of
         * analog plus beam balancing that lies above the ceiling. It is written to
         * dg_gain_ajust_value.
         */
        private double numSum2 = 0;
    }

    /**
     * Full configuration. The setter is reset to defaults sized for the total timeslot count. Then
     * static parameters, trigger, coder, linearization and calibration are written, and finally
     * each salvo is processed in list order. For each salvo, a first pass writes settings common
     * to all salvo types, and a second pass writes ISalvo-specific settings for the same timeslots
     * before the global index moves on.
     */
    @Override
    public void configure(final IFullSettingsData pSettingsGeneratorData)
    {
        // The base configuration runs first, on the settings as given, before anything is written
        // here.
        super.configure(pSettingsGeneratorData);
        final IFullSettingsDataGeneric generic = (IFullSettingsDataGeneric)pSettingsGeneratorData;
        // Without salvoes, the method calls itself on header-only settings and returns. That data
        // holds one salvo, so the recursion stops after one level, and the base configure also
        // sees the substituted data.
        if (generic.getSalvoes().isEmpty())
        {
            this.configure(createSettingsHeaderOnly(generic));
            return;
        }
        // Sum of the timeslots of all salvoes. It sizes the default values and the static timeslot
        // number, and global timeslot indices run from 0 to this count minus one.
        final int nbTimeSlot = SettingsGeneratorDataTools.totalTimeslotCount(generic);
        // Resetting to defaults first means that anything this method does not write keeps its
        // default value, for example the FIR enable flag of salvoes without coefficients.
        getSetter().initializeWithDefaultValues(nbTimeSlot);
        getSetter().set_staticParam_frame_version((short)getProperties().getFrameVersion());

        initializeBlockInfo(generic);
        initializeSaturation(generic);
        getSetter().set_staticParam_sq_time_slot_number(nbTimeSlot);
        // The IIR flag is a single static parameter. The first salvo's value becomes the
        // reference, and any salvo that differs rejects the whole configuration.
        boolean iirActive = generic.getSalvoes().size() > 0 ? generic.getSalvoes().get(0).isIirFilterEnabled() : true;
        for (int i = 0 ; i < generic.getSalvoes().size() ; ++i)
        {
            if (iirActive != generic.getSalvoes().get(i).isIirFilterEnabled())
            {
                throw new HALInvalidValueException("IIR Enabled must be uniq for all salvoes !");
            }
        }
        getSetter().set_staticParam_iir_e(iirActive);

        // Trigger settings are always written; coder and coder simulation settings only when
        // present.
        initializeTrigger(getSetter(), generic.getTrigger());
        if (generic.getCoder() != null)
        {
            initializeCoder(getSetter(), generic.getCoder());
        }

        if (generic.getCoderSimu() != null)
        {
            initializeCoderSimu(getSetter(), generic.getCoderSimu());
        }

        // Linearization tables are configured before the pulse voltage, which receives the same
        // adjuster.
        settingsAjuster.configureLinearizationPASettings(getSetter());
        settingsAjuster.configureLinearizationConvSettings(getSetter());
        initializePulseVoltage(getSetter(), generic, settingsAjuster);

        // The setter is passed for both parameters because it serves as both the PA and the
        // conventional calibration setter. A null calibration list leaves the balancing gains at
        // their defaults.
        initializeTransducerCalibration(getSetter(), getSetter(), generic.getTransducerCalibrations());

        // idxTimeslot is the global index of the current salvo's first timeslot. salvoNumber is
        // the salvo's position and also its FIR coefficient set id. For salvoes of 2 and 3
        // timeslots, the second salvo covers global timeslots 2 to 4.
        int idxTimeslot     = 0;
        int salvoNumber     = 0;

        getSetter().set_staticParam_rafales_actives_qty(generic.getSalvoes().size());

        // 0 means no phased-array salvo has been seen yet. The first one sets the value and later
        // ones must match it exactly, so PA salvoes sampled at 100 and then 50 are rejected.
        // Conventional salvoes may use different frequencies.
        double paSamplingFrequency = 0.;
        for (ISalvoBase salvoBase : generic.getSalvoes())
        {
            final double pulseWidth = salvoBase.getTransducerEmission().getPulseWidth();
            final double samplingFrequency = salvoBase.getTransducerReception().getSamplingFrequency();

            // fir coeff
            final FIRCoeff firCoeff = initFir(salvoBase.getTransducerEmission(), salvoBase.getTransducerReception(), salvoBase.getFIR(), salvoNumber);

            //--- Channel synchronization -------------------------------------
            if (salvoBase.getTransducerReception().isPhasedArray())
            {
                if (paSamplingFrequency > 0 && Double.compare(paSamplingFrequency, samplingFrequency) != 0)
                {
                    throw new HALInvalidValueException("gl_sampling_pa", "All PA salvoes must have the same sampling frequency");
                }
                paSamplingFrequency = samplingFrequency;

                // set sampling PA
                getSetter().set_staticParam_gl_sampling_pa(samplingFrequency);
            }
            else // Conventional
            {
                // Conventional sampling is stored per hardware channel, found from the first
                // active reception channel through the channel mapping.
                int CVChannel = salvoBase.getTransducerReception().getActiveChannels().iterator().next();
                int convChannelHW = salvoBase.getTransducerReception().getChannelMapping(CVChannel);
                getSetter().set_staticParam_gl_sampling_cv(convChannelHW, samplingFrequency);
            }

            //--- Timeslot configuration --------------------------------------
            // Add gain ajusment based on Transducer characteristics
            final int nbTimeSlotInSalvo = salvoBase.getTimeslotCount();
            // The gain range is inclusive: a salvo starting at global timeslot 4 with 3 timeslots
            // covers 4 to 6. The salvo's own gain values are used.
            initializeGain(salvoBase, idxTimeslot, idxTimeslot + nbTimeSlotInSalvo - 1, pSettingsGeneratorData.isCalibrationModeEnabled());

            for (int i = 0 ; i < nbTimeSlotInSalvo ; i++)
            {
                final ITimeslotBase timeslot = salvoBase.getTimeslot(i);
                final int globalTimeslotNumber = idxTimeslot+i;
                // initialize FIR coeff

                if (firCoeff != null)
                {
                    // FIR is switched on only when coefficients exist. The timeslot then points to
                    // the coefficient set written for this salvo and takes its multiplier.
                    getSetter().set_dynamicParam_fir_e(globalTimeslotNumber, true);
                    getSetter().set_dynamicParam_fir_coeff_set_id(globalTimeslotNumber, salvoNumber);
                    getSetter().set_dynamicParam_fir_mult_coeff(globalTimeslotNumber, firCoeff.firMultCoeff);
                }

                // digit depth
                final int digitDepth = tools.computeDigitSampleCount(samplingFrequency, salvoBase.getSamplingDepth());
                getSetter().set_dynamicParam_sq_digit_depth(globalTimeslotNumber, digitDepth);

                // set PRF for IT
                getSetter().set_dynamicParam_sq_prf_value(globalTimeslotNumber, salvoBase.getPRF());

                // PA Specific info
                if (salvoBase.getTransducerEmission().isPhasedArray())
                {
                    // Phased-array emission selects the summed PA path; the conventional branch of
                    // the second pass selects a CV path instead.
                    getSetter().set_dynamicParam_sum_mux_pc(globalTimeslotNumber, GekkoGenericFwStandardSettingsBufferWriter.Voie_remontee.PA);

                    // The PA pipe delay differs per timeslot because it includes that timeslot's
                    // largest emission delay; it is converted using the sampling frequency.
                    getSetter().set_dynamicParam_pa_pipe_delay(globalTimeslotNumber, getPAPipeDelay(pulseWidth, getProperties(), timeslot), samplingFrequency);

                    getSetter().set_dynamicParam_pg_pulse_width_pa(globalTimeslotNumber, pulseWidth);

                    // Emission active channel
                    for (int activeChannel : timeslot.getEmissionActiveChannels())
                    {
                        // Logical channels from the timeslot are translated to hardware channels
                        // through the emission mapping before activation. Reception channels use
                        // the reception mapping.
                        int HWChannel = salvoBase.getTransducerEmission().getChannelMapping(activeChannel);
                        getSetter().set_dynamicParam_pg_activ_ch(globalTimeslotNumber, HWChannel, true);
                    }

                    // Reception active channel
                    for (int activeChannel : timeslot.getReceptionActiveChannels())
                    {
                        int HWChannel = salvoBase.getTransducerReception().getChannelMapping(activeChannel);
                        getSetter().set_dynamicParam_sum_active_ch(globalTimeslotNumber, HWChannel, true);
                    }
                }

                // Sommation aperture
                getSetter().set_dynamicParam_sum_aperture(globalTimeslotNumber, timeslot.getReceptionActiveChannels().size());
            }

            // Only ISalvo is accepted. TFM and unknown salvo types throw, so idxTimeslot advances
            // only in this branch.
            if (salvoBase instanceof ISalvo)
            {
                final ISalvo salvo = (ISalvo)salvoBase;

                // Largest reception delay of the salvo, used by every timeslot as the reception
                // start focus.
                final double maxDelay = SettingsGeneratorDataTools.getDelayReceptionMax(salvo);
                final EAverageMode averageMode = salvo.getTransducerReception().getAverageMode();
                final ESignalType signalType = salvo.getSignalType();

                // Records the last global timeslot of this salvo at index salvoNumber+1: a first
                // salvo of 3 timeslots stores 2 at index 1.
                getSetter().set_staticParam_indice_time_slot_max_rafale(salvoNumber+1, idxTimeslot+salvo.getTimeslotCount()-1);

                // Handle Gate HW mapping
                final Map<Integer, Integer> hgGateIds = computePeakGateIdMapping(salvo.getGates());
                // Gate mappings are computed once per salvo, so all its timeslots use the same
                // hardware gate slots. The signal mapping throws if the salvo's windows do not
                // fit.
                final Map<MapKey2<Integer, Integer>, Integer> w_gateIds = computeAcqGateIdMapping(salvo.getTransducerReception(), salvo.getGates());

                for (int i = 0 ; i < salvo.getTimeslotCount() ; i++)
                {
                    final ITimeslot timeslot = salvo.getTimeslot(i);
                    final int globalTimeslotNumber = idxTimeslot+i;

                    // set sampling delay
                    getSetter().set_dynamicParam_sq_digit_delay(globalTimeslotNumber, salvo.getSamplingDelay() + salvo.getSamplingDelayOffset(), samplingFrequency);

                    // initialize TCG  : TGC gain
                    initializeTCG(salvo, timeslot, globalTimeslotNumber);
                    // Averaging comes from the salvo's reception settings and is the same for
                    // every timeslot.
                    initializeAverage(globalTimeslotNumber, averageMode);

                    // Summation output switches to envelope mode only for the ENVELOPE signal
                    // type.
                    getSetter().set_sum_em(globalTimeslotNumber, signalType == ESignalType.ENVELOPE);

                    if (salvo.getTransducerEmission().isPhasedArray())
                    {
                        //--- PA specific  : Init for each timeslot -----------------------------
                        for (int activeChannel : timeslot.getEmissionActiveChannels())
                        {
                            int HWChannel = salvo.getTransducerEmission().getChannelMapping(activeChannel);
                            // Emission delay laws are written per hardware channel for this
                            // timeslot. The reception delays below are converted using the
                            // sampling frequency.
                            getSetter().set_dynamicParam_loisRetardEmission_pa(globalTimeslotNumber, HWChannel, timeslot.getEmissionDelay(activeChannel));
                        }

                        //--- PA specific  : Init for each timeslot -----------------------------
                        for (int activeChannel : timeslot.getReceptionActiveChannels())
                        {
                            int HWChannel = salvo.getTransducerReception().getChannelMapping(activeChannel);
                            getSetter().set_dynamicParam_st_reception_delay_ch(globalTimeslotNumber, HWChannel, timeslot.getReceptionDelay(activeChannel), samplingFrequency);
                        }

                        // The start focus uses the maximum reception delay of the whole salvo, not
                        // this timeslot's own.
                        getSetter().set_dynamicParam_st_reception_start_focus(globalTimeslotNumber, maxDelay, samplingFrequency);
                    }
                    else // Conventional
                    {
                        // The conventional path requires exactly one active reception channel,
                        // mapped to hardware channel 0 to 3; otherwise getConvChannel throws.
                        getSetter().set_dynamicParam_sum_mux_pc(globalTimeslotNumber, getConvChannel(salvo.getTransducerReception()));
                        getSetter().set_dynamicParam_conv_pipe_delay(globalTimeslotNumber, getConvPipeDelay(pulseWidth, getProperties()), samplingFrequency);

                        // The conventional control bits follow the TOFD flag of the reception.
                        getSetter().set_dynamicParam_conv_control_bits(globalTimeslotNumber, salvo.getTransducerReception().isTofd());

                        for (int activeChannel : timeslot.getEmissionActiveChannels())
                        {
                            int HWChannel = salvo.getTransducerEmission().getChannelMapping(activeChannel);
                            // Each active emission channel gets the salvo's pulse width, its
                            // activation and its delay law.
                            getSetter().set_dynamicParam_pg_pulse_width_conv(globalTimeslotNumber, HWChannel, pulseWidth);
                            getSetter().set_dynamicParam_pg_conv_activ_ch(globalTimeslotNumber, HWChannel, true);
                            getSetter().set_dynamicParam_loisRetardEmission_cv(globalTimeslotNumber, HWChannel, timeslot.getEmissionDelay(activeChannel));
                        }
                    }

                    // Gates are placed relative to the sampling delay without the delay offset,
                    // while the digitizer delay above includes the offset.
                    initializeGates(salvo.getTransducerReception(), globalTimeslotNumber, i, salvo.getGates(), salvo.getSamplingDelay(), hgGateIds, w_gateIds);
                }

                // Moving the index only after the second pass keeps both passes on the same
                // timeslots.
                idxTimeslot += salvo.getTimeslotCount();
            }
            else if (salvoBase instanceof ISalvoTFM)
            {
                throw new HALSettingsGeneratorDataInvalidException("Unsupported type of salvo \"" + salvoBase.getClass() + "\"");
            }
            else
            {
                throw new HALSettingsGeneratorDataInvalidException("Unknown type of salvo \"" + salvoBase.getClass() + "\"");
            }

            // salvoNumber advances after each salvo, which keeps FIR set ids and the
            // indice_time_slot_max_rafale entries aligned with list order.
            salvoNumber++;
        }
    }

    /**
     * Computes the coefficients for the salvo and writes them into coefficient set salvoNumber,
     * each rounded to the nearest integer; Math.round turns 2.5 into 3 and -2.5 into -2. When no
     * coefficients apply, the set is cleared. The FIRCoeff is returned so that callers can write
     * its multiplier for each timeslot.
     */
    private FIRCoeff initFir(final ITransducerEmission transEmission, final ITransducerReception transdReception, final IFIR pFIR, final int salvoNumber)
    {
        FIRCoeff firCoeff = getFirCoeffs(transEmission, transdReception, getPlatformProperties(), pFIR);
        if(firCoeff != null)
        {
            // init coeff
            final int[] coeffAsInt = new int[firCoeff.coeff.length];
            for (int idx = 0 ; idx < coeffAsInt.length ; idx++)
            {
                coeffAsInt[idx] = (int)Math.round(firCoeff.coeff[idx]);
            }

            getSetter().set_fir_coeffs(coeffAsInt, salvoNumber);
        }
        else
        {
            getSetter().clear_fir_coeffs(salvoNumber);
        }
        return firCoeff;
    }

    /**
     * Averaging is on unless the mode is DISABLED. The mode's step is written as the iteration
     * count in both cases.
     */
    private void initializeAverage(int globalTimeslotNumber, EAverageMode averageMode)
    {
        // set the AVM
        getSetter().set_dynamicParam_avm(globalTimeslotNumber, averageMode != EAverageMode.DISABLED);
        // set the AVM iteration
        getSetter().set_dynamicParam_avm_iter_nbr(globalTimeslotNumber, averageMode.getStep());
    }

    /**
     * Writes per-channel balancing gains into static parameters. A phased-array calibration sets a
     * gain for each active channel on its hardware channel. A conventional calibration takes the
     * hardware index from its first active channel and uses the balancing gain read for channel 0.
     * A null list writes nothing.
     */
    public static void initializeTransducerCalibration(IChunkTransducerCalibrationPASetter setterPa, IChunkTransducerCalibrationConvSetter setterConv, List<ITransducerCalibration> transducerCalibrations)
    {
        if (transducerCalibrations == null)
        {
            return;
        }
        for (ITransducerCalibration cal: transducerCalibrations)
        {
            if (cal.isPhasedArray())
            {
                for (int channel : cal.getActiveChannels())
                {
                    setterPa.set_staticParam_cg_gain_channel_ch(cal.getChannelMapping(channel), cal.getBalancingGain(channel));
                }
            }
            else
            {
                setterConv.set_staticParam_cg_gain_channel_conv(cal.getChannelMapping(cal.getActiveChannels().iterator().next()), cal.getBalancingGain(0));
            }
        }
    }

    /**
     * Applies the gains carried by the partial data to the timeslots of one salvo. The first
     * global timeslot is the sum of the timeslot counts of earlier salvoes: counts 2, 3, 1 with
     * salvo index 2 give the range 5 to 5. The calibration mode comes from the stored settings.
     */
    private void configurePartial(final IPartialSettingsGain pGain)
    {
        final ISalvoBase s = getCurrentSettings().getSalvoes().get(pGain.getSalvoIdx());
        int idxTimeslot = 0;
        for (int i = 0 ; i < pGain.getSalvoIdx() ; i++)
        {
            idxTimeslot += getCurrentSettings().getSalvoes().get(i).getTimeslotCount();
        }

        initializeGain(s, pGain.getAnalogicGainOnElementaryChannel(), pGain.getFirstNumericGainOnSum(), pGain.getSecondNumericGainOnSum(), pGain.getBeamBalancingGain(), idxTimeslot, idxTimeslot + s.getTimeslotCount() - 1, getCurrentSettings().isCalibrationModeEnabled());
    }

    /**
     * One instance per generator, seeded at the start of each initializeGain call. For
     * phased-array reception, the split methods refill it for each timeslot and return this same
     * instance.
     */
    private SettingsGain        settingsGainCache       = new SettingsGain();

    /**
     * Condition key shared by the conditional log and reset calls in initializeGain.
     */
    private final static String ERR_GAIN_ANA_OUT_OF_RANGE = "[HALPP]: Gain ana out of range";

    /**
     * For each timeslot in the inclusive range, splits the requested gains, clamps the analog part
     * and writes three gain parameters. Phased-array reception first distributes that timeslot's
     * beam balancing gain using the analog-first or digit-first rule; conventional reception keeps
     * the requested values. Any analog gain above the ceiling then moves to the first numeric
     * gain: with a ceiling of 40 and 50 requested, 40 stays analog and 10 is added to numSum1.
     */
    private void initializeGain(final ISalvoBase salvo, final double pAnaGentil, double pNumGentil1, double pNumGentil2, final double[] pBeamBalancingGain, final int iTimeslotDebut, final int iTimeslotFin, boolean isCalibrationSettings)
    {
        // Tracks whether the last timeslot processed needed clamping. It is overwritten on each
        // iteration and checked after the loop.
        boolean bKNumeriqueValide1 = true;
        this.settingsGainCache.ana              = pAnaGentil;
        this.settingsGainCache.numSum1          = pNumGentil1;
        this.settingsGainCache.numSum2          = pNumGentil2;
        for (int i = iTimeslotDebut ; i <= iTimeslotFin ; i++)
        {
            if (salvo.getTransducerReception().isPhasedArray())
            {
                // The beam balancing array is indexed by position within the salvo, so global
                // timeslot 5 of a salvo starting at 4 reads element 1. A null array counts as 0.
                final double beamBalancingGain = pBeamBalancingGain == null ? 0. : pBeamBalancingGain[i-iTimeslotDebut];
                if (salvo.isAnaFirst())
                {
                    this.settingsGainCache = splitAnaFirst(pAnaGentil, pNumGentil1, pNumGentil2, beamBalancingGain, this.settingsGainCache, isCalibrationSettings);
                }
                else
                {
                    this.settingsGainCache = splitDigitFirst(pAnaGentil, pNumGentil1, pNumGentil2, beamBalancingGain, this.settingsGainCache);

                }
            }
            // the analogic gain above the maximum is moved to the first numeric gain
            final double gainAnaMax = getGainAnaMax(isCalibrationSettings);
            // For conventional reception, the cache keeps its clamped values between iterations.
            // Only the first timeslot moves the excess; later ones find the analog gain already at
            // the ceiling.
            if (this.settingsGainCache.ana > gainAnaMax)
            {
                LogSettings.printLnCond(ERR_GAIN_ANA_OUT_OF_RANGE, "[HALPP] gain_ana (" + this.settingsGainCache.ana + "dB) > gain ana max (" + gainAnaMax + "dB); The excess is tranfered to num gain !");
                this.settingsGainCache.numSum1 += this.settingsGainCache.ana - gainAnaMax;
                this.settingsGainCache.ana = gainAnaMax;
                bKNumeriqueValide1 = false;
            }
            else
            {
                LogSettings.resetCond(ERR_GAIN_ANA_OUT_OF_RANGE);
                bKNumeriqueValide1 = true;
            }

            double ana = this.settingsGainCache.ana;
            // Only conventional analog gain goes through the adjuster's linearization for its
            // hardware channel. Phased-array analog gain is written unchanged.
            if (!salvo.getTransducerReception().isPhasedArray())
            {
                int channelCV = salvo.getTransducerReception().getActiveChannels().iterator().next();
                int convChannelHW = salvo.getTransducerReception().getChannelMapping(channelCV);
                ana = settingsAjuster.linearizeConvAnalogicGain(convChannelHW, this.settingsGainCache.ana);
            }
            getSetter().set_dynamicParam_daca_offset(i, ana);
            getSetter().set_dynamicParam_dg_gain_value(i, this.settingsGainCache.numSum1);
            getSetter().set_dynamicParam_dg_gain_ajust_value(i, this.settingsGainCache.numSum2);
        }
        // Runs only when the final timeslot of the range needed clamping.
        if (! bKNumeriqueValide1)
        {
            LogSettings.resetCond(ERR_GAIN_ANA_OUT_OF_RANGE, false);
        }
    }

    private void initializeGain(final ISalvoBase salvo, final int iTimeslotDebut, final int iTimeslotFin, boolean isCalibrationSettings)
    {
        this.initializeGain(salvo, salvo.getAnalogicGainOnElementaryChannel(),
                                   salvo.getFirstNumericGainOnSum(),
                                   salvo.getSecondNumericGainOnSum(),
                                   salvo.getBeamBalancingGains(),
                                   iTimeslotDebut, iTimeslotFin, isCalibrationSettings);
    }

    /**
     * Fills the analog stage first. Analog plus beam balancing goes to the analog stage up to the
     * ceiling, and the remainder is added to the second numeric gain. With a ceiling of 40, analog
     * 35 and balancing 10, the result is analog 40, numSum2 = 5 + keRequired2, and numSum1
     * unchanged. A negative total is raised to 0 and the deficit is dropped instead of moved:
     * analog -5 with balancing 2 gives analog 0.
     */
    private SettingsGain splitAnaFirst(final double anaGainRequired, final double keRequired1, final double keRequired2, final double pBeamBalancingGain, SettingsGain output, boolean isCalibrationSettings)
    {
        if (output == null)
        {
            output = new SettingsGain();
        }

        final double gainAnaMax = getGainAnaMax(isCalibrationSettings);

        if (anaGainRequired + pBeamBalancingGain > gainAnaMax)
        {
            // place the maximum available gain in the analogic chain
            output.ana         = gainAnaMax;
            output.numSum1   = keRequired1;
            output.numSum2   = anaGainRequired + pBeamBalancingGain - gainAnaMax + keRequired2;
        }
        else
        {
            // put all gain in analogic chain
            double aG = anaGainRequired + pBeamBalancingGain;
            if (aG < 0)
            {
                aG = 0;
            }
            output.ana         = aG;
            output.numSum1   = keRequired1;
            output.numSum2   = keRequired2;
        }

        return output;
    }

    /**
     * Leaves the analog gain as requested and adds the beam balancing gain to the first numeric
     * gain. Analog gain above the ceiling is handled afterwards by the clamp in initializeGain.
     */
    private SettingsGain splitDigitFirst(final double anaGainRequired, final double keRequired1, final double keRequired2, final double pBeamBalancingGain, SettingsGain output)
    {
        if (output == null)
        {
            output = new SettingsGain();
        }
        output.ana  = anaGainRequired;  // TODO check for negative ana gain error case (Gain ana min ??).
        output.numSum1 = keRequired1 + pBeamBalancingGain;
        output.numSum2 = keRequired2;
        return output;
    }

    /**
     * Converts the timeslot's TCG points into per-segment lengths in samples and gain slopes. With
     * sampling frequency 100, a point at time 0 with gain 0 and one at time 2 with gain 6 give ts
     * 0.01, 200 ticks and a slope of 0.03 per tick. A curve with n points yields n-1 segments.
     * Timeslots without a curve get no TCG parameters here.
     */
    private void initializeTCG(final ISalvo salvo, final ITimeslot timeslot, final int globalTimeslotNumber)
    {
        final double ts =  1./salvo.getTransducerReception().getSamplingFrequency();
        final ITCGCurve inTCG = timeslot.getTCGCurve();
        if (inTCG != null)
        {
            // points
            final int nbPoints = inTCG.getPoints().size();
            final double[] tab_tick = new double[nbPoints-1];
            final double[] tab_gainAngularCoeff = new double[nbPoints-1];
            for (int i = 0 ; i < nbPoints-1 ; i++)
            {
                final ITCGPoint ptA = inTCG.getPoints().get(i);
                final ITCGPoint ptB = inTCG.getPoints().get(i+1);

                // gain = C[0] + C[1]*tick
                // C[0], curve gain
                // C[1], gain speed (tick)

                // number of tick in the interval [ptA;ptB[
                final double tick = (ptB.getTime()-ptA.getTime())/ts;
                // gain res/tick
                final double C1 = ptB.getGain()-ptA.getGain(); // gain in dB
                final double gainAngularCoeff = C1/tick;

                tab_tick[i]             = tick;
                tab_gainAngularCoeff[i] = gainAngularCoeff;
            }

            // offset gain
            this.getSetter().set_dynamicParam_dacd_offset(globalTimeslotNumber, inTCG.getGainOffset());

            // set TCG buffer
            getSetter().set_dac_curve(globalTimeslotNumber, tab_tick, tab_gainAngularCoeff);

            // enable the tcg
            getSetter().set_dynamicParam_dacd_curve_id(globalTimeslotNumber, globalTimeslotNumber);
            // Each timeslot uses the curve slot equal to its global number, which set_dac_curve
            // filled above. The mode follows the curve's synchronized flag.
            getSetter().set_dynamicParam_dacd_e(globalTimeslotNumber, true);
            getSetter().set_dynamicParam_dacd_mode(globalTimeslotNumber, inTCG.isSynchronized());
        }
    }

    /**
     * Allows to update CGN's settings without changing other settings
     * (in order to save bandwidth). The settings should have been configured
     * previously.
     * @param pPartialSettingsGeneratorDatas the set of partial settings to configure
     */
    @Override
    public void configurePartial(final List<IPartialSettingsGeneratorData> pPartialSettingsGeneratorDatas)
    {
        // The base class processes the list first. The items are then applied one by one in list
        // order, so a later item wins where two touch the same parameters.
        super.configurePartial(pPartialSettingsGeneratorDatas);
        for (final IPartialSettingsGeneratorData data : pPartialSettingsGeneratorDatas)
        {
            configurePartialInternal(data);
        }
    }

    @Override
    public void configurePartial(final IPartialSettingsGeneratorData pPartialSettingsGeneratorData)
    {
        // Same order for a single item: the base class first, then the dispatch below.
        super.configurePartial(pPartialSettingsGeneratorData);
        configurePartialInternal(pPartialSettingsGeneratorData);
    }

    /**
     * Dispatches on the first matching interface, in the order tested. An object that implements
     * IPartialSettingsUT as well as the emission or PRF interfaces reaches only the UT branch,
     * which calls those handlers itself. Any other type throws.
     */
    private void configurePartialInternal(final IPartialSettingsGeneratorData pPartialSettingsGeneratorData)
    {
        if (pPartialSettingsGeneratorData instanceof IPartialSettingsAcquisitionTrigger)
        {
            configurePartial((IPartialSettingsAcquisitionTrigger)pPartialSettingsGeneratorData);
        }
        else if (pPartialSettingsGeneratorData instanceof IPartialSettingsUT)
        {
            configurePartial((IPartialSettingsUT)pPartialSettingsGeneratorData);
        }
        else if (pPartialSettingsGeneratorData instanceof IPartialSettingsGain)
        {
            configurePartial((IPartialSettingsGain)pPartialSettingsGeneratorData);
        }
        else if (pPartialSettingsGeneratorData instanceof IPartialSettingsGates)
        {
            configurePartial((IPartialSettingsGates)pPartialSettingsGeneratorData);
        }
        else if (pPartialSettingsGeneratorData instanceof IPartialSettingsTransducerEmission)
        {
            configurePartial((IPartialSettingsTransducerEmission)pPartialSettingsGeneratorData);
        }
        else if (pPartialSettingsGeneratorData instanceof IPartialSettingsPRF)
        {
            configurePartial((IPartialSettingsPRF)pPartialSettingsGeneratorData);
        }
        else if (pPartialSettingsGeneratorData instanceof IPartialSettingsDataStreamEnabled)
        {
            configurePartial((IPartialSettingsDataStreamEnabled)pPartialSettingsGeneratorData);
        }
        else if (pPartialSettingsGeneratorData instanceof IPartialSettingsSampling)
        {
            configurePartial((IPartialSettingsSampling)pPartialSettingsGeneratorData);
        }
        else
        {
            throw new HALSettingsGeneratorDataInvalidException("Unknown partial settings type");
        }
    }

    /**
     * Writes the new PRF into every timeslot of the salvo. The range starts after the timeslots of
     * the earlier salvoes.
     */
    private void configurePartial(final IPartialSettingsPRF pPartialSettings)
    {
        final ISalvoBase s = getCurrentSettings().getSalvoes().get(pPartialSettings.getSalvoIdx());
        int idxTimeslot = 0;
        for (int i = 0 ; i < pPartialSettings.getSalvoIdx() ; ++i)
        {
            idxTimeslot += getCurrentSettings().getSalvoes().get(i).getTimeslotCount();
        }
        final int startTimeslot = idxTimeslot;
        final int endTimeslot = idxTimeslot + s.getTimeslotCount() - 1;

        for (int i = startTimeslot ; i <= endTimeslot ; ++i)
        {
            getSetter().set_dynamicParam_sq_prf_value(i, pPartialSettings.getPRF());
        }
    }

    /**
     * Recomputes pulse voltage and width from the stored settings through getCurrentSettings().
     * The values held in the partial object itself are not read here.
     */
    private void configurePartial(final IPartialSettingsTransducerEmission pPartialSettings)
    {
        //---------------------------------------------------------------------
        // EMISSION SETTINGS
        //---------------------------------------------------------------------
        // update the pf configuration for the remaining timeslots
        // timeslot / fw mapping is not changed during partial configuration
        // n.b tension and width have a "global" impact, they are not timeslot dependent
        initializePulseVoltage(getSetter(), getCurrentSettings(), settingsAjuster);

        initializePulseWidth(getSetter(), getCurrentSettings());
    }

    /**
     * Returns the global index of the salvo's first timeslot, which is the sum of the earlier
     * salvoes' counts. An index past the end returns the total.
     */
    private int getFirstTimeSlot(final List<ISalvoBase> pSalvoes, final int salvoIdx)
    {
        int salvoCounter = 0;
        int firstTimeSlot = 0;
        for (final ISalvoBase s  : pSalvoes)
        {
            if (salvoCounter == salvoIdx)
            {
                return firstTimeSlot;
            }
            firstTimeSlot += s.getTimeslotCount();
            salvoCounter++;
        }
        return firstTimeSlot;
    }

    /**
     * Returns an exclusive end: the sum of the counts up to and including the salvo. For counts 2,
     * 3, 1 and salvo 1, getFirstTimeSlot gives 2 and this gives 5, so callers looping with ts <
     * end visit 2, 3 and 4. For the last salvo the loop finishes and returns the same total.
     */
    private int getLastTimeSlot(final List<ISalvoBase> pSalvoes, final int salvoIdx)
    {
        int salvoCounter = 0;
        int lastTimeSlot = 0;
        for (final ISalvoBase s  : pSalvoes)
        {
            if (salvoCounter == salvoIdx+1)
            {
                return lastTimeSlot;
            }
            lastTimeSlot += s.getTimeslotCount();
            salvoCounter++;
        }
        return lastTimeSlot;
    }

    /**
     * Updates emission and PRF first, then FIR and averaging for the salvo's timeslots, using the
     * reception and FIR settings carried by the partial object.
     */
    private void configurePartial(final IPartialSettingsUT transmission)
    {
        // Update emission parameters
        configurePartial((IPartialSettingsTransducerEmission) transmission);

        // Update PRF
        configurePartial((IPartialSettingsPRF) transmission);

        final int salvoIdx = transmission.getSalvoIdx();

        // The coefficient set id equals the salvo index, as in configure, where set id and salvo
        // number coincide.
        final int fcId = transmission.getSalvoIdx();
        final FIRCoeff firCoeff = initFir(transmission.getTransducerEmission(), transmission.getTransducerReception(), transmission.getFIR(), fcId);

        final int startTimeSlot = getFirstTimeSlot(getCurrentSettings().getSalvoes(), salvoIdx);
        final int stopTimeSlot = getLastTimeSlot(getCurrentSettings().getSalvoes(), salvoIdx);

        for (int ts = startTimeSlot ; ts < stopTimeSlot ; ++ts)
        {
            // The disabled case is written out here (enable false, set 0, multiplier 0), so a FIR
            // left over from an earlier configuration does not stay active.
            if (firCoeff != null)
            {
                getSetter().set_dynamicParam_fir_e(ts, true);
                getSetter().set_dynamicParam_fir_coeff_set_id(ts, fcId);
                getSetter().set_dynamicParam_fir_mult_coeff(ts, firCoeff.firMultCoeff);
            }
            else
            {
                getSetter().set_dynamicParam_fir_e(ts, false);
                getSetter().set_dynamicParam_fir_coeff_set_id(ts, 0);
                getSetter().set_dynamicParam_fir_mult_coeff(ts, 0);
            }
            initializeAverage(ts, transmission.getTransducerReception().getAverageMode());
        }
    }


    /**
     * Rewrites the trigger and coder static parameters. The partial data must carry a coder, since
     * this path does not skip a null one the way configure does.
     */
    private void configurePartial(final IPartialSettingsAcquisitionTrigger trigger)
    {
        initializeTrigger(getSetter(), trigger.getTrigger());
        initializeCoder(getSetter(), trigger.getCoder());
    }

    /**
     * Rebuilds the gate parameters of one salvo from the partial gate list. Mappings are computed
     * from the new list, and each timeslot's gate fields are zeroed so that windows and peak slots
     * used by the previous list do not linger. The gates are then written again, and block
     * information is recomputed from the stored settings.
     */
    private void configurePartial(final IPartialSettingsGates gates)
    {
        final ISalvoBase s = getCurrentSettings().getSalvoes().get(gates.getSalvoIdx());
        int idxTimeslot = 0;
        for (int i = 0 ; i < gates.getSalvoIdx() ; i++)
        {
            idxTimeslot += getCurrentSettings().getSalvoes().get(i).getTimeslotCount();
        }
        final int idxTimeslotMin = idxTimeslot;
        final int idxTimeslotMax = idxTimeslot + s.getTimeslotCount() - 1;
        // Handle Gate HW mapping
        final Map<Integer, Integer> hgGateIds = computePeakGateIdMapping(gates.getGates());
        final Map<MapKey2<Integer, Integer>, Integer> w_gateIds = computeAcqGateIdMapping(s.getTransducerReception(), gates.getGates());

        for (int i = idxTimeslotMin ; i <= idxTimeslotMax ; i++)
        {
            final int timeslotInSalvo = i - idxTimeslotMin;

            // RAZ gate view
            setGatesParamToZero(i);
            initializeGates(s.getTransducerReception(), i, timeslotInSalvo, gates.getGates(), s.getSamplingDelay(), hgGateIds, w_gateIds);
        }
        initializeBlockInfo(getCurrentSettings());
    }

    /**
     * Clears the 7 signal windows of one timeslot, matching the size of maxGateResolutions, and
     * its 6 peak gates. Peak gates return to disabled with a negative threshold and maximum-echo
     * detection; the sync source of peak gate 0 is left as it was.
     */
    private void setGatesParamToZero(final int idxTimeSlot)
    {
        final int gateMeasCount = 7;
        final int gateThreshCount = 6;
        for (int i = 0; i < gateMeasCount; ++i)  // raz des portes de mesures
        {
              getSetter().set_dynamicParam_w_id           (idxTimeSlot, i, 0);
              getSetter().set_dynamicParam_w_mode         (idxTimeSlot, i,  false,  false);
              getSetter().set_dynamicParam_w_dec_factor   (idxTimeSlot, i,  0);
              getSetter().set_dynamicParam_w_start_depth  (idxTimeSlot, i,  0);
              getSetter().set_dynamicParam_w_width        (idxTimeSlot, i,  0);
              getSetter().set_dynamicParam_w_result_width (idxTimeSlot, i,  0);
        }

        for (int i = 0; i < gateThreshCount; ++i)  // raz des portes Seuil
        {
              getSetter().set_dynamicParam_hg_gate_mode           (idxTimeSlot, i, false, false, TypeSeuil.NEGATIF, TypeDetection.ECHOMAX, false);
              getSetter().set_dynamicParam_hg_gate_id             (idxTimeSlot, i, 0);
              if(i != 0){
                getSetter().set_dynamicParam_hg_gate_sync_src       (idxTimeSlot, i, 0);
              }
              getSetter().set_dynamicParam_hg_gate_start_depth    (idxTimeSlot, i, 0);
              getSetter().set_dynamicParam_hg_gate_width          (idxTimeSlot, i, 0);
              getSetter().set_dynamicParam_hg_gate_threshold_low  (idxTimeSlot, i, 0);
              getSetter().set_dynamicParam_hg_gate_threshold_high (idxTimeSlot, i, 0);
        }
    }

    /**
     * FMC streaming cannot be enabled on this firmware. A request to disable it is accepted and
     * changes nothing.
     */
    private void configurePartial(final IPartialSettingsDataStreamEnabled fmcEnabled)
    {
        if (fmcEnabled.isFMCEnabled())
        {
            throw new HALUnsupportedOperationException("Standard FW does not support FMC mode.");
        }
    }

    /**
     * Rewrites the digitizer delay (sampling delay plus its offset) for every timeslot of the
     * salvo, converted with the salvo's sampling frequency. Gate positions are not recomputed
     * here.
     */
    private void configurePartial(final IPartialSettingsSampling sampling)
    {
        final ISalvoBase s = getCurrentSettings().getSalvoes().get(sampling.getSalvoIdx());
        int idxTimeslot = 0;
        for (int i = 0 ; i < sampling.getSalvoIdx() ; i++)
        {
            idxTimeslot += getCurrentSettings().getSalvoes().get(i).getTimeslotCount();
        }
        final int idxTimeslotMin = idxTimeslot;
        final int idxTimeslotMax = idxTimeslot + s.getTimeslotCount() - 1;

        final double sf = s.getTransducerReception().getSamplingFrequency();
        for (int i = idxTimeslotMin ; i <= idxTimeslotMax ; i++)
        {
            final double d = s.getSamplingDelayOffset() + s.getSamplingDelay();
            getSetter().set_dynamicParam_sq_digit_delay(i, d, sf);
        }
    }

    /**
     * Assigns hardware peak slots. The first gate flagged as synchro referent gets slot 0, whether
     * or not its peak output is enabled. Every other peak-enabled gate then takes the next slot in
     * list order: for gates A (peak), B (referent), C (peak) the result is B 0, A 1, C 2. The map
     * is keyed by gate id, so for a duplicate id the later slot wins.
     */
    private Map<Integer, Integer> computePeakGateIdMapping(final List<IGate> gates)
    {
        @SuppressWarnings("serial")
        // Default value of -1 is required here otherwise when mapping of referent gate is required there are issue
        final Map<Integer, Integer> result = new HashMap<Integer, Integer>(gates.size()) // Gate id, fw gate id
        {
            @Override
            public Integer get(Object key)
            {
                Integer id = super.get(key);
                return id != null ? id : -1;
            }
        };
        int peakIdx = 0;

        // Map the gate which is synchro ref
        for (IGate gate : gates)
        {
            if (gate.isReferentGateForSynchro())
            {
                result.put(gate.getId(), peakIdx++);
                break;
            }
        }

        // Map the other gate with peak measurement
        for (IGate gate : gates)
        {
            if (gate.isPeakEnabled() && !gate.isReferentGateForSynchro())
            {
                result.put(gate.getId(), peakIdx++);
            }
        }

        return result;
    }

    /**
     * Sample capacity of each hardware signal window, indexed by window id and ordered from
     * largest to smallest. Its length also fixes how many windows there are.
     */
    private static int[] maxGateResolutions = new int[] {
        65536, 16384, 16384, 16384, 16384, 2048, 2048
    };

    /**
     * Gives each signal-enabled pair of gate id and decimation factor its own hardware window: the
     * smallest free window whose capacity holds the gate's sample count at that decimation. All
     * pairs of the salvo share these windows, so more than seven pairs, or a pair larger than the
     * biggest window, throws. Lookups of unmapped pairs return -1.
     */
    private Map<MapKey2<Integer, Integer>, Integer> computeAcqGateIdMapping(final ITransducerReception reception, final List<IGate> gates)
    {
        @SuppressWarnings("serial")
        final Map<MapKey2<Integer, Integer>, Integer> result = new HashMap<MapKey2<Integer, Integer>, Integer>(gates.size()) // Gate id, fw gate id
        {
            @Override
            public Integer get(Object key)
            {
                Integer id = super.get(key);
                return id != null ? id : -1;
            }
        };
        final boolean[] takenGateIds = new boolean[maxGateResolutions.length];

        for (IGate gate : gates)
        {
            for (final int decimationFactor : gate.getDecimationFactors())
            {
                if (gate.isSignalEnabled(decimationFactor))
                {
                    final int ns = tools.computeGateSampleCount(reception.getSamplingFrequency(), gate.getMaxLength(), decimationFactor);
                    // skip past every resolution large enough, then take the smallest free one that fits
                    int idx = 0;
                    // With 10000 samples, the first loop passes indices 0 to 4, whose capacities
                    // are at least 10000, and stops at 5. The second loop then tries index 4 and
                    // moves down through 3, 2, 1 and 0 while those are taken, throwing when index
                    // 0 is reached and taken. With 100000 samples idx stays 0 and the second loop
                    // throws at once.
                    while (idx < maxGateResolutions.length && ns <= maxGateResolutions[idx])
                    {
                        idx++;
                    }
                    while (idx <= 0 || takenGateIds[--idx]) // idx 0: no resolution left that fits
                    {
                        if (idx <= 0)
                        {
                            throw new HALSettingsGeneratorDataInvalidException("Can not find available signal gate");
                        }
                    }
                    takenGateIds[idx] = true;

                    // The chosen index is the window id that initializeGates writes and sets in
                    // the lossless mask.
                    result.put(new MapKey2<Integer, Integer>(gate.getId(), decimationFactor), idx);
                }
            }
        }

        return result;
    }

    /**
     * Writes the signal windows and peak gates of one timeslot. Positions are in samples at the
     * full sampling rate: synchronized gates use their start as given, others subtract the
     * timeslot's sampling delay first, and values are truncated toward zero. With frequency 100,
     * start 12.5 and delay 10, the start is 250 samples. Each enabled window or peak gate adds to
     * the stream gate count and sets one bit in the lossless selection mask.
     */
    private void initializeGates(final ITransducerReception reception,
                                 final int timeslotNumber,
                                 final int timeslotNumberInSalvo,
                                 final List<IGate> gates,
                                 final double timeslotSamplingDelay,
                                 final Map<Integer, Integer> hgGateIds,
                                 final Map<MapKey2<Integer, Integer>, Integer> w_gateIds)
    {
        final double samplingFrequency = reception.getSamplingFrequency();
        int gateCount = 0;
        int w_gateModeMask = 0;

        for (IGate gate : gates)
        {
            // Width at decimation 1, shared by the signal windows and the peak gate. Only the
            // result width below depends on the decimation factor.
            int d_ft = tools.computeGateSampleCount(samplingFrequency, gate.getLength(timeslotNumberInSalvo), 1);
            int delayTSIntervalIdc = 0;
            if (gate.isSynchronized())
            {
                delayTSIntervalIdc = (int)(gate.getStart(timeslotNumberInSalvo) * samplingFrequency);
            }
            else
            {
                delayTSIntervalIdc = (int)((gate.getStart(timeslotNumberInSalvo) - timeslotSamplingDelay) * samplingFrequency);
            }


            // A gate that begins before the digitizer start is cut: start -30 samples with width
            // 100 becomes start 0 with width 70, and a width pushed below 0 becomes 0.
            if (delayTSIntervalIdc < 0)
            {
                LogSettings.printLn("HAL Warning: Gate delay can not be smaller than digit delay!");
                d_ft += delayTSIntervalIdc;
                delayTSIntervalIdc = 0;
                if (d_ft < 0) {d_ft = 0;}
            }
            for (final int decimationFactor : gate.getDecimationFactors())
            {
                if (gate.isSignalEnabled(decimationFactor))
                {
                    // Hardware window taken from the salvo mapping; a missing pair yields -1.
                    final int w_id      = w_gateIds.get(new MapKey2<Integer, Integer>(gate.getId(), decimationFactor));
                    final int resultWidth   = tools.computeGateSampleCount(samplingFrequency, gate.getLength(timeslotNumberInSalvo), decimationFactor);

                    getSetter().set_dynamicParam_w_id(timeslotNumber, w_id, gate.getId());
                    getSetter().set_dynamicParam_w_mode(timeslotNumber, w_id, true, gate.isSynchronized());
                    getSetter().set_dynamicParam_w_dec_factor(timeslotNumber, w_id, decimationFactor);
                    getSetter().set_dynamicParam_w_start_depth(timeslotNumber, w_id, delayTSIntervalIdc);
                    getSetter().set_dynamicParam_w_width(timeslotNumber, w_id, d_ft);
                    getSetter().set_dynamicParam_w_result_width(timeslotNumber, w_id, resultWidth);

                    if (gate.isSignalEnabled(decimationFactor))
                    {
                        gateCount++;
                        // Signal windows set bit w_id, and peak gates set bits above the signal
                        // gate maximum. With windows 4 and 6, peak slot 1 and a maximum of 7, the
                        // mask has bits 4, 6 and 8 set, which is 336.
                        w_gateModeMask |= (1 << w_id);
                    }
                }
            }

            //Peak gate output
            if (gate.isPeakEnabled())
            {
                final int hg_Id     = hgGateIds.get(gate.getId());
                getSetter().set_dynamicParam_hg_gate_id(timeslotNumber, hg_Id, gate.getId());

                final double amplitude = reception.isPhasedArray() ? getProperties().getPASumAmplitudeRefValue() : getProperties().getConvAmplitudeRefValue();
                // The threshold is a percentage of the reference amplitude for the path (PA sum or
                // conventional), rounded: reference 2048 with threshold 50 gives 1024. An absolute
                // threshold then spans -1024 to 1024, a negative one -1024 to 0 and a positive one
                // 0 to 1024.
                final int referenceLevel = (int)Math.round(amplitude * gate.getThreshold() / 100);
                final int thresholdLow;
                final int thresholdHigh;

                final TypeSeuil typeSeuil;
                switch (gate.getThresholdType())
                {
                    case ABSOLUTE:
                        typeSeuil = TypeSeuil.ABSOLUE;
                        thresholdLow = -referenceLevel;
                        thresholdHigh = referenceLevel;
                        break;

                    case NEGATIVE:
                        typeSeuil = TypeSeuil.NEGATIF;
                        thresholdLow = -referenceLevel;
                        thresholdHigh = 0;
                        break;

                    case POSITIVE:
                        typeSeuil = TypeSeuil.POSITIF;
                        thresholdLow = 0;
                        thresholdHigh = referenceLevel;
                        break;

                    default:
                        throw new HALSettingsGeneratorDataInvalidException("Invalid threshold type \"" + gate.getThresholdType() + "\"");
                }

                TypeDetection paramDetectionType = null;
                // Unlisted detection modes fall back to first echo, whereas an unlisted threshold
                // type throws.
                switch (gate.getPeakDetectionMode())
                {
                    case PEAK_MAX:
                        paramDetectionType = TypeDetection.ECHOMAX;
                        break;

                    case PEAK_MAX_THRESHOLD_CROSSING:
                        paramDetectionType = TypeDetection.ECHOMAXTHRESHOLDCROSSING;
                        break;

                    case FIRST_PEAK:
                        paramDetectionType = TypeDetection.FIRSTECHO;
                        break;

                    case FIRST_PEAK_THRESHOLD_CROSSING:
                        paramDetectionType = TypeDetection.FIRSTECHOTHRESHOLDCROSSING;
                        break;

                    case LAST_PEAK:
                        paramDetectionType = TypeDetection.LASTECHO;
                        break;

                    default:
                        paramDetectionType = TypeDetection.FIRSTECHO;
                        break;
                }

                getSetter().set_dynamicParam_hg_gate_mode(timeslotNumber, hg_Id, gate.isSynchronized(), false, typeSeuil, paramDetectionType, true);
                // A synchronized gate that is not its own synchro source is chained to the
                // hardware peak slot of its synchro gate. An unmapped synchro gate gives -1.
                if (gate.isSynchronized() && gate.getId() != gate.getSynchroId())
                {
                    final int HardwareReferenceId = hgGateIds.get(gate.getSynchroId());
                    getSetter().set_dynamicParam_hg_gate_sync_src(timeslotNumber, hg_Id, HardwareReferenceId);
                }
                getSetter().set_dynamicParam_hg_gate_start_depth(timeslotNumber, hg_Id, delayTSIntervalIdc);
                getSetter().set_dynamicParam_hg_gate_width(timeslotNumber, hg_Id, d_ft);
                getSetter().set_dynamicParam_hg_gate_threshold_low(timeslotNumber, hg_Id, thresholdLow);
                getSetter().set_dynamicParam_hg_gate_threshold_high(timeslotNumber, hg_Id, thresholdHigh);

                if (gate.isPeakEnabled())
                {
                    gateCount++;
                    w_gateModeMask |= (1 << (hg_Id + getProperties().getSignalGateCountMax()));
                }
            }
        }

        // The gate count covers signal windows and peak gates together.
        getSetter().set_dynamicParam_gate_number_stream(timeslotNumber, gateCount);
        getSetter().set_dynamicParam_fb_lossless_gate_select(timeslotNumber, w_gateModeMask);
    }

    /**
     * Chooses the band edges for the FIR computation from the mode. High-pass uses the requested
     * minimum with the platform maximum for PA or mono; low-pass uses the platform minimum with
     * the requested maximum; band-pass uses both requested limits. Apodization settings come from
     * the platform properties, and any other mode throws.
     */
    private static FIRCoeff getFirCoeffs(final ITransducerEmission transdEmission, final ITransducerReception transdReception, final IPlatformProperties platformProperties, final IFIR fir)
    {
        final boolean pa = transdReception.isPhasedArray();

        final boolean enable = platformProperties.getFIRApodizationEnabled();
        final double a0 = platformProperties.getFIRApodizationCoefA0();
        final double a1 = platformProperties.getFIRApodizationCoefA1();
        final double a2 = platformProperties.getFIRApodizationCoefA2();
        final double a3 = platformProperties.getFIRApodizationCoefA3();
        final double a4 = platformProperties.getFIRApodizationCoefA4();
        final double fs = transdReception.getSamplingFrequency();
        FIRCoeff firCoeff = null;
        switch (fir.getFIRMode())
        {
            case FIR_HIGHPASS:
            {
                final double freqMax = pa ? platformProperties.getPaFIRFreqMax() : platformProperties.getMonoFIRFreqMax();
                firCoeff = FiltreFIRUtil.computeCoeffsFir(fir.getMinFrequency(), freqMax, fs, enable, a0, a1, a2, a3, a4);
            } break;

            case FIR_LOWPASS:
            {
                final double freqMin = pa ? platformProperties.getPaFIRFreqMin() : platformProperties.getMonoFIRFreqMin();
                firCoeff = FiltreFIRUtil.computeCoeffsFir(freqMin, fir.getMaxFrequency(), fs, enable, a0, a1, a2, a3, a4);
            } break;

            case FIR_BANDPASS:
            {
                firCoeff = FiltreFIRUtil.computeCoeffsFir(fir.getMinFrequency(), fir.getMaxFrequency(), fs, enable, a0, a1, a2, a3, a4);
            } break;

            case FIR_OFF:
            {
                // PA have a version of the fw without FIR filter (so it will not return any coeff) but MONO/TOF-D always have one
                if (!pa && !transdReception.isTofd() && Double.compare(fs, 100.0) == 0)
                {
                    // With FIR off, a fixed coefficient set is still returned for conventional
                    // non-TOFD reception sampled at exactly 100. Every other FIR_OFF case returns
                    // null.
                    firCoeff = FiltreFIRUtil.computeCoeffsFir_Mono100Mhz();
                }

            } break;

            default:
                throw new HALUnsupportedOperationException();
        }

        return firCoeff;
    }

    //--------------------------------------------------------------------------
    // Init functions for Trigger
    //--------------------------------------------------------------------------
    public static void initializeTrigger(IChunkTriggerSetter pSetter, ITrigger trigger)
    {
        // Derives the acquisition mode, soft timer, inhibition and coder step count from the
        // trigger type. Periods are 1000 divided by the frequency, rounded half up by adding 0.5
        // before truncation, so a timer frequency of 30 gives 33. Continuous mode uses the soft
        // timer with the fixed value 2 and keeps the trigger's inhibition flag. Coder modes use
        // timer value 1 and the trigger's coder step; other types throw.
        Sq_acq_mode triggerMode;
        int timer;
        boolean inhibActive;
        int nbStepByCoder;

        if (trigger.getType() == ETriggerType.CONTINUE)
        {
            triggerMode = Sq_acq_mode.TIMER_SOFT;
            timer = 2;
            inhibActive = trigger.isInhibActive();
            nbStepByCoder = 0;
        }
        else if (trigger.getType() == ETriggerType.TIMER)
        {
            triggerMode = Sq_acq_mode.TIMER_SOFT;
            timer = (int)((1000./trigger.getTimerFrequency()) + 0.5);
            inhibActive = false;
            nbStepByCoder = 0;
        }
        else
        {
            switch (trigger.getType())
            {
                case CODER_INPUT_1:
                    triggerMode = Sq_acq_mode.CODEUR1;
                    break;

                case CODER_INPUT_2:
                    triggerMode = Sq_acq_mode.CODEUR2;
                    break;

                case CODER_INPUT_3:
                    triggerMode = Sq_acq_mode.CODEUR3;
                    break;

                default:
                    throw new HALSettingsGeneratorDataInvalidException("Invalid trigger type");
            }
            timer = 1;
            inhibActive = false;
            nbStepByCoder = trigger.getCoderStep();
        }
        // The visualization timer is written for every trigger type; a frequency of 25 gives 40. A
        // frequency of 0 makes the division infinite, and the int cast then yields
        // Integer.MAX_VALUE.
        pSetter.set_staticParam_c_timer_soft_visualization((int)((1000.0 / trigger.getVisualizationTimerFrequency()) + 0.5));
        pSetter.set_staticParam_sq_acq_mode(triggerMode);
        pSetter.set_staticParam_c_timer_soft(timer);
        pSetter.set_staticParam_codeur_inhib_actif(inhibActive);
        pSetter.set_staticParam_c_cnt_top_coder(nbStepByCoder);
    }

    // CoderSimu
    public static void initializeCoderSimu(IChunkCoderSetter setter, ICoderSimu codersimu)
    {
        // Writes direction, frequency and mux enable for simulated inputs 1 to 3, addressed by
        // their index. Other inputs are skipped.
        for (ECoderInput coderInput : ECoderInput.values())
        {
            switch (coderInput)
            {
            case INPUT_1:
            case INPUT_2:
            case INPUT_3:
                setter.set_staticParam_c_simu_d(coderInput.getIdx(), codersimu.isDirectionInverted(coderInput.getIdx()));
                setter.set_staticParam_c_simu_v(coderInput.getIdx(), codersimu.getFrequence(coderInput.getIdx()));
                setter.set_staticParm_c_mux_coder(coderInput.getIdx(), codersimu.isSimuEnabled(coderInput.getIdx()));
                break;
            default:
                break;
            }
        }

    }

    // coder
    public static void initializeCoder(IChunkCoderSetter setter, ICoder pCoder)
    {
        // Configures each coder input that is present. At most one input may be a button. It
        // enables rollscan and sets the long-press duration and a reset mask with one bit per
        // input index to reset, so inputs with indices 0 and 2 give 5. Its own quadrature flag
        // follows the detection mode, while its inversion flags are forced off. Plain inputs 1 to
        // 3 get inversion, quadrature and clock-and-direction flags; trigger and time inputs are
        // ignored, and other inputs throw.
        boolean hasCoderButton = false;
        for (ECoderInput coderInput : ECoderInput.values())
        {
            final ICoderInput coder = pCoder.getCoderInput(coderInput);
            if (coder != null)
            {
                if (coder instanceof ICoderButton)
                {
                    if (hasCoderButton)
                    {
                        throw new HALSettingsGeneratorDataInvalidException("Only one coder button allowed !");
                    }
                    hasCoderButton = true;
                    ICoderButton coderButton = (ICoderButton)coder;

                    setter.set_staticParam_rollscan_press_duration(coderButton.getLongPressDuration().getFwValue());
                    setter.set_staticParam_rollscan_enable(true);
                    setter.set_staticParam_inout_mux(true, true);

                    int resetMask = 0;
                    for (ECoderInput inputToReset : coderButton.getCoderInputResetByLongPress())
                    {
                        resetMask |= (1 << inputToReset.getIdx());
                    }
                    setter.set_staticParam_rollscan_en_raz(resetMask);

                    setter.set_staticParam_c_state_coder_quadratureMode(coderInput.getIdx(), coder.getTopDetectionMode() == ECoderTopDetectionMode.QUADRATURE);
                    setter.set_staticParam_c_state_coder_inputAB_inversion(coderInput.getIdx(), false);
                    setter.set_staticParam_c_state_coder_invert(coderInput.getIdx(), false);
                }
                else
                {
                    switch (coderInput)
                    {
                        case INPUT_1:
                        case INPUT_2:
                        case INPUT_3:
                            setter.set_staticParam_c_state_coder_invert(coderInput.getIdx(), coder.isInverted());
                            setter.set_staticParam_c_state_coder_quadratureMode(coderInput.getIdx(), coder.getTopDetectionMode() == ECoderTopDetectionMode.QUADRATURE);
                            setter.set_staticParam_c_state_coder_inputAB_inversion(coderInput.getIdx(), coder.getTopDetectionMode() == ECoderTopDetectionMode.CLOCK_AND_DIRECTION);
                            break;

                        case INPUT_TRIGGER:
                        case INPUT_TIME:
                            break;

                        default:
                            throw new UnsupportedOperationException();
                    }
                }
            }
        }
    }

    /**
     * Maps the single active reception channel, through the channel mapping, to path CV1 to CV4
     * for hardware channels 0 to 3. Any other hardware channel, or a number of active channels
     * other than one, throws HALInvalidValueException.
     */
    private static Voie_remontee getConvChannel(final ITransducerReception transdReception)
    {
        if (transdReception.getActiveChannels().size() == 1)
        {
            final int CVChannel = transdReception.getActiveChannels().iterator().next();
            final int convChannelHw = transdReception.getChannelMapping(CVChannel);
            switch (convChannelHw)
            {
                case 0:
                    return Voie_remontee.CV1;

                case 1:
                    return Voie_remontee.CV2;

                case 2:
                    return Voie_remontee.CV3;

                case 3:
                    return Voie_remontee.CV4;
                default:
                    throw new HALInvalidValueException("Conventional channel", convChannelHw);
            }

        }
        else
        {
            throw new HALInvalidValueException(null);
        }
    }

    /**
     * Returns the fixed PA pipe delay, plus A divided by the central frequency derived from the
     * pulse width, plus B times the timeslot's largest emission delay. That delay counts as 0 when
     * the timeslot is not an ITimeslot. With fixed 10, A 2, central frequency 5, B 1 and delay
     * 0.3, the result is 10 + 0.4 + 0.3 = 10.7.
     */
    private static double getPAPipeDelay(final double pulseWidth, final IGekkoGenericFwStandardProperties properties, final ITimeslotBase timeslot)
    {
        final double fixeSampleDelay = properties.getPAPipeDelay();

        double maxEmissionDelay = 0.;
        if (timeslot instanceof ITimeslot)
        {
            //--- PA SPECIFIC
            maxEmissionDelay = SettingsGeneratorDataTools.getDelayEmissionMax((ITimeslot)timeslot);
        }
        final double centralFrequency = SettingsGeneratorDataTools.computeCentralFrequency(pulseWidth);


        return fixeSampleDelay + (properties.getPAOffsetEmission_A()/centralFrequency + properties.getPAOffsetEmission_B()*maxEmissionDelay);
    }

    /**
     * Same form as the PA delay, but B is added as a constant instead of multiplying an emission
     * delay: fixed 10, A 2, central frequency 5 and B 1 give 11.4.
     */
    private static double getConvPipeDelay(final double pulseWidth, final IGekkoGenericFwStandardProperties properties)
    {
        double fixeSampleDelay = properties.getConvPipeDelay();
        double centralFrequency = SettingsGeneratorDataTools.computeCentralFrequency(pulseWidth);

        return fixeSampleDelay + (properties.getConvOffsetEmission_A()/centralFrequency + properties.getConvOffsetEmission_B());
    }

    /**
     * Saturation detection is enabled only when the shot block size is non-zero and the settings
     * request it.
     */
    private void initializeSaturation(final IFullSettingsDataGeneric genericData)
    {
        final int blockCount = this.getAcquisitionInformationGenerator().getShotBlockSize(genericData);
        this.getSetter().set_staticParam_bit_sat_en(blockCount != 0 && genericData.isSaturationDetectionEnabled());
    }
}
