/*
 * Checks that PatchCopy.range copies a byte range of a file into a stream, and that it throws an
 * IOException when the file ends before the range does.
 */
package com.velranex.delivery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PatchCopyTest {
    @Rule public TemporaryFolder temporary = new TemporaryFolder();

    @Test public void copiesTheRangeAndRefusesASourceThatEndsEarly() throws Exception {
        File file = temporary.newFile();
        Files.write(file.toPath(), new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9});
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (RandomAccessFile source = new RandomAccessFile(file, "r")) {
            // The expected bytes 3 through 9 show the call takes offset 3 and length 7, which end
            // exactly at the tenth and last byte, through a two-byte array shorter than the range.
            PatchCopy.range(source, 3, 7, output, new byte[2]);
            assertArrayEquals(new byte[] {3, 4, 5, 6, 7, 8, 9}, output.toByteArray());
            // From offset 4, seven bytes would need an eleventh byte, which the ten-byte file
            // lacks.
            assertThrows(IOException.class, () -> PatchCopy.range(source, 4, 7, output, new byte[2]));
        }
    }
}
