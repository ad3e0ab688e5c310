/*
 * A FIR setting that reports the filter as off, with a pass band from 0 to positive infinity. A
 * range check against it never excludes a finite non-negative frequency.
 */
package fr.m2m.hal.settings.data.implementations.base;

import fr.m2m.hal.settings.data.interfaces.base.IFIR;

/**
 * No FIR filtering: every frequency passes.
 */
public class FIROff implements IFIR
{
    @Override
    public EFIRMode getFIRMode()
    {
        return EFIRMode.FIR_OFF;
    }

    @Override
    public double getMinFrequency()
    {
        return 0.;
    }

    @Override
    public double getMaxFrequency()
    {
        // Positive infinity, not a large finite number, so every finite frequency compares below
        // it.
        return Double.POSITIVE_INFINITY;
    }
}
