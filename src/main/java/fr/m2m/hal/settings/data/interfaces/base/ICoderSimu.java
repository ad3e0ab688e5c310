package fr.m2m.hal.settings.data.interfaces.base;

/**
 * Coder simulation, per coder input index ({@link ECoderInput#getIdx()}).
 */
public interface ICoderSimu
{
    boolean isSimuEnabled(int coderIdx);

    boolean isDirectionInverted(int coderIdx);

    double getFrequence(int coderIdx);
}
