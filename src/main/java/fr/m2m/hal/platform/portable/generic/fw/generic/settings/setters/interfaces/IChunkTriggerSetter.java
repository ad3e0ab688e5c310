/*
 * Declares the writes that choose what starts an acquisition, either the software timer or one of
 * three coders, and that set the timer periods, coder inhibition and the coder step count.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/** Acquisition trigger settings. */
public interface IChunkTriggerSetter
{
    /** Trigger source of the acquisition sequencer. */
    enum Sq_acq_mode
    {
        /**
         * The standard writer stores mode.ordinal(), so this order is the firmware code:
         * TIMER_SOFT 0 through CODEUR3 3.
         */
        TIMER_SOFT, CODEUR1, CODEUR2, CODEUR3
    }

    void set_staticParam_c_timer_soft_visualization(int periodMs);

    void set_staticParam_sq_acq_mode(Sq_acq_mode mode);

    void set_staticParam_c_timer_soft(int periodMs);

    void set_staticParam_codeur_inhib_actif(boolean active);

    void set_staticParam_c_cnt_top_coder(int stepCount);
}
