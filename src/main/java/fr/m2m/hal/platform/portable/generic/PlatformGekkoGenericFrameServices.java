/*
 * Merges and filters frame data files, opening each one through CaptureFrameAccess. mergeDataFiles
 * appends the frames of every input to a single output file. It shifts each frame ID by a running
 * offset so that IDs from different inputs never collide, and records each input's shifted ID
 * range in a MergeResult. generateNewDataFiles keeps only the frames whose IDs are in the given
 * set. It writes them to a temporary file beside the data file, then moves that file over the
 * original.
 */
package fr.m2m.hal.platform.portable.generic;

import fr.m2m.capture.Pair;
import fr.m2m.hal.IGeneralPlatformProperties;
import fr.m2m.hal.IHAL;
import fr.m2m.hal.IPlatformFrameServices;
import fr.m2m.hal.access.CaptureFrameAccess;
import fr.m2m.hal.access.IFrameAccess;
import fr.m2m.hal.access.frame.standard.FrameCharacterizer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 *
 * Services around frames
 *
 */
public class PlatformGekkoGenericFrameServices implements IPlatformFrameServices {

	@Override
	public IFrameAccess openDataFile(final File dataFile, final IGeneralPlatformProperties prop) throws IOException {
		return new CaptureFrameAccess(dataFile, prop);
	}

	@Override
	public IHAL.IMergeResult mergeDataFiles(final File dataFile, final Iterable<IHAL.IMergeInput> srcDataFiles, final IGeneralPlatformProperties prop) throws IOException {
		final MergeResult mergeRes = new MergeResult();

		// One buffer is reused for every frame of every input; a new one is allocated only when a
		// frame is larger than its capacity.
		ByteBuffer dataBuffer = null;
		// The offset added to the frame IDs of the current input. If the first input's highest ID
		// is 9, its frames keep IDs 0 to 9 and the second input starts at 10.
		int maxFrameIdOffset = 0;
		// The channel opens with CREATE but without TRUNCATE_EXISTING, so deleting the file first
		// is what ensures the output starts empty.
		Files.deleteIfExists(dataFile.toPath());
		try (
				FileChannel outChan = FileChannel.open(dataFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.SYNC);) {

			for (final IHAL.IMergeInput mergeIn : srcDataFiles) {
				final File inputFile = mergeIn.getFile();

				try (final CaptureFrameAccess inputFileAccess = new CaptureFrameAccess(inputFile, prop);) {

					int maxFrameIdOfCurrentInputFile = 0;
					for (int i = 0; i < inputFileAccess.getAvailableFrameCount(); i++) {
						final int currentFrameId = inputFileAccess.getAvailableFrameId(i);
						maxFrameIdOfCurrentInputFile = Math.max(maxFrameIdOfCurrentInputFile, currentFrameId);

						//Allocate buffer
						final int sizeOfCurrentFrame = (int) inputFileAccess.getFrameInfo().getFrameSize(currentFrameId);
						// clear resets the position and limit so that readFrame fills the reused
						// buffer from its start.
						if (dataBuffer == null || dataBuffer.capacity() < sizeOfCurrentFrame) {
							dataBuffer = inputFileAccess.allocateBuffer(sizeOfCurrentFrame);
						} else {
							dataBuffer.clear();
						}

						//Copy frame from input file to output file
						inputFileAccess.readFrame(currentFrameId, dataBuffer);
						//rewrite Frame id
						dataBuffer.putInt(FrameCharacterizer.positionFrameIdFromHeader(inputFileAccess.getFrameVersion()), maxFrameIdOffset + currentFrameId);

						outChan.write(dataBuffer);
					}



					// The recorded range runs from the offset to the offset plus the input's
					// highest ID, even when the input has no frame with ID 0. The next offset is
					// that end plus one, for example 0 + 9 + 1 = 10.
					mergeRes.addSrcDataFile(inputFile, maxFrameIdOffset, maxFrameIdOffset + maxFrameIdOfCurrentInputFile);

					// update maxFrameIdOffset
					maxFrameIdOffset += maxFrameIdOfCurrentInputFile + 1;

				}
				// Flushes the output to disk after each input file is copied.
				outChan.force(true);
			}
		}
		return mergeRes;
	}



	/**
	 * Maps each source file to its first and last shifted frame ID. A file never passed to
	 * addSrcDataFile has no entry, so both getters then throw NullPointerException.
	 */
	private static class MergeResult implements IHAL.IMergeResult{
		private final Map<File, Pair<Integer, Integer>> frameIdMap;
		MergeResult(){
			frameIdMap = new HashMap<>();
		}
		public void addSrcDataFile(final File file, final int firstFrameId, final int lastFrameId) throws IOException{
			frameIdMap.put(file, Pair.of(firstFrameId, lastFrameId));
		}
		@Override
		public int getFirstFrameId(final File file) {
			return frameIdMap.get(file).getFirst();
		}
		@Override
		public int getLastFrameId(final File file) {
			return frameIdMap.get(file).getSecond();
		}
		@Override
		public boolean isMergeOk() {
			return true;
		}
	}



	@Override
	public boolean generateNewDataFiles(final File data, final Set<Integer> newFrameIds, final IGeneralPlatformProperties prop) throws IOException{

		// Returns false without creating or changing any file.
		if (newFrameIds == null || data == null) {
			return false;
		}

		ByteBuffer dataBuffer = null;
		// The temporary file sits in the same directory as the data file, so the final move stays
		// within one directory.
		final Path newDataPath = data.getParentFile().toPath().resolve("data_tmp.bin");
		Files.deleteIfExists(newDataPath);
		try (
				FileChannel outChan = FileChannel.open(newDataPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.SYNC);) {

			try (final CaptureFrameAccess inputFileAccess = new CaptureFrameAccess(data, prop);) {

				for (int i = 0; i < inputFileAccess.getAvailableFrameCount(); i++) {
					final int currentFrameId = inputFileAccess.getAvailableFrameId(i);

					if (newFrameIds.contains(currentFrameId)) {
						//Allocate buffer
						final int sizeOfCurrentFrame = (int) inputFileAccess.getFrameInfo().getFrameSize(currentFrameId);
						// Unlike the merge, this path allocates the buffer directly and sets it to
						// native byte order.
						if (dataBuffer == null || dataBuffer.capacity() < sizeOfCurrentFrame) {
							dataBuffer = ByteBuffer.allocate(sizeOfCurrentFrame);
							dataBuffer.order(ByteOrder.nativeOrder());
						} else {
							dataBuffer.clear();
						}

						//Copy frame from input file to output file
						inputFileAccess.readFrame(currentFrameId, dataBuffer);

						outChan.write(dataBuffer);
					}

				}

			}
			outChan.force(true);

		}

		// The original file is replaced only after every kept frame has been written and forced to
		// disk.
		Files.move(newDataPath, data.toPath(), StandardCopyOption.REPLACE_EXISTING); // Replace the old data file by the new temporary one.

		return true;
	}

}
