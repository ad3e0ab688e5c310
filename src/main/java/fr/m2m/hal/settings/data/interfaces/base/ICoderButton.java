package fr.m2m.hal.settings.data.interfaces.base;

import java.util.Set;

/**
 * A coder input used as a push button: a long press resets the given coder inputs.
 */
public interface ICoderButton extends ICoderInput
{
    enum ELongPressDuration
    {
        ONE_SECOND(1),
        TWO_SECONDS(2),
        THREE_SECONDS(3);

        private final int fwValue;

        ELongPressDuration(final int fwValue)
        {
            this.fwValue = fwValue;
        }

        public int getFwValue()
        {
            return fwValue;
        }
    }

    ELongPressDuration getLongPressDuration();

    Set<ECoderInput> getCoderInputResetByLongPress();
}
