/*
 * Parses a semicolon-separated mapping file into setting entries grouped by their first column,
 * keeping groups, and the entries of each group, in file order. Each call to initialize rereads
 * the whole file and replaces what the previous call loaded; the getters expose the live map, so
 * they reflect the last read, even one stopped by an exception.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads a settings mapping file: one line a field, {@code group;name;offset_bits;nb_bits;type;default values}.
 */
public class MappingFileReader
{
    public static class SettingEntry
    {
        private final String paramName;
        private final int offsetBits;
        private final int nbBits;
        private final String type;
        private final int[] values;

        public SettingEntry(final String paramName, final int offsetBits, final int nbBits, final String type, final int[] values)
        {
            this.paramName = paramName;
            this.offsetBits = offsetBits;
            this.nbBits = nbBits;
            this.type = type;
            this.values = values;
        }

        public String getParamName()
        {
            return paramName;
        }

        public int getOffsetBits()
        {
            return offsetBits;
        }

        public int getNbBits()
        {
            return nbBits;
        }

        public String getType()
        {
            return type;
        }

        public int[] getValues()
        {
            return values;
        }
    }

    private final String fileName;
    /**
     * LinkedHashMap keeps groups in the order they first appear in the file.
     */
    private final Map<String, List<SettingEntry>> entries = new LinkedHashMap<String, List<SettingEntry>>();

    public MappingFileReader(final String fileName)
    {
        this.fileName = fileName;
    }

    public void initialize() throws IOException
    {
        entries.clear();
        for (String line : Files.readAllLines(Paths.get(fileName)))
        {
            if (line.isBlank())
            {
                continue;
            }
            // String.split drops trailing empty columns, so a line whose last column is empty has
            // fewer than six and is rejected.
            final String[] cols = line.trim().split(";");
            if (cols.length != 6)
            {
                throw new IOException(fileName + ": invalid line \"" + line + "\"");
            }
            // Non-numeric columns throw NumberFormatException, not IOException.
            final int offsetBits = Integer.parseInt(cols[2].trim());
            final int nbBits = Integer.parseInt(cols[3].trim());
            final String type = cols[4].trim();
            // Each field must fit in one 32-bit word: offset 16 with 16 bits passes, offset 20
            // with 16 bits is rejected.
            if (offsetBits + nbBits > 32 || !(type.equals(Mapping.SIGNED) || type.equals("unsigned")))
            {
                throw new IOException(fileName + ": invalid line \"" + line + "\"");
            }
            final String[] defaults = cols[5].trim().split(" +");
            final int[] values = new int[defaults.length];
            for (int i = 0 ; i < values.length ; i++)
            {
                // Parsing as long then narrowing accepts unsigned 32-bit values: 4294967295
                // becomes -1.
                values[i] = (int)Long.parseLong(defaults[i]);
            }
            entries.computeIfAbsent(cols[0].trim(), k -> new ArrayList<SettingEntry>())
                   .add(new SettingEntry(cols[1].trim(), offsetBits, nbBits, type, values));
        }
    }

    /** @return the group names in file order */
    public Set<String> getGroupName()
    {
        // Returns the live key set, so it changes when initialize runs again.
        return entries.keySet();
    }

    public Map<String, List<SettingEntry>> getEntries()
    {
        return entries;
    }
}
