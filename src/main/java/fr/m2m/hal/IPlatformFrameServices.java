/*
 * Data-file services: open a file for frame reading, merge several source files into one, and
 * generate new data files from a set of frame ids.
 */
package fr.m2m.hal;

import fr.m2m.hal.access.IFrameAccess;

import java.io.File;
import java.io.IOException;
import java.util.Set;

public interface IPlatformFrameServices {
    IFrameAccess openDataFile(File dataFile, IGeneralPlatformProperties prop) throws IOException;

    IHAL.IMergeResult mergeDataFiles(File dataFile, Iterable<IHAL.IMergeInput> srcDataFiles, IGeneralPlatformProperties prop) throws IOException;

    boolean generateNewDataFiles(File data, Set<Integer> newFrameIds, IGeneralPlatformProperties prop) throws IOException;
}
