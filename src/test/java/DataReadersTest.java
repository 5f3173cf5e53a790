/*
 * Checks the low-level readers: WorldMap's LZMA decoder against data written by XZ for Java, the
 * indexed packed-file format, a resource open, and GameCanvas's archive with its empty,
 * out-of-range and missing entries.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;

import org.junit.Test;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

public class DataReadersTest {

    /**
     * Writes a .lzma stream that records the known uncompressed size, the form decompressLzma is
     * given.
     */
    static byte[] lzma(byte data[], int preset) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        LZMAOutputStream out = new LZMAOutputStream(bytes, new LZMA2Options(preset), data.length);
        out.write(data);
        out.close();
        return bytes.toByteArray();
    }

    @Test
    public void lzmaDecoderRestoresWhatXzWrote() throws Exception {
        // literals, short and long repeats and far matches: a random alphabet with repeated runs
        Random random = new Random(7);
        byte data[] = new byte[200000];
        for (int i = 0; i < data.length; i++) {
            // After the first 5000 bytes, one time in four copies a run of 2 to 301 bytes from 1
            // to 70000 bytes back, cut at the array end; i then skips past the run.
            if (i > 5000 && random.nextInt(4) == 0) {
                int back = 1 + random.nextInt(i > 70000 ? 70000 : i - 1);
                int run = Math.min(2 + random.nextInt(300), data.length - i);
                for (int j = 0; j < run; j++) {
                    data[i + j] = data[i + j - back];
                }
                i += run - 1;
            } else {
                // Other bytes come from all 256 values or only from 0 to 7.
                data[i] = (byte) random.nextInt(random.nextBoolean() ? 256 : 8);
            }
        }
        // The step of 6 runs presets 0 and 6 only.
        for (int preset = 0; preset <= 6; preset += 6) {
            WorldMap.decompressLzma(lzma(data, preset));
            assertArrayEquals(data, WorldMap.decodedData);
        }
    }

    @Test
    public void indexedFileEntriesStartAtThePreviousEnd() throws Exception {
        // A two-byte count of 3, then end offsets 2, 2 and 5 in four bytes each, then the data:
        // entry 0 is 10, 11, entry 1 is empty, and entry 2 is 30, 31, 32.
        byte file[] = { 0, 3, 0, 0, 0, 2, 0, 0, 0, 2, 0, 0, 0, 5, 10, 11, 30, 31, 32 };
        DataInputStream in = WorldMap.openPackedEntry(file, 2);
        assertEquals(3, WorldMap.getEntrySize(2));
        assertEquals(30, in.readByte());
        assertEquals(0, WorldMap.getEntrySize(1));
        assertEquals(2, WorldMap.getEntrySize(0));
        assertEquals(10, WorldMap.openPackedEntry(file, 0).readByte());

        in = WorldMap.openResource("/str.bin", 0);
        assertEquals(64, in.readUnsignedByte());
        assertEquals("i0.png", in.readUTF());
        WorldMap.closeResource(in);
    }

    @Test
    public void adArchiveGivesItsChunksAndNothingForEmptyOrMissingOnes() throws Exception {
        assertTrue(GameCanvas.loadArchive("/ad"));
        byte arrow[] = GameCanvas.getArchiveEntry(3);
        // 0x89 followed by 'P' is how a PNG file begins.
        assertEquals((byte) 0x89, arrow[0]);
        assertEquals('P', arrow[1]);
        assertEquals(arrow.length, GameCanvas.getArchiveEntry(4).length);
        assertNull("entry 2 is empty", GameCanvas.getArchiveEntry(2));
        assertNull(GameCanvas.getArchiveEntry(5));
        assertNull(GameCanvas.getArchiveEntry(-1));
        assertFalse(GameCanvas.loadArchive("/missing"));
    }
}
