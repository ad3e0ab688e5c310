/*
 * Builds the test fixtures the firmware tests share and checks the frame layout that the standard
 * firmware derives from settings. platform builds a Gekko, Mantis or Salamander platform on a root
 * folder, and copyGekko copies the Gekko folder so a test can edit it. salvo, gate and settings
 * assemble a FullSettingsDataGeneric step by step, and proxy wraps a trigger or a salvo so a few
 * methods answer fixed values. The tests check that the layout computed from settings alone, the
 * one after configure, the exported header and the generator's shot block count all give the same
 * numbers.
 */
package fr.m2m.hal.platform.portable.generic.fw;

import fr.hcm.client.HCMSystemStandIn;
import fr.m2m.hal.IAcquisitionInformationEx;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.portable.gekko.PlatformGekko;
import fr.m2m.hal.platform.portable.generic.PlatformGenericGen1;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.standard.tools.GekkoGenericFwStandardPlatformTools;
import fr.m2m.hal.platform.portable.mantis.PlatformMantis;
import fr.m2m.hal.platform.portable.salamander.PlatformSalamander;
import fr.m2m.hal.settings.data.implementations.base.*;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.base.*;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.Function;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

public class AcquisitionInformationTest
{
    public static PlatformGenericGen1 platform(final String name)
    {
        // Uses the relative platforms folder for both root arguments, so the result depends on the
        // working directory.
        return platform(new File("platforms"), name);
    }

    public static PlatformGenericGen1 platform(final File root, final String name)
    {
        // Gekko and Mantis get their own class and MUX size; any other name, a misspelt one
        // included, builds a Salamander.
        switch (name)
        {
            case "Gekko": return new PlatformGekko(root, root, EnumMuxUS.MUX_64x64, true, new HCMSystemStandIn(name));
            case "Mantis": return new PlatformMantis(root, root, EnumMuxUS.MUX_16x64, true, new HCMSystemStandIn(name));
            default: return new PlatformSalamander(root, root, EnumMuxUS.MUX_64x128, true, new HCMSystemStandIn(name));
        }
    }

    /** @return the platform.properties of a copy of platforms/Gekko into root/Gekko */
    public static Path copyGekko(final Path root) throws IOException
    {
        final Path src = Path.of("platforms", "Gekko");
        try (Stream<Path> files = Files.walk(src, FileVisitOption.FOLLOW_LINKS))
        {
            // Files.walk lists src itself first and each folder before its contents, so every
            // target folder exists before the files inside it are copied.
            for (Path f : (Iterable<Path>)files::iterator)
            {
                // Copying a folder only creates an empty one here; the copy fails with
                // FileAlreadyExistsException if root/Gekko or anything under it already exists.
                Files.copy(f, root.resolve("Gekko").resolve(src.relativize(f).toString()));
            }
        }
        return root.resolve("Gekko/platform.properties");
    }

    /** Salvo at 100 MHz over 10 us; timeslot t fires channel t % n; channel c on element elements[c]. */
    public static Salvo salvo(final boolean pa, final int timeslots, final int... elements)
    {
        final Salvo s = new Salvo(timeslots);
        s.fir = new FIROff();
        s.prf = 0.001;
        s.samplingDepth = 10;
        final TransducerEmission e = new TransducerEmission();
        final TransducerReception r = new TransducerReception();
        e.isPhasedArray = r.isPhasedArray = pa;
        e.pulseTension = 50;
        e.pulseWidth = 0.1;
        r.samplingFrequency = 100;
        r.averageMode = EAverageMode.DISABLED;
        // Channel c emits and receives on the same element elements[c], so the emission and
        // reception maps always agree.
        for (int c = 0 ; c < elements.length ; c++)
        {
            e.activeChannels.add(c);
            e.channelsMapping.put(c, elements[c]);
            r.activeChannels.add(c);
            r.channelsMapping.put(c, elements[c]);
        }
        s.transducerEmission = e;
        s.transducerReception = r;
        // With elements 0, 1 and 2 timeslots, timeslot 0 fires channel 0 and timeslot 1 fires
        // channel 1; an empty elements array with at least one timeslot throws ArithmeticException
        // on t % 0.
        for (int t = 0 ; t < timeslots ; t++)
        {
            final Timeslot ts = new Timeslot();
            ts.emissionActiveChannels.add(t % elements.length);
            ts.emissionDelays.put(t % elements.length, 0.);
            // Every timeslot receives on all active channels with zero delay, whichever channel it
            // fires.
            ts.receptionActiveChannels.addAll(r.activeChannels);
            r.activeChannels.forEach(c -> ts.receptionDelays.put(c, 0.));
            s.timeslots[t] = ts;
        }
        return s;
    }

    /** Gate from 1 us, 2 us long (200 samples). */
    public static void gate(final Salvo salvo, final int id, final boolean signal, final boolean peak)
    {
        // The delay and depth tables get one entry per timeslot, so the salvo's timeslots must be
        // set before the gate is built.
        final Gate g = new Gate(salvo.getTimeslotCount());
        g.id = g.synchroId = id;
        Arrays.fill(g.delayTable, 1.);
        Arrays.fill(g.depthTable, 2.);
        g.decimationFactors.add(1);
        g.setSignalEnabled(1, signal);
        g.setPeakEnabled(peak);
        g.thresholdType = IGate.EThresholdType.ABSOLUTE;
        g.peakDetectionMode = IGate.EPeakDetectionMode.PEAK_MAX;
        g.threshold = 50;
        salvo.gates.add(g);
    }

