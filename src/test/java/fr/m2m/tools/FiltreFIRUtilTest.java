package fr.m2m.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FiltreFIRUtilTest {

    /** Gain at f of the integer filter followed by its multiplier (out = acc * mult >> 30). */
    private static double gain(final FiltreFIRUtil.FIRCoeff c, final double f, final double fs) {
        double re = 0;
        double im = 0;
        for (int n = 0; n < c.coeff.length; n++) {
            assertEquals(Math.rint(c.coeff[n]), c.coeff[n]);
            re += c.coeff[n] * Math.cos(2 * Math.PI * f / fs * n);
            im += c.coeff[n] * Math.sin(2 * Math.PI * f / fs * n);
        }
        return Math.hypot(re, im) * c.firMultCoeff / (1 << 30);
    }

    @Test
    void bandPassKeepsCentreAndAttenuatesOutOfBand() {
        final FiltreFIRUtil.FIRCoeff c = FiltreFIRUtil.computeCoeffsFir(5, 15, 100, true, 0.42, 0.5, 0.08, 0, 0);
        assertEquals(1, gain(c, 10, 100), 0.01);
        assertTrue(gain(c, 40, 100) < 0.01);
        assertTrue(gain(c, 0, 100) < 0.2);
    }

    @Test
    void mono100MhzFilterPassesEverything() {
        final FiltreFIRUtil.FIRCoeff c = FiltreFIRUtil.computeCoeffsFir_Mono100Mhz();
        assertEquals(1, gain(c, 3, 100), 1e-3);
        assertEquals(1, gain(c, 45, 100), 1e-3);
    }
}
