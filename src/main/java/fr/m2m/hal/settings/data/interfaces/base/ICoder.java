package fr.m2m.hal.settings.data.interfaces.base;

public interface ICoder
{
    /**
     * @return the coder plugged on that input, null when none
     */
    ICoderInput getCoderInput(ECoderInput input);
}
