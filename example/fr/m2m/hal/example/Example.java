/*
 * Runs one platform end to end. It builds the platform from the argument, then selects and opens
 * the standard firmware. It configures two salvoes, records five lossless frames and saves them.
 * It rereads the saved frames through IFrameAccess and decodes their peaks, then asks each
 * available firmware category for its acquisition information. The salvo and settings helpers
 * build the configuration, peaks decodes each reread frame through FrameCharacterizer and the
 * extractor factory, and tfm adapts a salvo for the non-standard categories. Firmware must be
 * selected and opened before configure and start, and is closed, unselected and disposed in
 * reverse order at the end.
 */
package fr.m2m.hal.example;

import fr.hcm.client.HCMSystemStandIn;
import fr.m2m.hal.EAcquisitionMode;
import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.access.CaptureFrameExtractorFactory;
import fr.m2m.hal.access.IFrameAccess;
import fr.m2m.hal.access.IFrameExtractor;
import fr.m2m.hal.access.IFrameInfo;
import fr.m2m.hal.access.frame.standard.FrameCharacterizer;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.portable.gekko.PlatformGekko;
import fr.m2m.hal.platform.portable.generic.PlatformGekkoGeneric;
import fr.m2m.hal.platform.portable.mantis.PlatformMantis;
import fr.m2m.hal.platform.portable.salamander.PlatformSalamander;
import fr.m2m.hal.settings.data.implementations.base.FIROff;
import fr.m2m.hal.settings.data.implementations.base.Gate;
import fr.m2m.hal.settings.data.implementations.base.Salvo;
import fr.m2m.hal.settings.data.implementations.base.Timeslot;
import fr.m2m.hal.settings.data.implementations.base.TransducerEmission;
import fr.m2m.hal.settings.data.implementations.base.TransducerReception;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.base.EAverageMode;
import fr.m2m.hal.settings.data.interfaces.base.ESignalType;
import fr.m2m.hal.settings.data.interfaces.base.ETriggerType;
import fr.m2m.hal.settings.data.interfaces.base.IGate;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.base.ITrigger;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;

/**
 * Drives one platform in emulation mode on platforms/: records a few frames of a phased-array salvo and a
 * conventional salvo, reopens the saved file and prints the peaks, then the acquisition information of each
 * firmware category of the platform.
 * Usage: Example Gekko|Mantis|Salamander
 */
public class Example {

