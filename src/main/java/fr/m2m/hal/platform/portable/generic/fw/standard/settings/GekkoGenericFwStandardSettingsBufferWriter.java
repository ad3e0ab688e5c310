/*
 * Turns settings values into named fields of the inherited settings buffer, converting units on
 * the way. Static fields go through st, which always writes iteration 0; per-timeslot fields pass
 * the timeslot as the iteration, and the FIR and TCG tables pass their set or curve id instead.
 * Field names are built by appending a channel, coder, window or gate index to a base name, so
 * that suffix selects which field is written. The unit helpers round to the nearest integer with
 * Math.round, so each converted value can be off by half a unit.
 */
package fr.m2m.hal.platform.portable.generic.fw.standard.settings;

import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.BufferMapperSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.SettingsBuffer;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCoderSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGatePeakSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkTransducerCalibrationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkTransducerCalibrationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkTriggerSetter;

/**
 * Settings buffer of the standard firmware. {@code set_staticParam_X} writes field X of the `static` group,
 * {@code set_dynamicParam_X(timeslot, ...)} field X of that iteration of the `timeslot` group (X_index for
 * per channel/gate fields). Units in the buffer: times in ticks of 400 MHz (pulser, delay laws,
 * PRF period) or in samples (digitization, gates), gains in tenths of dB, sampling frequencies in kHz,
 * voltages in V; input times are in us and frequencies in MHz.
 */
