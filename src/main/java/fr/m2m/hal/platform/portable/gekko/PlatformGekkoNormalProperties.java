package fr.m2m.hal.platform.portable.gekko;

import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.portable.generic.PlatformGekkoGenericProperties;

/**
 * Gekko platform properties (values from its platform.properties).
 */
public class PlatformGekkoNormalProperties extends PlatformGekkoGenericProperties {

    public PlatformGekkoNormalProperties(final boolean useEmulation, final EnumMuxUS enumMuxUS) {
        super(useEmulation, enumMuxUS);
    }

    /** @return the cut temperature (Celsius) of the Gekko temperature cut sensor of that revision (0 = A) */
    @Override
    public double convertTemperatureCutSensorRevision(final int temperatureCutSensorRev) {
        return temperatureCutSensorRev == 0 ? 80. : 90.;
    }
}
