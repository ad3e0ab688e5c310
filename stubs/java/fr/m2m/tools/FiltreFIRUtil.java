// Stand-in for the tools library's FIR filter designer (fr.m2m.tools.FiltreFIRUtil): computes for real.
package fr.m2m.tools;

/**
 * Band-pass FIR design by the window method: ideal band-pass impulse response times an apodization window
 * w(n) = A0 - A1 cos(2πn/(N-1)) + A2 cos(4πn/(N-1)) - A3 cos(6πn/(N-1)) + A4 cos(8πn/(N-1)) (rectangular when
 * disabled), scaled to integer coefficients. Frequencies in MHz.
 */
public final class FiltreFIRUtil {

    private static final int TAP_COUNT = 31;
    private static final double COEFF_MAX = 32767;
    private static final double MULT_ONE = 1 << 30;

    private FiltreFIRUtil() {
    }

    /** Integer-valued coefficients, and the multiplier giving 0 dB at band centre: out = (Σ coeff·x) · firMultCoeff / 2^30. */
    public static final class FIRCoeff {
        public final double[] coeff;
        public final int firMultCoeff;

        private FIRCoeff(final double[] h, final double centreFrequency, final double samplingFrequency) {
            double max = 0;
            for (double v : h) {
                max = Math.max(max, Math.abs(v));
            }
            coeff = new double[h.length];
            double re = 0;
            double im = 0;
            for (int n = 0; n < h.length; n++) {
                coeff[n] = Math.round(h[n] * COEFF_MAX / max);
                re += coeff[n] * Math.cos(2 * Math.PI * centreFrequency / samplingFrequency * n);
                im -= coeff[n] * Math.sin(2 * Math.PI * centreFrequency / samplingFrequency * n);
            }
            firMultCoeff = (int) Math.round(MULT_ONE / Math.hypot(re, im));
        }
    }

    public static FIRCoeff computeCoeffsFir(final double freqMin, final double freqMax, final double samplingFrequency,
                                            final boolean apodizationEnabled, final double a0, final double a1,
                                            final double a2, final double a3, final double a4) {
        final double nyquist = samplingFrequency / 2;
        final double low = Math.max(0, freqMin) / samplingFrequency;
        final double high = Math.min(nyquist, freqMax) / samplingFrequency;
        final int m = (TAP_COUNT - 1) / 2;
        final double[] h = new double[TAP_COUNT];
        for (int n = 0; n < TAP_COUNT; n++) {
            final double x = 2 * Math.PI * n / (TAP_COUNT - 1);
            final double window = apodizationEnabled
                    ? a0 - a1 * Math.cos(x) + a2 * Math.cos(2 * x) - a3 * Math.cos(3 * x) + a4 * Math.cos(4 * x)
                    : 1;
            h[n] = window * (2 * high * sinc(2 * high * (n - m)) - 2 * low * sinc(2 * low * (n - m)));
        }
        return new FIRCoeff(h, (Math.max(0, freqMin) + Math.min(nyquist, freqMax)) / 2, samplingFrequency);
    }

    /** The mono channel's filter at 100 MHz when no FIR is asked: a pass-through (centre tap only). */
    public static FIRCoeff computeCoeffsFir_Mono100Mhz() {
        final double[] h = new double[TAP_COUNT];
        h[(TAP_COUNT - 1) / 2] = 1;
        return new FIRCoeff(h, 0, 100.0);
    }

    private static double sinc(final double x) {
        return x == 0 ? 1 : Math.sin(Math.PI * x) / (Math.PI * x);
    }
}
