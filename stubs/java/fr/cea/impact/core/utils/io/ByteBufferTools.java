// Stand-in for the application core library's buffer helpers (fr.cea.impact.core.utils.io.ByteBufferTools).
package fr.cea.impact.core.utils.io;

import java.io.FileOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

public final class ByteBufferTools {

    private ByteBufferTools() {
    }

    /** Writes the whole buffer (0 to limit) to the file, appended or replacing it; the buffer's position is kept. */
    public static void writeToFile(final File file, final ByteBuffer buffer, final boolean append) {
        final ByteBuffer view = buffer.duplicate();
        view.rewind();
        try (FileOutputStream os = new FileOutputStream(file, append)) {
            while (view.hasRemaining()) {
                os.getChannel().write(view);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
