package fr.m2m.hal.settings.data.interfaces.base;

/**
 * Inputs of the coder connector; the index is the input's rank in the firmware registers.
 */
public enum ECoderInput
{
    INPUT_1(0),
    INPUT_2(1),
    INPUT_3(2),
    INPUT_TRIGGER(3),
    INPUT_TIME(4);

    private final int idx;

    ECoderInput(final int idx)
    {
        this.idx = idx;
    }

    public int getIdx()
    {
        return idx;
    }
}