    public static void main(final String[] args) throws Exception {
        // Anything but exactly one argument becomes the empty name, which falls to the usage
        // branch.
        final String name = args.length == 1 ? args[0] : "";
        final File root = new File("platforms");
        final PlatformGekkoGeneric platform;
        switch (name) {
            case "Gekko":
                // Each case builds a different platform type with its own multiplexer size; the
                // same platforms directory is passed for both File arguments.
                platform = new PlatformGekko(root, root, EnumMuxUS.MUX_64x64, true, new HCMSystemStandIn(name));
                break;
            case "Mantis":
                platform = new PlatformMantis(root, root, EnumMuxUS.MUX_16x64, true, new HCMSystemStandIn(name));
                break;
            case "Salamander":
                platform = new PlatformSalamander(root, root, EnumMuxUS.MUX_64x128, true, new HCMSystemStandIn(name));
                break;
            default:
                System.err.println("Usage: Example Gekko|Mantis|Salamander");
                // The return after System.exit lets the compiler see that the final platform is
                // assigned on every path that continues; exit code 2 marks bad usage.
                System.exit(2);
                return;
        }
        // Selecting and then opening the standard firmware comes before configure and start; the
        // end of main undoes these steps in reverse order.
        platform.selectFirmware(EnumFirmwareCategory.STANDARD);
        platform.openFirmware();
        // A phased-array salvo of 4 shots over 16 channels and a conventional salvo of 1 shot on 1
        // channel; they go into the settings in this order.
        final Salvo pa = salvo(true, 4, 16);
        final Salvo conv = salvo(false, 1, 1);
        final FullSettingsDataGeneric settings = settings(pa, conv);
        platform.configure(settings);

        platform.start(EAcquisitionMode.RECORDING);
        for (int recorded = 0; recorded < 5; ) {
            // A null lock means no lossless frame is ready, so the loop waits 5 ms and retries
            // without counting. The loop ends only after five frames have been marked.
            if (platform.lockLosslessFrame() == null) {
                Thread.sleep(5);
                continue;
            }
            // Marking applies to the frame held by the current lock, so it must come before the
            // unlock; each successful lock is released before the next one.
            platform.markLosslessLockedFrameIdToRecording();
            platform.unlockLosslessFrame();
            recorded++;
        }
        platform.stop();
        // Each run gets a new temporary directory, so the saved file never overwrites the file of
        // an earlier run.
        final File saved = new File(Files.createTempDirectory("hal-example").toFile(), "acquisition.bin");
        platform.saveAcquisitionFile(saved);
        System.out.println("Saved " + saved);

        // Try-with-resources closes the file access even if a read throws; no platform properties
        // are passed.
        try (IFrameAccess access = platform.openDataFile(saved, null)) {
            final IFrameInfo info = access.getFrameInfo();
            for (int i = 0; i < access.getAvailableFrameCount(); i++) {
                final int id = access.getAvailableFrameId(i);
                // The buffer is sized from the frame info for this id, and the long size is cast
                // to int.
                final ByteBuffer frame = access.allocateBuffer((int) info.getFrameSize(id));
                // readFrame leaves the buffer at position 0 with its limit at the frame size,
                // which is where peaks expects the header to start.
                access.readFrame(id, frame);
                System.out.println("frame " + id + ": " + peaks(info, id, frame));
            }
        }

        for (EnumFirmwareCategory category : EnumFirmwareCategory.values()) {
            if (platform.isFirmwareAvailable(category)) {
                // The standard category gets the configured settings. Any other available category
                // is asked about new settings holding one 4-shot, 16-channel phased-array salvo
                // seen through tfm; these settings are never passed to configure.
                final IAcquisitionInformation info = category == EnumFirmwareCategory.STANDARD ? platform.getAcquisitionInformation(category, settings)
                        : platform.getAcquisitionInformation(category, settings(tfm(salvo(true, 4, 16))));
                System.out.println(category + ": frame firmware size " + info.getFrameFwSize() + " bytes, software size " + info.getFrameSwSize() + " bytes");
            }
        }
        // Teardown runs in the reverse order of setup: close the firmware, unselect it, then
        // dispose of the platform.
        platform.closeFirmware();
        platform.unselectFirmware();
        platform.dispose();
    }

    /** The peak of every shot of each gate (all peak gates) of the frame, per salvo. */
    private static String peaks(final IFrameInfo info, final int id, final ByteBuffer frame) {
        // FrameCharacterizer reads the header at the buffer's position, which readFrame left at 0;
        // the version argument 1 is passed as is.
        final IFrameExtractor extractor = new CaptureFrameExtractorFactory(FrameCharacterizer.characterizeFrame(frame, 1)).create();
        final StringBuilder sb = new StringBuilder();
        for (int salvo : info.getSalvoIds()) {
            for (int data : info.getDataIds(salvo)) {
                sb.append(" salvo ").append(salvo).append(" gate ").append(data).append(":");
                // The shot count comes from the info, so the 4-shot salvo prints four values per
                // gate and the 1-shot salvo prints one.
                for (int shot = 0; shot < info.getShotCount(salvo); shot++) {
                    // slice(index, length) cuts an independent view at the shot's peak record
                    // without moving the frame buffer's position. Each address from the info
                    // therefore stays relative to the frame start.
                    final IFrameExtractor.IPeakData peak = extractor.extractPeakData(frame.slice((int) info.getPeakDataAddress(id, salvo, data, shot), (int) info.getPeakDataSize(id, salvo, data, shot)), salvo, data, shot);
                    // An invalid peak prints as NaN instead of its stored value.
                    sb.append(' ').append(peak.isValid() ? peak.getValue() : Float.NaN);
                }
            }
        }
        return sb.toString();
    }