    public static FullSettingsDataGeneric settings(final ISalvoBase... salvoes)
    {
        final FullSettingsDataGeneric settings = new FullSettingsDataGeneric();
        settings.salvoes.addAll(Arrays.asList(salvoes));
        // The trigger answers TIMER for getType, false for boolean methods, 0 for int methods and
        // 100.0 for any other method. The (Object) cast keeps 0 an Integer: without it the int and
        // double branches would merge into a Double 0.0, which the proxy cannot return from an int
        // method. With a null target no call falls through.
        settings.trigger = proxy(ITrigger.class, m -> m.getName().equals("getType") ? ETriggerType.TIMER
                : m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? (Object)0 : 100., null);
        return settings;
    }

    /** The salvo as an ISalvoTFM with that emission decimation. */
    public static ISalvoTFM tfm(final Salvo salvo, final int decimation)
    {
        // Only getEmissionDecimation gets a fixed answer; every other method, Object methods
        // included, is called on the wrapped salvo through reflection.
        return proxy(ISalvoTFM.class, m -> m.getName().equals("getEmissionDecimation") ? decimation : null, salvo);
    }

    /** Answers what answer gives, or calls target when it gives null. */
    private static <T> T proxy(final Class<T> type, final Function<Method, Object> answer, final Object target)
    {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            final Object r = answer.apply(m);
            // A null answer means that no fixed value exists for this method, so the call goes to
            // the target with the same arguments.
            return r != null ? r : m.invoke(target, a);
        }));
    }

    /** PA salvo (2 timeslots, gate 0 signal + peak) and conventional salvo (gate 1 peak). */
    private static FullSettingsDataGeneric standardSettings()
    {
        // Phased-array salvo on elements 0 and 1 with 2 timeslots, and conventional salvo on
        // element 0 with 1 timeslot; gate ids 0 and 1 keep the two gates apart.
        final Salvo pa = salvo(true, 2, 0, 1);
        gate(pa, 0, true, true);
        final Salvo conv = salvo(false, 1, 0);
        gate(conv, 1, false, true);
        return settings(pa, conv);
    }

    private static void assertStandardLayout(final IAcquisitionInformationEx info)
    {
        // Three blocks are expected: the PA gate's signal and peak blocks, then the conventional
        // gate's peak block. The fourth entries 2, 2 and 1 match the timeslot counts. The last
        // entries add up: 64, then 64 + 800 = 864, then 64 + 816 = 880.
        assertArrayEquals(new int[] {0, 0, 0, 2, 200, 64}, info.getBlockDescriptor(0));
        assertArrayEquals(new int[] {0, 0, 1, 2, 200, 64 + 800}, info.getBlockDescriptor(1));
        assertArrayEquals(new int[] {1, 1, 1, 1, 200, 64 + 816}, info.getBlockDescriptor(2));
        // The frame ends at 888, so after the block at 880 the frame has 8 bytes left; both sizes
        // are equal in this layout.
        assertArrayEquals(new int[] {888, 888}, new int[] {info.getFrameFwSize(), info.getFrameSwSize()});
        assertEquals(100., info.getSalvoAcquisitonInformation(1).getDigitFrequency());
        assertEquals(1, info.getSalvoAcquisitonInformation(1).getGate(1).getId());
    }

    @Test
    void standardAcquisitionInformationOfEachPlatform()
    {
        for (String name : new String[] {"Gekko", "Mantis", "Salamander"})
        {
            // The layout is computed from the settings alone, with no firmware selected or opened,
            // and must match on all three platforms.
            assertStandardLayout((IAcquisitionInformationEx)platform(name).getAcquisitionInformation(EnumFirmwareCategory.STANDARD, standardSettings()));
        }
    }

    @Test
    void configuredFirmwareHeaderFollowsAcquisitionInformation() throws Exception
    {
        final PlatformGenericGen1 platform = platform("Gekko");
        // Selecting, then opening, comes before configure; the finally block closes the firmware
        // even if an assertion fails.
        platform.selectFirmware(EnumFirmwareCategory.STANDARD);
        platform.openFirmware();
        try
        {
            platform.configure(standardSettings());
            assertStandardLayout(platform.getAcquisitionInformation());
            final File exported = File.createTempFile("settings", ".bin");
            platform.exportSettings(exported);
            // The exported bytes are read in native order so that the header fields compare
            // against the same layout numbers.
            final ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(exported.toPath())).order(ByteOrder.nativeOrder());
            assertEquals(888, header.getInt(0)); // frame_size
            assertEquals(3, header.getShort(14)); // block_count
            assertEquals(880, header.getInt(16 + 32 + 12)); // offset of block 2
        }
        finally
        {
            platform.closeFirmware();
        }
    }

    @Test
    void shotBlockSizeCountsDataBlocksAndTfmSalvoIsRefused()
    {
        // The generator is built without a platform, so only settings drive its results.
        final var generator = new GekkoGenericFwStandardAcquisitionInformationGenerator(null, null, new GekkoGenericFwStandardPlatformTools(false, 64, 64, 64));
        // 3 equals the number of blocks in the standard layout above.
        assertEquals(3, generator.getShotBlockSize(standardSettings()));
        final Salvo silent = salvo(true, 1, 0);
        gate(silent, 0, false, false);
        // A gate with both signal and peak off adds no block, so the count drops to 0.
        assertEquals(0, generator.getShotBlockSize(settings(silent)));
        // A salvo wrapped as ISalvoTFM is refused by the standard generator even though its
        // content is otherwise valid.
        assertThrows(HALSettingsGeneratorDataInvalidException.class, () -> generator.getAcquisitionInformation(settings(tfm(silent, 1))));
    }
}
