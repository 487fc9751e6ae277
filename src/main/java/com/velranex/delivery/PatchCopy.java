/*
 * Copies a byte range from a seekable file into an output stream through a buffer the caller
 * supplies, so one buffer can serve every range of a plan.
 */
package com.velranex.delivery;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Copies one range of a plan's source file, the installed APK or the downloaded patch, into the
 * APK being assembled.
 */
final class PatchCopy {
    private PatchCopy() {}

    /**
     * Copies exactly size bytes from offset. A source that ends first throws, so a shortened file
     * never yields a shorter APK.
     */
    static void range(RandomAccessFile source, long offset, long size, OutputStream destination,
                      byte[] buffer) throws IOException {
        source.seek(offset);
        for (long left = size; left > 0; ) {
            // Each read asks for at most what is left. For example, 20000 bytes with an 8192-byte
            // buffer reads 8192, 8192, then 3616. The int cast cannot overflow because the minimum
            // never exceeds buffer.length.
            int amount = source.read(buffer, 0, (int)Math.min(buffer.length, left));
            if (amount == -1) throw new IOException("range_end");
            destination.write(buffer, 0, amount);
            left -= amount;
        }
    }
}
