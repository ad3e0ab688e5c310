package fr.m2m.hal;

import fr.m2m.hal.settings.data.interfaces.base.IGate;

/**
 * Acquisition information with the frame blocks and what each salvo acquires.
 */
public interface IAcquisitionInformationEx extends IAcquisitionInformation
{
    interface ISalvoAcquisitionInformation
    {
        /** @return the digitizing frequency (MHz, samples a microsecond) the sample indexes of the salvo count in */
        double getDigitFrequency();

        /** @return the gate whose data id is dataId, null when the salvo has none */
        IGate getGate(int dataId);
    }

    int getBlockCount();

    /** @return {salvo_id, data_id, type, shot_count, sample_count, offset} of a block, as in the frame header */
    int[] getBlockDescriptor(int blockIndex);

    ISalvoAcquisitionInformation getSalvoAcquisitonInformation(int salvoId);
}
