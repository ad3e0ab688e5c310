package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A group of settings: its fields, the default values of each iteration and its iteration count in the buffer.
 */
public class MappingGroup
{
    private final String name;
    private final Map<String, Mapping> mappings = new LinkedHashMap<String, Mapping>();
    private ByteBuffer[] defaultIterationValues;
    private int iterations;

    public MappingGroup(final String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void add(final Mapping mapping)
    {
        mappings.put(mapping.getName(), mapping);
    }

    public Mapping get(final String settingName)
    {
        return mappings.get(settingName);
    }

    public Iterable<Mapping> getMappings()
    {
        return mappings.values();
    }

    /** @return the size of one iteration: up to the end of the last 32-bit word used */
    public int getIterationSizeInBytes()
    {
        int size = 0;
        for (Mapping mapping : mappings.values())
        {
            size = Math.max(size, mapping.getOffsetInBytes() + 4);
        }
        return size;
    }

    public void setDefaultIterationValues(final ByteBuffer[] defaultIterationValues)
    {
        this.defaultIterationValues = defaultIterationValues;
    }

    /** @return the default bytes of an iteration (the first default iteration beyond those given in the file) */
    public ByteBuffer getDefaultIterationValues(final int iteration)
    {
        return defaultIterationValues[iteration < defaultIterationValues.length ? iteration : 0];
    }

    public int getIterations()
    {
        return iterations;
    }

    public void setIterations(final int iterations)
    {
        this.iterations = iterations;
    }
}