public class GekkoGenericFwStandardSettingsBufferWriter extends SettingsBuffer implements IChunkTriggerSetter, IChunkCoderSetter,
        IChunkTransducerCalibrationPASetter, IChunkTransducerCalibrationConvSetter, IChunkCalibrationPASetter, IChunkCalibrationConvSetter,
        IChunkDigitizationPASetter, IChunkDigitizationConvSetter, IChunkGatePeakSetter
{
    /** Channel whose data goes up to the summation: the phased-array sum or one conventional channel. */
    public enum Voie_remontee
    {
        /**
         * Written as ordinal(): PA 0, CV1 1 up to CV4 4, so the constant order is the firmware
         * code.
         */
        PA, CV1, CV2, CV3, CV4
    }

    /**
     * Tick rate in MHz, so ticks per us. For example, a PRF of 0.001 MHz gives a period of 1000
     * us, or 400000 ticks.
     */
    private static final double TICK_MHZ = 400.;

    public GekkoGenericFwStandardSettingsBufferWriter(final BufferMapperSupport support)
    {
        super(support);
    }
    /**
     * Example: a 0.05 us pulse width gives Math.round(20.0) = 20 ticks.
     */
    private static long ticks(final double us) { return Math.round(us * TICK_MHZ); }
    /**
     * The sampling frequency is in MHz, so 2.5 us at 100 MHz gives 250 samples.
     */
    private static long samples(final double us, final double samplingFrequency) { return Math.round(us * samplingFrequency); }
    /**
     * Example: 12.35 dB gives Math.round(123.5) = 124 tenths.
     */
    private static long tenths(final double db) { return Math.round(db * 10); }
    private static int bit(final boolean b) { return b ? 1 : 0; }
    /**
     * Static fields have one iteration, always 0.
     */
    private void st(final String field, final long value) { set(field, 0, value); }

    // Static settings

    public void set_staticParam_bit_sat_en(final boolean enable) { st("bit_sat_en", bit(enable)); }
    public void set_staticParam_sq_time_slot_number(final int count) { st("sq_time_slot_number", count); }
    public void set_staticParam_iir_e(final boolean enable) { st("iir_e", bit(enable)); }
    /**
     * MHz to kHz: 100 MHz is stored as 100000.
     */
    public void set_staticParam_gl_sampling_pa(final double samplingFrequency) { st("gl_sampling_pa", Math.round(samplingFrequency * 1000)); }
    /**
     * One field per conventional channel, suffixed by its index.
     */
    public void set_staticParam_gl_sampling_cv(final int convChannel, final double samplingFrequency) { st("gl_sampling_cv_" + convChannel, Math.round(samplingFrequency * 1000)); }
    public void set_staticParam_rafales_actives_qty(final int salvoCount) { st("rafales_actives_qty", salvoCount); }

    /** @param salvoNumber salvo number, from 1 */
    public void set_staticParam_indice_time_slot_max_rafale(final int salvoNumber, final int lastTimeslot) { st("indice_time_slot_max_rafale_" + salvoNumber, lastTimeslot); }
    @Override public void set_staticParam_c_timer_soft_visualization(final int periodMs) { st("c_timer_soft_visualization", periodMs); }
    /**
     * Stores the constant's position in Sq_acq_mode, not a separate code.
     */
    @Override public void set_staticParam_sq_acq_mode(final Sq_acq_mode mode) { st("sq_acq_mode", mode.ordinal()); }
    @Override public void set_staticParam_c_timer_soft(final int periodMs) { st("c_timer_soft", periodMs); }
    @Override public void set_staticParam_codeur_inhib_actif(final boolean active) { st("codeur_inhib_actif", bit(active)); }
    @Override public void set_staticParam_c_cnt_top_coder(final int stepCount) { st("c_cnt_top_coder", stepCount); }
    @Override public void set_staticParam_c_simu_d(final int coderIdx, final boolean directionInverted) { st("c_simu_d_" + coderIdx, bit(directionInverted)); }

    /** @param frequency simulated coder frequency, Hz */
    @Override public void set_staticParam_c_simu_v(final int coderIdx, final double frequency) { st("c_simu_v_" + coderIdx, Math.round(frequency)); }
    @Override public void set_staticParm_c_mux_coder(final int coderIdx, final boolean simulated) { st("c_mux_coder_" + coderIdx, bit(simulated)); }
    @Override public void set_staticParam_rollscan_press_duration(final int fwValue) { st("rollscan_press_duration", fwValue); }
    @Override public void set_staticParam_rollscan_enable(final boolean enable) { st("rollscan_enable", bit(enable)); }

    /** Bit 0: input used by the coder button, bit 1: output. */
    @Override public void set_staticParam_inout_mux(final boolean input, final boolean output) { st("inout_mux", bit(input) | bit(output) << 1); }
    /**
     * Passed through as given; each bit is one coder as defined by the firmware field.
     */
    @Override public void set_staticParam_rollscan_en_raz(final int coderResetMask) { st("rollscan_en_raz", coderResetMask); }
    @Override public void set_staticParam_c_state_coder_quadratureMode(final int coderIdx, final boolean quadrature) { st("c_state_coder_quadratureMode_" + coderIdx, bit(quadrature)); }
    @Override public void set_staticParam_c_state_coder_inputAB_inversion(final int coderIdx, final boolean inversion) { st("c_state_coder_inputAB_inversion_" + coderIdx, bit(inversion)); }
    @Override public void set_staticParam_c_state_coder_invert(final int coderIdx, final boolean invert) { st("c_state_coder_invert_" + coderIdx, bit(invert)); }
    /**
     * Per hardware channel; negative gains round the same way, for example -0.25 dB gives -2.
     */
    @Override public void set_staticParam_cg_gain_channel_ch(final int hwChannel, final double gainDb) { st("cg_gain_channel_ch_" + hwChannel, tenths(gainDb)); }
    @Override public void set_staticParam_cg_gain_channel_conv(final int convChannel, final double gainDb) { st("cg_gain_channel_conv_" + convChannel, tenths(gainDb)); }
    /**
     * Raw firmware table value, written unconverted; index picks the field pa_gain_value_index.
     */
    @Override public void set_staticParam_pa_gain_value(final int index, final short value) { st("pa_gain_value_" + index, value); }
    @Override public int count_staticParam_pa_gain_values() { return count("pa_gain_value_", 0); }
    /**
     * Fields are named conv_gain_value_group_index, for example group 1, index 3 gives
     * conv_gain_value_1_3.
     */
    @Override public void set_staticParam_conv_gain_value(final int groupIdx, final int index, final short value) { st("conv_gain_value_" + groupIdx + "_" + index, value); }
    @Override public int count_staticParam_conv_gain_values(final int groupIdx) { return count("conv_gain_value_" + groupIdx + "_", 0); }

    /** Writes hv_pulse_voltage_pa{groupIdx + 1}. */
    @Override public void set_staticParam_hv_pulse_voltage_pa(final int groupIdx, final double voltage) { st("hv_pulse_voltage_pa" + (groupIdx + 1), Math.round(voltage)); }

    @Override public int count_staticParam_hv_pulse_voltage_pa() { return count("hv_pulse_voltage_pa", 1); }

    /** Writes hv_pulse_voltage_conv when the firmware has one conventional HT, else hv_pulse_voltage_conv{tableIdx + 1}. */
    @Override public void set_staticParam_hv_pulse_voltage_conv(final int tableIdx, final double voltage) { st(getMapping("hv_pulse_voltage_conv") != null ? "hv_pulse_voltage_conv" : "hv_pulse_voltage_conv" + (tableIdx + 1), Math.round(voltage)); }

    /**
     * When the unsuffixed field is mapped this returns at least 1, matching the setter, which then
     * always writes that single field whatever tableIdx is.
     */
    @Override public int count_staticParam_hv_pulse_voltage_conv() { return Math.max(count("hv_pulse_voltage_conv", 1), getMapping("hv_pulse_voltage_conv") != null ? 1 : 0); }

    // Timeslot settings

    public void set_dynamicParam_fir_e(final int timeslot, final boolean enable) { set("fir_e", timeslot, bit(enable)); }
    /**
     * Selects the coefficient set written by set_fir_coeffs with this id.
     */
    public void set_dynamicParam_fir_coeff_set_id(final int timeslot, final int coeffSetId) { set("fir_coeff_set_id", timeslot, coeffSetId); }
    public void set_dynamicParam_fir_mult_coeff(final int timeslot, final int multCoeff) { set("fir_mult_coeff", timeslot, multCoeff); }

    /** Writes the FIR coefficients set coeffSetId (iteration of the `fir` group). */
    public void set_fir_coeffs(final int[] coeffs, final int coeffSetId)
    {
        // Only the first coeffs.length coefficients of the set are written; the rest keep their
        // previous values, which is why clear_fir_coeffs exists.
        for (int i = 0 ; i < coeffs.length ; i++)
        {
            set("fir_coeff_" + i, coeffSetId, coeffs[i]);
        }
    }

    /**
     * Builds a zero array as long as the count of fir_coeff_ fields, so every coefficient of the
     * set becomes 0.
     */
    public void clear_fir_coeffs(final int coeffSetId) { set_fir_coeffs(new int[count("fir_coeff_", 0)], coeffSetId); }
    /**
     * Already in samples, no conversion.
     */
    public void set_dynamicParam_sq_digit_depth(final int timeslot, final int sampleCount) { set("sq_digit_depth", timeslot, sampleCount); }

    /** Writes the PRF period. */
    public void set_dynamicParam_sq_prf_value(final int timeslot, final double prf) { set("sq_prf_value", timeslot, ticks(1. / prf)); }
    /**
     * The delay in us is rounded to whole samples at the given frequency in MHz.
     */
    public void set_dynamicParam_sq_digit_delay(final int timeslot, final double delay, final double samplingFrequency) { set("sq_digit_delay", timeslot, samples(delay, samplingFrequency)); }
    public void set_dynamicParam_sum_mux_pc(final int timeslot, final Voie_remontee channel) { set("sum_mux_pc", timeslot, channel.ordinal()); }
    /**
     * Same conversion as the digitization delay; the caller passes the frequency of the path
     * concerned.
     */
    public void set_dynamicParam_pa_pipe_delay(final int timeslot, final double delay, final double samplingFrequency) { set("pa_pipe_delay", timeslot, samples(delay, samplingFrequency)); }
    public void set_dynamicParam_conv_pipe_delay(final int timeslot, final double delay, final double samplingFrequency) { set("conv_pipe_delay", timeslot, samples(delay, samplingFrequency)); }
    /**
     * Width in us converted to 400 MHz ticks.
     */
    @Override public void set_dynamicParam_pg_pulse_width_pa(final int timeslot, final double pulseWidth) { set("pg_pulse_width_pa", timeslot, ticks(pulseWidth)); }
    @Override public void set_dynamicParam_pg_pulse_width_conv(final int timeslot, final int convChannel, final double pulseWidth) { set("pg_pulse_width_conv_" + convChannel, timeslot, ticks(pulseWidth)); }
    /**
     * One on/off bit per hardware channel for each timeslot.
     */
    public void set_dynamicParam_pg_activ_ch(final int timeslot, final int hwChannel, final boolean active) { set("pg_activ_ch_" + hwChannel, timeslot, bit(active)); }
    public void set_dynamicParam_pg_conv_activ_ch(final int timeslot, final int convChannel, final boolean active) { set("pg_conv_activ_ch_" + convChannel, timeslot, bit(active)); }
    /**
     * Per hardware channel, independent of the pulser activation bit above.
     */
    public void set_dynamicParam_sum_active_ch(final int timeslot, final int hwChannel, final boolean active) { set("sum_active_ch_" + hwChannel, timeslot, bit(active)); }
    public void set_dynamicParam_sum_aperture(final int timeslot, final int channelCount) { set("sum_aperture", timeslot, channelCount); }
    /**
     * One bit per timeslot, set from the envelope flag.
     */
    public void set_sum_em(final int timeslot, final boolean envelope) { set("sum_em", timeslot, bit(envelope)); }
    /**
     * Emission delays are in ticks, unlike reception delays, which are in samples.
     */
    public void set_dynamicParam_loisRetardEmission_pa(final int timeslot, final int hwChannel, final double delay) { set("loisRetardEmission_pa_" + hwChannel, timeslot, ticks(delay)); }
    public void set_dynamicParam_loisRetardEmission_cv(final int timeslot, final int convChannel, final double delay) { set("loisRetardEmission_cv_" + convChannel, timeslot, ticks(delay)); }
    /**
     * Rounded to samples at the given sampling frequency.
     */
    public void set_dynamicParam_st_reception_delay_ch(final int timeslot, final int hwChannel, final double delay, final double samplingFrequency) { set("st_reception_delay_ch_" + hwChannel, timeslot, samples(delay, samplingFrequency)); }
    public void set_dynamicParam_st_reception_start_focus(final int timeslot, final double delay, final double samplingFrequency) { set("st_reception_start_focus", timeslot, samples(delay, samplingFrequency)); }
    /**
     * Only the TOFD flag is written, as bit 0.
     */
    public void set_dynamicParam_conv_control_bits(final int timeslot, final boolean tofd) { set("conv_control_bits", timeslot, bit(tofd)); }
    /**
     * Offsets and gains are all stored in tenths of dB, rounded.
     */
    public void set_dynamicParam_daca_offset(final int timeslot, final double gainDb) { set("daca_offset", timeslot, tenths(gainDb)); }
    public void set_dynamicParam_dg_gain_value(final int timeslot, final double gainDb) { set("dg_gain_value", timeslot, tenths(gainDb)); }
    public void set_dynamicParam_dg_gain_ajust_value(final int timeslot, final double gainDb) { set("dg_gain_ajust_value", timeslot, tenths(gainDb)); }
    public void set_dynamicParam_dacd_offset(final int timeslot, final double gainDb) { set("dacd_offset", timeslot, tenths(gainDb)); }
    /**
     * Refers to the iteration of the dac group written by set_dac_curve with the same id.
     */
    public void set_dynamicParam_dacd_curve_id(final int timeslot, final int curveId) { set("dacd_curve_id", timeslot, curveId); }
    public void set_dynamicParam_dacd_e(final int timeslot, final boolean enable) { set("dacd_e", timeslot, bit(enable)); }
    public void set_dynamicParam_dacd_mode(final int timeslot, final boolean synchronized_) { set("dacd_mode", timeslot, bit(synchronized_)); }

    /**
     * Writes TCG curve curveId (iteration of the `dac` group): segment i lasts dac_tick_i samples with a slope of
     * dac_slope_i / 65536 tenths of dB a sample; dac_segment_count segments.
     */
    public void set_dac_curve(final int curveId, final double[] tickCounts, final double[] gainSlopes)
    {
        // More segments than the mapping holds is rejected before anything is written.
        if (tickCounts.length > count("dac_tick_", 0))
        {
            throw new HALInvalidValueException("TCG segment count", tickCounts.length);
        }
        set("dac_segment_count", curveId, tickCounts.length);
        // Every slot up to the count is written, unused ones as 0. With 4 slots, ticks {100, 200}
        // and slopes {0.01, 0.02} dB a sample, the ticks become 100, 200, 0, 0 and the slopes
        // round(6553.6) = 6554, round(13107.2) = 13107, 0, 0. gainSlopes must be at least as long
        // as tickCounts, or the array read throws.
        for (int i = 0 ; i < count("dac_tick_", 0) ; i++)
        {
            set("dac_tick_" + i, curveId, i < tickCounts.length ? Math.round(tickCounts[i]) : 0);
            set("dac_slope_" + i, curveId, i < tickCounts.length ? Math.round(gainSlopes[i] * 10 * 65536) : 0);
        }
    }

    public void set_dynamicParam_avm(final int timeslot, final boolean enable) { set("avm", timeslot, bit(enable)); }
    /**
     * Iteration count stored unconverted.
     */
    public void set_dynamicParam_avm_iter_nbr(final int timeslot, final int count) { set("avm_iter_nbr", timeslot, count); }
    /**
     * Window wId of the timeslot points at gate gateId.
     */
    public void set_dynamicParam_w_id(final int timeslot, final int wId, final int gateId) { set("w_id_" + wId, timeslot, gateId); }

    /** Bit 0: enabled, bit 1: synchronized. */
    public void set_dynamicParam_w_mode(final int timeslot, final int wId, final boolean enabled, final boolean synchronized_) { set("w_mode_" + wId, timeslot, bit(enabled) | bit(synchronized_) << 1); }
    /**
     * Windows take the decimation factor, start and widths in samples, unconverted.
     */
    public void set_dynamicParam_w_dec_factor(final int timeslot, final int wId, final int decimationFactor) { set("w_dec_factor_" + wId, timeslot, decimationFactor); }
    public void set_dynamicParam_w_start_depth(final int timeslot, final int wId, final int startSample) { set("w_start_depth_" + wId, timeslot, startSample); }
    public void set_dynamicParam_w_width(final int timeslot, final int wId, final int sampleCount) { set("w_width_" + wId, timeslot, sampleCount); }
    /**
     * Width after processing, written independently of w_width.
     */
    public void set_dynamicParam_w_result_width(final int timeslot, final int wId, final int sampleCount) { set("w_result_width_" + wId, timeslot, sampleCount); }
    /**
     * Peak gate hgId of the timeslot points at gate gateId.
     */
    @Override public void set_dynamicParam_hg_gate_id(final int timeslot, final int hgId, final int gateId) { set("hg_gate_id_" + hgId, timeslot, gateId); }

    /** Bit 0: enabled, bit 1: synchronized, bit 2: synchro source, bits 3-4: threshold type, bits 5-7: detection type. */
    @Override
    public void set_dynamicParam_hg_gate_mode(final int timeslot, final int hgId, final boolean synchronized_, final boolean synchroSource,
            final TypeSeuil typeSeuil, final TypeDetection typeDetection, final boolean enabled)
    {
        set("hg_gate_mode_" + hgId, timeslot, bit(enabled) | bit(synchronized_) << 1 | bit(synchroSource) << 2 | typeSeuil.ordinal() << 3 | typeDetection.ordinal() << 5);
    }
    /**
     * The id of the peak gate whose detection synchronizes this one, used with the synchronized
     * and synchro source mode bits.
     */
    @Override public void set_dynamicParam_hg_gate_sync_src(final int timeslot, final int hgId, final int hgSourceId) { set("hg_gate_sync_src_" + hgId, timeslot, hgSourceId); }
    /**
     * Start, width and thresholds are written as given, in samples or raw threshold units.
     */
    @Override public void set_dynamicParam_hg_gate_start_depth(final int timeslot, final int hgId, final int startSample) { set("hg_gate_start_depth_" + hgId, timeslot, startSample); }
    @Override public void set_dynamicParam_hg_gate_width(final int timeslot, final int hgId, final int sampleCount) { set("hg_gate_width_" + hgId, timeslot, sampleCount); }
    @Override public void set_dynamicParam_hg_gate_threshold_low(final int timeslot, final int hgId, final int threshold) { set("hg_gate_threshold_low_" + hgId, timeslot, threshold); }
    @Override public void set_dynamicParam_hg_gate_threshold_high(final int timeslot, final int hgId, final int threshold) { set("hg_gate_threshold_high_" + hgId, timeslot, threshold); }
    public void set_dynamicParam_gate_number_stream(final int timeslot, final int gateCount) { set("gate_number_stream", timeslot, gateCount); }
    /**
     * Passed through unchanged; each bit selects a gate as the firmware defines it.
     */
    public void set_dynamicParam_fb_lossless_gate_select(final int timeslot, final int gateMask) { set("fb_lossless_gate_select", timeslot, gateMask); }
}
