// Stand-in for the device's hardware control service: its state lives in memory.
package fr.hcm.client;

import fr.hcm.client.services.powerManagement.EnumPowerSaveMode;

public class HCMSystemStandIn implements IHCMSystem {

    private final String systemName;
    private boolean connected = true;
    private boolean toggleAppRunning = true;

    public HCMSystemStandIn(final String systemName) {
        this.systemName = systemName;
    }

    @Override
    public String getSystemName() {
        return systemName;
    }

    /** Accepts the mode; refused (false) once the service is terminated. */
    @Override
    public synchronized boolean setPowerSaveMode(final EnumPowerSaveMode powerSaveMode) {
        return connected;
    }

    /** Connected with every service running, the toggle application included. */
    @Override
    public synchronized boolean isFullyInitialized() {
        return connected && toggleAppRunning;
    }

    @Override
    public synchronized void terminateToggleApp() {
        toggleAppRunning = false;
    }

    @Override
    public synchronized void terminate() {
        connected = false;
    }
}
