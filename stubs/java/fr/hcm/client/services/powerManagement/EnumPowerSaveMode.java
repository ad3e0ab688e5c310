// Stand-in for the hardware control service's power save modes (fr.hcm.client.services.powerManagement.EnumPowerSaveMode).
package fr.hcm.client.services.powerManagement;

public enum EnumPowerSaveMode {
    /** Everything powered. */
    PSM_None,
    /** Ultrasound board not powered. */
    PSM_NoUS
}
