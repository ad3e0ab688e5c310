package fr.m2m.hal.platform.portable.salamander;

import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.portable.generic.PlatformGekkoGenericProperties;

/**
 * Salamander platform properties (values from its platform.properties).
 */
public class PlatformSalamanderProperties extends PlatformGekkoGenericProperties {

    public PlatformSalamanderProperties(final EnumMuxUS enumMuxUS, final boolean useEmulation) {
        super(useEmulation, enumMuxUS);
    }

    /** @return the cut temperature (Celsius) of the Salamander temperature cut sensor of that revision (0 = A) */
    @Override
    public double convertTemperatureCutSensorRevision(final int temperatureCutSensorRev) {
        return temperatureCutSensorRev == 0 ? 85. : 100.;
    }
}
