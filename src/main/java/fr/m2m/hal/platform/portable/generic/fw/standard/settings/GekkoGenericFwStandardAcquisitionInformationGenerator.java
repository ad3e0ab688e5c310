/*
 * Builds the frame description that the standard firmware produces from the full settings. For
 * each salvo it appends block entries to an AcquisitionInformation and then registers that salvo's
 * sampling frequency and gates. AcquisitionInformation keeps the blocks in insertion order and
 * derives everything else from that list: header size, block offsets and whole-frame sizes all
 * change with every added block, so descriptors and sizes are final only after the last salvo is
 * added. Salvo entries are looked up by the same running index that the blocks carry as salvoId.
 */
package fr.m2m.hal.platform.portable.generic.fw.standard.settings;

import fr.m2m.hal.IAcquisitionInformationEx;
import fr.m2m.hal.access.CaptureFrameInfo;
import fr.m2m.hal.access.frame.IFrameCharacteristics;
import fr.m2m.hal.access.frame.standard.FrameCharacterizer;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.fw.properties.IGekkoGenericFwStandardProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.IAcquisitionInformationGenerator;
import fr.m2m.hal.settings.data.interfaces.base.IGate;
import fr.m2m.hal.settings.data.interfaces.base.ISalvo;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.util.ArrayList;
import java.util.List;

/**
 * Frame layout of the standard firmware: blocks in salvo then gate order, per gate one signal block (type 0) per
 * signal-enabled decimation factor then its peak block (type 1, one record per shot, for conventional and phased-array
 * salvoes: the peak recording exports the peak blocks); data id = gate id, one shot per timeslot.
 */
public class GekkoGenericFwStandardAcquisitionInformationGenerator implements IAcquisitionInformationGenerator
{
    /**
     * Supplies the gate sample counts, so the block sizes follow that platform's rounding.
     */
    private final IPlatformTools tools;

    public GekkoGenericFwStandardAcquisitionInformationGenerator(final IPlatformProperties platformProperties,
            final IGekkoGenericFwStandardProperties fwProperties, final IPlatformTools tools)
    {
        this.tools = tools;
    }

    @Override
    public IAcquisitionInformationEx getAcquisitionInformation(final IFullSettingsData data)
    {
        final AcquisitionInformation info = new AcquisitionInformation();
        int salvoId = 0;
        // The settings must be IFullSettingsDataGeneric, otherwise the cast throws
        // ClassCastException before any block is added.
        for (ISalvoBase salvoBase : ((IFullSettingsDataGeneric)data).getSalvoes())
        {
            if (!(salvoBase instanceof ISalvo))
            {
                // One unsupported salvo aborts the whole layout; no partial AcquisitionInformation
                // is returned.
                throw new HALSettingsGeneratorDataInvalidException("Unsupported type of salvo \"" + salvoBase.getClass() + "\"");
            }
            final ISalvo salvo = (ISalvo)salvoBase;
            // Sample counts of every gate in the salvo use the reception sampling frequency, in
            // MHz since it multiplies lengths in us.
            final double fs = salvo.getTransducerReception().getSamplingFrequency();
            // One shot per timeslot, so every block of this salvo holds shots records.
            final int shots = salvo.getTimeslotCount();
            for (IGate gate : salvo.getGates())
            {
                for (int decimationFactor : gate.getDecimationFactors())
                {
                    if (gate.isSignalEnabled(decimationFactor))
                    {
                        // For example, fs 100 MHz, max length 10 us and decimation factor 4 give
                        // 250 samples; with 8 timeslots the block is 8 * 250 * 2 = 4000 bytes, the
                        // same size in the firmware and software frames.
                        final int samples = tools.computeGateSampleCount(fs, gate.getMaxLength(), decimationFactor);
                        info.addBlock(salvoId, gate.getId(), IFrameCharacteristics.TYPE_SIGNAL, shots, samples, shots * samples * Short.BYTES, shots * samples * Short.BYTES);
                    }
                }
                if (gate.isPeakEnabled())
                {
                    // Peak blocks hold fixed-size records, one per shot, independent of the gate
                    // length.
                    final int size = shots * CaptureFrameInfo.PEAK_RECORD_SIZE;
                    // The sample count field of a peak block is the undecimated gate length
                    // (factor 1), not the record size.
                    info.addBlock(salvoId, gate.getId(), IFrameCharacteristics.TYPE_PEAK, shots, tools.computeGateSampleCount(fs, gate.getMaxLength(), 1), size, size);
                }
            }
            // Added only after all of this salvo's blocks, so the salvo list index equals salvoId.
            info.addSalvo(fs, salvo.getGates());
            salvoId++;
        }
        return info;
    }

