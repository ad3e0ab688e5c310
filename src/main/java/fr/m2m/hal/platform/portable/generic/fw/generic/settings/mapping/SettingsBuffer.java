package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALInvalidValueException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * The settings buffer sent to the firmware: the groups of a {@link BufferMapperSupport} back to back, each
 * iterations x its iteration size, in native byte order. Fields are written by name.
 */
public class SettingsBuffer
{
    private final BufferMapperSupport support;
    private final Map<String, MappingGroup> fieldGroups = new HashMap<String, MappingGroup>();
    private final Map<MappingGroup, Integer> groupOffsets = new HashMap<MappingGroup, Integer>();
    private ByteBuffer buffer;

    public SettingsBuffer(final BufferMapperSupport support)
    {
        this.support = support;
        createBuffer();
    }

    private void createBuffer()
    {
        fieldGroups.clear();
        groupOffsets.clear();
        int size = 0;
        for (MappingGroup group : support.getGroups())
        {
            groupOffsets.put(group, size);
            size += group.getIterations() * group.getIterationSizeInBytes();
            group.getMappings().forEach(m -> fieldGroups.put(m.getName(), group));
        }
        buffer = ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
        initializeWithDefaultValues(0);
    }

    /** Reads the mapping files again and starts a new buffer of default values. */
    public void updateMapping()
    {
        support.reload();
        createBuffer();
    }

    /** @return the whole settings buffer */
    public ByteBuffer getBuff()
    {
        return buffer;
    }

    /** Puts every group back to its default values, checking that nbTimeslots timeslots fit. */
    public void initializeWithDefaultValues(final int nbTimeslots)
    {
        if (nbTimeslots > getIterations("timeslot"))
        {
            throw new HALInvalidValueException("sq_time_slot_number", nbTimeslots);
        }
        for (MappingGroup group : support.getGroups())
        {
            final int size = group.getIterationSizeInBytes();
            for (int i = 0 ; i < group.getIterations() ; i++)
            {
                buffer.put(groupOffsets.get(group) + i * size, group.getDefaultIterationValues(i), 0, size);
            }
        }
    }

    /** @return the iteration count of a group, 0 when it does not exist */
    public int getIterations(final String groupName)
    {
        return support.getGroups().stream().filter(g -> g.getName().equals(groupName)).mapToInt(MappingGroup::getIterations).findFirst().orElse(0);
    }

    /** @return the mapping of a field, null when the firmware has no such field */
    public Mapping getMapping(final String field)
    {
        final MappingGroup group = fieldGroups.get(field);
        return group == null ? null : group.get(field);
    }

    /** @return how many fields prefix{first}, prefix{first + 1}... exist */
    public int count(final String prefix, final int first)
    {
        int n = 0;
        while (fieldGroups.containsKey(prefix + (first + n)))
        {
            n++;
        }
        return n;
    }

    private int offsetOf(final String field, final int iteration)
    {
        final MappingGroup group = fieldGroups.get(field);
        if (group == null)
        {
            throw new HALInternalException("Unknown setting \"" + field + "\"");
        }
        if (iteration < 0 || iteration >= group.getIterations())
        {
            throw new HALInvalidValueException(field, iteration);
        }
        return groupOffsets.get(group) + iteration * group.getIterationSizeInBytes() + group.get(field).getOffsetInBytes();
    }

    /** Writes a field of an iteration of its group, saturated to the field's range. */
    public void set(final String field, final int iteration, final long value)
    {
        final int offset = offsetOf(field, iteration);
        final Mapping m = getMapping(field);
        BufferIO.putSignedCustom(buffer, offset, m.getOffsetInBits(), m.getNbBits(), Math.max(m.getMinValue(), Math.min(m.getMaxValue(), value)));
    }

    public long get(final String field, final int iteration)
    {
        final int offset = offsetOf(field, iteration);
        final Mapping m = getMapping(field);
        final long value = BufferIO.getSignedCustom(buffer, offset, m.getOffsetInBits(), m.getNbBits());
        return m.isSigned() || value >= 0 ? value : value + (1L << m.getNbBits());
    }

    public void set_staticParam_settings_id(final short majorId, final short minorId)
    {
        set("settings_major_id", 0, majorId);
        set("settings_minor_id", 0, minorId);
    }

    public void set_staticParam_frame_version(final short frameVersion)
    {
        set("frame_version", 0, frameVersion);
    }
}
