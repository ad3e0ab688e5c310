/*
 * Declares the coder-related writes: for each coder index, the direction and frequency of the
 * simulated coder, whether the simulation feeds that coder, and its counting options (quadrature,
 * A/B swap, inversion), plus the coder button settings (press duration, enable, input/output
 * routing and the mask of coders it resets).
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/** Coder inputs, coder simulation and coder button settings. */
public interface IChunkCoderSetter
{
    void set_staticParam_c_simu_d(int coderIdx, boolean directionInverted);

    void set_staticParam_c_simu_v(int coderIdx, double frequency);

    void set_staticParm_c_mux_coder(int coderIdx, boolean simulated);

    void set_staticParam_rollscan_press_duration(int fwValue);

    void set_staticParam_rollscan_enable(boolean enable);

    void set_staticParam_inout_mux(boolean input, boolean output);

    void set_staticParam_rollscan_en_raz(int coderResetMask);

    void set_staticParam_c_state_coder_quadratureMode(int coderIdx, boolean quadrature);

    void set_staticParam_c_state_coder_inputAB_inversion(int coderIdx, boolean inversion);

    void set_staticParam_c_state_coder_invert(int coderIdx, boolean invert);
}
