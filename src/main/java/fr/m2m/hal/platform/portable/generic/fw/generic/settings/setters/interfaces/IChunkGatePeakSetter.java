/*
 * Declares the writes of a timeslot's peak gates, addressed by timeslot and peak-gate index hgId:
 * which gate id it serves, its mode, the gate it synchronizes on, its start and width in samples,
 * and its two thresholds.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/** Peak (threshold) gates of a timeslot. */
public interface IChunkGatePeakSetter
{
    /**
     * The standard writer packs ordinal() into bits 3-4 of hg_gate_mode, so the order of these
     * constants is the code the firmware reads: ABSOLUE 0, NEGATIF 1, POSITIF 2.
     */
    enum TypeSeuil
    {
        ABSOLUE, NEGATIF, POSITIF
    }

    /**
     * The ordinal goes into bits 5-7, so the order fixes the code. For example, enabled and
     * synchronized with POSITIF and FIRSTECHO give 1 | 2 | 2 << 3 | 2 << 5 = 83.
     */
    enum TypeDetection
    {
        ECHOMAX, ECHOMAXTHRESHOLDCROSSING, FIRSTECHO, FIRSTECHOTHRESHOLDCROSSING, LASTECHO
    }

    void set_dynamicParam_hg_gate_id(int timeslot, int hgId, int gateId);

    void set_dynamicParam_hg_gate_mode(int timeslot, int hgId, boolean synchronized_, boolean synchroSource, TypeSeuil typeSeuil, TypeDetection typeDetection, boolean enabled);

    void set_dynamicParam_hg_gate_sync_src(int timeslot, int hgId, int hgSourceId);

    void set_dynamicParam_hg_gate_start_depth(int timeslot, int hgId, int startSample);

    void set_dynamicParam_hg_gate_width(int timeslot, int hgId, int sampleCount);

    void set_dynamicParam_hg_gate_threshold_low(int timeslot, int hgId, int threshold);

    void set_dynamicParam_hg_gate_threshold_high(int timeslot, int hgId, int threshold);
}
