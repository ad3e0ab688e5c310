package fr.m2m.hal.platform.portable.mantis;

import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.portable.generic.PlatformGekkoGenericProperties;

/**
 * Mantis platform properties (values from its platform.properties).
 */
public class PlatformMantisProperties extends PlatformGekkoGenericProperties {

    public PlatformMantisProperties(final boolean useEmulation, final EnumMuxUS enumMuxUS) {
        super(useEmulation, enumMuxUS);
    }

    /** @return the cut temperature (Celsius) of the Mantis temperature cut sensor of that revision (0 = A) */
    @Override
    public double convertTemperatureCutSensorRevision(final int temperatureCutSensorRev) {
        return temperatureCutSensorRev == 0 ? 85. : 95.;
    }
}
