/*
 * TCG curve of a timeslot, null when none: points, gain offset, synchronized flag.
 */
package fr.m2m.hal.settings.data.interfaces.base;

import java.util.List;

public interface ITCGCurve
{
    List<ITCGPoint> getPoints();

    double getGainOffset();

    boolean isSynchronized();
}
