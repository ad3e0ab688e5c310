package fr.m2m.hal.platform;

/** Ultrasound multiplexer MUX_AxB: A phased-array channels fired and received at once among B elements. */
public enum EnumMuxUS {
    MUX_64x64(64), MUX_16x64(16), MUX_32x128(32), MUX_64x128(64);

    private final int activeChannelCount;

    EnumMuxUS(final int activeChannelCount) {
        this.activeChannelCount = activeChannelCount;
    }

    public int getCountOfPAChannelEmissionMax() {
        return activeChannelCount;
    }

    public int getCountOfPAChannelReceptionMax() {
        return activeChannelCount;
    }
}
