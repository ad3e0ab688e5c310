// Stand-in for the tools library's settings figures (fr.m2m.tools.SettingsGeneratorDataTools): computes for real.
package fr.m2m.tools;

import fr.m2m.hal.settings.data.interfaces.base.ISalvo;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.base.ITimeslot;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

public final class SettingsGeneratorDataTools {

    private SettingsGeneratorDataTools() {
    }

    /** Timeslots of all salvoes. */
    public static int totalTimeslotCount(final IFullSettingsDataGeneric settings) {
        int count = 0;
        for (ISalvoBase salvo : settings.getSalvoes()) {
            count += salvo.getTimeslotCount();
        }
        return count;
    }

    /** Largest reception delay over every timeslot and active reception channel of the salvo (0 when none). */
    public static double getDelayReceptionMax(final ISalvo salvo) {
        double max = 0;
        for (int i = 0; i < salvo.getTimeslotCount(); i++) {
            final ITimeslot timeslot = salvo.getTimeslot(i);
            for (int channel : timeslot.getReceptionActiveChannels()) {
                max = Math.max(max, timeslot.getReceptionDelay(channel));
            }
        }
        return max;
    }

    /** Largest emission delay over the active emission channels of the timeslot (0 when none). */
    public static double getDelayEmissionMax(final ITimeslot timeslot) {
        double max = 0;
        for (int channel : timeslot.getEmissionActiveChannels()) {
            max = Math.max(max, timeslot.getEmissionDelay(channel));
        }
        return max;
    }

    /** Centre frequency of a square pulse of that width (a half period): 1 / (2 width), e.g. µs to MHz. */
    public static double computeCentralFrequency(final double pulseWidth) {
        return 1 / (2 * pulseWidth);
    }
}
