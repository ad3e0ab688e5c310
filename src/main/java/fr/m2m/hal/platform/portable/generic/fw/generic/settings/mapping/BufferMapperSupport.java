/*
 * Builds the ordered list of settings groups for a firmware by joining two files: the field
 * definitions parsed from the settings file, and the group order with iteration counts from the
 * groups file. The constructor loads both once, and reload() rebuilds the list from scratch.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardSettingsGenerator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The settings buffer mapping of a firmware: groups.csv ({@code name;iterations}, in buffer order) and the
 * fields of settings.csv.
 */
public class BufferMapperSupport
{
    private final File groupsFile;
    private final File settingsFile;
    private List<MappingGroup> groups;

    public BufferMapperSupport(final File groupsFile, final File settingsFile)
    {
        this.groupsFile = groupsFile;
        this.settingsFile = settingsFile;
        reload();
    }

    /** Reads the two files again. */
    public void reload()
    {
        final List<MappingGroup> fields = GekkoGenericFwStandardSettingsGenerator.createMappingGroupList(settingsFile.getPath());
        final List<MappingGroup> result = new ArrayList<MappingGroup>();
        try
        {
            for (String line : Files.readAllLines(groupsFile.toPath()))
            {
                if (line.isBlank())
                {
                    continue;
                }
                final String[] cols = line.trim().split(";");
                // Groups of settings.csv that groups.csv does not name are left out of the list;
                // among groups with the same name, the first match is taken.
                final MappingGroup group = fields.stream().filter(g -> g.getName().equals(cols[0].trim())).findFirst()
                        .orElseThrow(() -> new HALInternalException("Group \"" + cols[0] + "\" has no field in " + settingsFile));
                // The count is set on the group object parsed from settings.csv; a missing second
                // column throws ArrayIndexOutOfBoundsException, and a non-number throws
                // NumberFormatException.
                group.setIterations(Integer.parseInt(cols[1].trim()));
                result.add(group);
            }
        }
        catch (IOException e)
        {
            throw new HALInternalException("Fail to read " + groupsFile, e);
        }
        // Assigned only after every line has parsed, so a failing reload keeps the previous
        // groups.
        groups = result;
    }

    /** @return the groups in buffer order */
    public List<MappingGroup> getGroups()
    {
        return groups;
    }
}