    private static FullSettingsDataGeneric settings(final ISalvoBase... salvoes) {
        final FullSettingsDataGeneric settings = new FullSettingsDataGeneric();
        // Salvoes keep their argument order; List.of throws NullPointerException on a null salvo.
        settings.salvoes.addAll(List.of(salvoes));
        // Every settings object built here gets its own fixed trigger: continuous type, no
        // inhibit, timer values 100 and 25, and coder step 1.
        settings.trigger = new ITrigger() {
            public ETriggerType getType() { return ETriggerType.CONTINUE; }
            public boolean isInhibActive() { return false; }
            public double getTimerFrequency() { return 100; }
            public double getVisualizationTimerFrequency() { return 25; }
            public int getCoderStep() { return 1; }
        };
        return settings;
    }

    /** A salvo of shots timeslots over channels elements (all firing and receiving), with one peak gate. */
    private static Salvo salvo(final boolean phasedArray, final int shots, final int channels) {
        // The salvo and the gate are both built with shots, because the loop below fills
        // timeslots, delayTable and depthTable at indexes 0 to shots-1.
        final Salvo salvo = new Salvo(shots);
        salvo.fir = new FIROff();
        salvo.signalType = ESignalType.RF;
        salvo.prf = 0.001; // 1 kHz: frequencies in MHz, times in us
        salvo.samplingDepth = 5;
        // One beam balancing gain per shot, all left at 0.
        salvo.beamBalancingGains = new double[shots];
        final TransducerEmission emission = new TransducerEmission();
        final TransducerReception reception = new TransducerReception();
        // Emission and reception always share the same phased-array flag.
        emission.isPhasedArray = reception.isPhasedArray = phasedArray;
        emission.pulseTension = 50;
        emission.pulseWidth = 0.1;
        emission.centralFrequency = 5;
        reception.samplingFrequency = 100;
        reception.averageMode = EAverageMode.DISABLED;
        salvo.transducerEmission = emission;
        salvo.transducerReception = reception;
        final Gate gate = new Gate(shots);
        gate.thresholdType = IGate.EThresholdType.ABSOLUTE;
        gate.peakDetectionMode = IGate.EPeakDetectionMode.PEAK_MAX;
        gate.threshold = 20;
        gate.decimationFactors.add(1);
        // The gate's signal output is off and its peak output is on; peaks reads only the peak
        // records of this gate.
        gate.setSignalEnabled(1, false);
        gate.setPeakEnabled(true);
        salvo.gates.add(gate);
        // Channels 0 to channels-1 are active and mapped to themselves on both sides; for the
        // conventional salvo that is channel 0 alone.
        for (int c = 0; c < channels; c++) {
            emission.activeChannels.add(c);
            emission.channelsMapping.put(c, c);
            reception.activeChannels.add(c);
            reception.channelsMapping.put(c, c);
        }
        // Every timeslot fires and receives on every channel with zero delays, and every shot uses
        // the same gate delay of 1 and depth of 2.
        for (int t = 0; t < shots; t++) {
            final Timeslot timeslot = new Timeslot();
            for (int c = 0; c < channels; c++) {
                timeslot.emissionActiveChannels.add(c);
                timeslot.emissionDelays.put(c, 0.);
                timeslot.receptionActiveChannels.add(c);
                timeslot.receptionDelays.put(c, 0.);
            }
            salvo.timeslots[t] = timeslot;
            gate.delayTable[t] = 1;
            gate.depthTable[t] = 2;
        }
        return salvo;
    }

    /** The salvo seen as a full-matrix (TFM) salvo keeping every emission. */
    private static ISalvoTFM tfm(final Salvo salvo) {
        // Dynamic proxy: getEmissionDecimation answers 1, and every other call, Object methods
        // included, is forwarded to the salvo by reflection. The arguments array is null for
        // no-argument methods, which Method.invoke treats as no arguments. A method whose
        // declaring type the salvo does not implement makes invoke throw IllegalArgumentException.
        return (ISalvoTFM) Proxy.newProxyInstance(ISalvoTFM.class.getClassLoader(), new Class<?>[] {ISalvoTFM.class},
                (proxy, method, arguments) -> method.getName().equals("getEmissionDecimation") ? 1 : method.invoke(salvo, arguments));
    }
}
