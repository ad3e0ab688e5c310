package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

import java.nio.ByteBuffer;

/**
 * Reads and writes bit fields inside the 32-bit words of a settings buffer (buffer byte order).
 */
public final class BufferIO
{
    private BufferIO()
    {
    }

    public static void putSignedCustom(final ByteBuffer buffer, final int offsetInBytes, final int offsetInBits, final int nbBits, final long value)
    {
        final long mask = ((1L << nbBits) - 1) << offsetInBits;
        final long word = buffer.getInt(offsetInBytes) & 0xFFFFFFFFL;
        buffer.putInt(offsetInBytes, (int)((word & ~mask) | ((value << offsetInBits) & mask)));
    }

    /** @return the field, sign-extended from its nbBits */
    public static long getSignedCustom(final ByteBuffer buffer, final int offsetInBytes, final int offsetInBits, final int nbBits)
    {
        final long word = buffer.getInt(offsetInBytes) & 0xFFFFFFFFL;
        return ((word >>> offsetInBits) << (64 - nbBits)) >> (64 - nbBits);
    }
}
