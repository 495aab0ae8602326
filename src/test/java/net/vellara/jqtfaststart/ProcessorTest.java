/*
 * Builds a minimal MP4 in memory with ftyp, mdat and then moov, runs Processor.process on it and
 * checks the output. The output must be the same length, with moov now directly after ftyp and
 * before mdat. Each of the three chunk offsets in moov's 32-bit stco and 64-bit co64 tables must
 * have grown by exactly moov's length.
 */
package net.vellara.jqtfaststart;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProcessorTest {

    /**
     * Builds one box: a 4-byte big-endian size that counts the 8 header bytes plus the children,
     * the 4-byte type, then the children concatenated in order. For example, atom("mvhd", new
     * byte[12]) is 20 bytes long.
     */
    private static byte[] atom(String type, byte[]... children) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] c : children) body.write(c, 0, c.length);
        ByteBuffer b = ByteBuffer.allocate(8 + body.size());
        b.putInt(8 + body.size()).put(type.getBytes()).put(body.toByteArray());
        return b.array();
    }

    /**
     * Builds a chunk-offset box: 4 zero bytes of version and flags, a 4-byte entry count, then
     * each offset. Offsets are 8 bytes wide for co64 and truncated to 4 bytes for any other type.
     */
    private static byte[] table(String type, long... offsets) {
        boolean wide = type.equals("co64");
        ByteBuffer b = ByteBuffer.allocate(8 + offsets.length * (wide ? 8 : 4));
        b.putInt(0).putInt(offsets.length);
        for (long o : offsets) {
            if (wide) b.putLong(o); else b.putInt((int) o);
        }
        return atom(type, b.array());
    }

    @Test
    public void movesMoovBeforeMdatAndShiftsChunkOffsets() throws Exception {
        // ftyp is 16 bytes, so in the input mdat's payload starts at 24; that is why the stco
        // offsets 24 and 10024 point into mdat.
        byte[] ftyp = atom("ftyp", "isom0000".getBytes());
        byte[] mdat = atom("mdat", new byte[20000]);
        byte[] moov = atom("moov", atom("mvhd", new byte[12]),
                atom("trak", atom("mdia", atom("minf", atom("stbl",
                        table("stco", 24, 10024), table("co64", 5000L))))));
        File in = File.createTempFile("input", ".mp4");
        File out = File.createTempFile("output", ".mp4");
        try (FileOutputStream f = new FileOutputStream(in)) {
            f.write(ftyp);
            f.write(mdat);
            f.write(moov);
        }

        new Processor().process(in.getPath(), out.getPath(), 0);

        ByteBuffer r = ByteBuffer.wrap(Files.readAllBytes(out.toPath()));
        assertEquals(ftyp.length + moov.length + mdat.length, r.limit());
        r.position(ftyp.length + 4);
        assertEquals("moov", new String(new byte[] {r.get(), r.get(), r.get(), r.get()}));
        r.position(ftyp.length + moov.length + 4);
        assertEquals("mdat", new String(new byte[] {r.get(), r.get(), r.get(), r.get()}));
        // stco entries sit after moov, mvhd, trak, mdia, minf, stbl headers and the stco header.
        int stco = ftyp.length + 8 + 20 + 8 + 8 + 8 + 8 + 16;
        // With ftyp 16 and moov 108 bytes, stco sits at 92, and the first offset must read 24 +
        // 108 = 132, the moved payload start.
        assertEquals(24 + moov.length, r.getInt(stco));
        assertEquals(10024 + moov.length, r.getInt(stco + 4));
        // The co64 entry lies past the two 4-byte stco entries and the 16-byte co64 header.
        assertEquals(5000L + moov.length, r.getLong(stco + 8 + 16));
    }
}
