package fr.m2m.hal.settings.data.interfaces.base;

import java.util.List;

/**
 * A salvo of the standard firmware: delay laws per timeslot and gates.
 */
public interface ISalvo extends ISalvoBase
{
    @Override
    ITimeslot getTimeslot(int index);

    ESignalType getSignalType();

    List<IGate> getGates();
}
