/*
 * Builds a settings copy in which each TFM salvo reports its reception elements folded onto the
 * multiplexer inputs; other salvoes are left untouched. The constructor copies the settings
 * through the parent. It then replaces each ISalvoTFM in the inherited salvoes list with a
 * delegate whose reception maps channels through fold. Every other getter still answers from the
 * original salvo and reception. The range check is lazy: an element out of range is only reported
 * when its channel mapping is read.
 */
package fr.m2m.hal.platform.portable.generic.fw.tfm.settings.overwritter;

import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.SalvoTFMDelegate;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.base.EAverageMode;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerReception;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.util.Set;

/**
 * Settings whose TFM salvoes receive through a multiplexer: a reception element beyond the PA reception count is
 * folded onto MUX entry element % paReceptionMax; elements must be below muxReceptionMax.
 */
public class FullSettingsDataTFMMuxOverwritter extends FullSettingsDataGeneric
{
    public FullSettingsDataTFMMuxOverwritter(final IFullSettingsDataGeneric settings, final int muxReceptionMax, final int paReceptionMax)
    {
        super(settings);
        // replaceAll keeps list positions, so salvo indexes do not change. Salvoes that are not
        // ISalvoTFM stay as they are.
        salvoes.replaceAll(s -> s instanceof ISalvoTFM ? fold((ISalvoTFM)s, muxReceptionMax, paReceptionMax) : s);
    }

    private static ISalvoTFM fold(final ISalvoTFM salvo, final int muxReceptionMax, final int paReceptionMax)
    {
        final ITransducerReception reception = salvo.getTransducerReception();
        // Anonymous reception that forwards every call to the original reception, except
        // getChannelMapping.
        final ITransducerReception folded = new ITransducerReception()
        {
            @Override
            public int getChannelMapping(final int channel)
            {
                final int element = reception.getChannelMapping(channel);
                // Elements at or above muxReceptionMax throw HALInvalidValueException instead of
                // being folded. For example, with muxReceptionMax 128 and paReceptionMax 64,
                // element 70 maps to 6 and element 130 throws.
                if (element >= muxReceptionMax)
                {
                    throw new HALInvalidValueException("Reception element", element);
                }
                // Below the limit, the modulo folds element e and element e + paReceptionMax onto
                // the same entry. A paReceptionMax of zero would throw ArithmeticException here.
                return element % paReceptionMax;
            }

            @Override public boolean isPhasedArray() { return reception.isPhasedArray(); }
            @Override public Set<Integer> getActiveChannels() { return reception.getActiveChannels(); }
            @Override public double getSamplingFrequency() { return reception.getSamplingFrequency(); }
            @Override public EAverageMode getAverageMode() { return reception.getAverageMode(); }
            @Override public boolean isTofd() { return reception.isTofd(); }
        };
        // Only getTransducerReception is overridden, and it returns the same folded instance on
        // every call.
        return new SalvoTFMDelegate(salvo)
        {
            @Override
            public ITransducerReception getTransducerReception()
            {
                return folded;
            }
        };
    }
}