    /**
     * Blocks of a frame laid out back to back after the header and block descriptors, and what each salvo acquires.
     */
    public static class AcquisitionInformation implements IAcquisitionInformationEx
    {
        /** descriptor fields but the offset, then the size in the firmware frame and in the software frame */
        private final List<int[]> blocks = new ArrayList<int[]>();
        /**
         * Indexed by salvoId, in the order addSalvo is called.
         */
        private final List<ISalvoAcquisitionInformation> salvoes = new ArrayList<ISalvoAcquisitionInformation>();

        public void addBlock(final int salvoId, final int dataId, final int type, final int shotCount, final int sampleCount, final int size, final int swSize)
        {
            // Index order matters: 0 salvo, 1 data id, 2 type, 3 shot count, 4 sample count, 5
            // firmware size, 6 software size; size() and getBlockDescriptor read fields 5 and 6 by
            // position.
            blocks.add(new int[] {salvoId, dataId, type, shotCount, sampleCount, size, swSize});
        }

        /** Adds the next salvo: sample indexes count at digitFrequency, its gates are found by data id. */
        public void addSalvo(final double digitFrequency, final List<IGate> gates)
        {
            salvoes.add(new ISalvoAcquisitionInformation()
            {
                @Override
                public double getDigitFrequency()
                {
                    return digitFrequency;
                }

                @Override
                public IGate getGate(final int dataId)
                {
                    // Returns the first gate whose id matches, or null when none does, so callers
                    // must handle a data id with no gate.
                    return gates.stream().filter(g -> g.getId() == dataId).findFirst().orElse(null);
                }
            });
        }

        private int headerSize()
        {
            // Counts a descriptor for every block already added, so adding a block shifts every
            // block offset.
            return FrameCharacterizer.HEADER_SIZE + FrameCharacterizer.BLOCK_DESCRIPTOR_SIZE * blocks.size();
        }

        private int size(final int blockCount, final int field)
        {
            // Header plus the chosen size field summed over the first blockCount blocks; with
            // blockCount equal to the block count this is a frame size, with a smaller count it is
            // the offset of that block.
            return headerSize() + blocks.subList(0, blockCount).stream().mapToInt(b -> b[field]).sum();
        }

        @Override
        public int getFrameFwSize()
        {
            // Field 5 is the size in the firmware frame.
            return size(blocks.size(), 5);
        }

        @Override
        public int getFrameSwSize()
        {
            // Field 6 is the size in the software frame.
            return size(blocks.size(), 6);
        }

        @Override
        public int getBlockCount()
        {
            return blocks.size();
        }

        @Override
        public int[] getBlockDescriptor(final int blockIndex)
        {
            final int[] b = blocks.get(blockIndex);
            // The sixth value is the block's byte offset, always computed from firmware sizes:
            // with header size H and blocks of 4000 and 256 bytes, block 1 starts at H + 4000.
            return new int[] {b[0], b[1], b[2], b[3], b[4], size(blockIndex, 5)};
        }

        @Override
        public ISalvoAcquisitionInformation getSalvoAcquisitonInformation(final int salvoId)
        {
            // Throws IndexOutOfBoundsException for a salvoId that addSalvo never registered.
            return salvoes.get(salvoId);
        }
    }
}
