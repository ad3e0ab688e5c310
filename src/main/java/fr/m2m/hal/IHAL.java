/*
 * Types for merging data files: each input names one file, and the result gives each file's first
 * and last frame ids and whether the merge succeeded.
 */
package fr.m2m.hal;

import java.io.File;

public interface IHAL {

    interface IMergeInput {
        File getFile();
    }

    interface IMergeResult {
        int getFirstFrameId(File file);

        int getLastFrameId(File file);

        boolean isMergeOk();
    }
}
