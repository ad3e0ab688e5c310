// Stand-in for the device's hardware control service client (fr.hcm.client.IHCMSystem).
package fr.hcm.client;

import fr.hcm.client.services.powerManagement.EnumPowerSaveMode;

public interface IHCMSystem {

    String getSystemName();

    boolean setPowerSaveMode(EnumPowerSaveMode powerSaveMode);

    boolean isFullyInitialized();

    void terminateToggleApp();

    void terminate();
}
