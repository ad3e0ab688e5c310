/*
 * Describes one bit field of a settings iteration and derives its legal range from its bit count
 * and signedness; SettingsBuffer clamps written values to this range.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

/**
 * Place of one setting inside an iteration of its group: 32-bit word (offsetInBytes), first bit and bit count.
 */
public class Mapping
{
    public static final String SIGNED = "signed";

    private final String name;
    private final int offsetInBytes;
    private final int offsetInBits;
    private final int nbBits;
    private final String type;

    public Mapping(final String name, final int offsetInBytes, final int offsetInBits, final int nbBits, final String type)
    {
        this.name = name;
        this.offsetInBytes = offsetInBytes;
        this.offsetInBits = offsetInBits;
        this.nbBits = nbBits;
        this.type = type;
    }

    public String getName()
    {
        return name;
    }

    public int getOffsetInBytes()
    {
        return offsetInBytes;
    }

    public int getOffsetInBits()
    {
        return offsetInBits;
    }

    public int getNbBits()
    {
        return nbBits;
    }

    public boolean isSigned()
    {
        // Any type text other than exactly "signed", including null, makes the field unsigned.
        return SIGNED.equals(type);
    }

    public long getMinValue()
    {
        // Signed fields use two's complement: 8 bits give -128 to 127, while 8 unsigned bits give
        // 0 to 255.
        return isSigned() ? -(1L << (nbBits - 1)) : 0;
    }

    public long getMaxValue()
    {
        return isSigned() ? (1L << (nbBits - 1)) - 1 : (1L << nbBits) - 1;
    }
}
