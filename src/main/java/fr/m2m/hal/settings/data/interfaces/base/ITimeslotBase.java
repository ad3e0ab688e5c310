/*
 * Active emission and reception channels of any timeslot; ITimeslot adds delays and TCG.
 */
package fr.m2m.hal.settings.data.interfaces.base;

import java.util.Set;

public interface ITimeslotBase
{
    Set<Integer> getEmissionActiveChannels();

    Set<Integer> getReceptionActiveChannels();
}
