/*
 * Walks a moov atom held in a ByteBuffer and shifts every chunk offset in its stco and co64 tables
 * by a fixed amount, so the offsets stay correct after atoms move within the file. patchMoov steps
 * through atom headers, descends into trak, mdia, minf and stbl, and hands each offset table to
 * patchEntry. patchEntry rewrites the entries in place and leaves the buffer positioned after the
 * table.
 */
package net.vellara.jqtfaststart;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class PatchAtoms {

    public static void patchEntry(ByteBuffer moov, String atomType, long offset) {

        // The buffer must sit just after the table's 8-byte atom header. Version/flags is read
        // only to step past it, and the entry count is read as unsigned 32 bits.
        long versionAndFlags = 0xffffffffL & moov.getInt();
        long entryCount = 0xffffffffL & moov.getInt();

        int offsetBytes;
        if (atomType.equals("stco")) {
            offsetBytes = 4;
        } else {
            offsetBytes = 8;
        }

        // For example, 3 stco entries take 12 bytes; the check stops a corrupt count from reading
        // past the buffer.
        long entriesLength = entryCount * offsetBytes;
        if (entriesLength > moov.remaining()) {
            throw new BufferUnderflowException();
        }

        byte[] entriesBytes = new byte[(int) entriesLength];
        moov.get(entriesBytes);

        ByteBuffer entries = ByteBuffer.wrap(entriesBytes);
        // Steps back to the first entry so the put calls below overwrite each entry in place. For
        // example, entries 1000 and 2000 with offset -100 become 900 and 1900.
        moov.position(moov.position() + (-offsetBytes * (int) entryCount));
        while (entries.hasRemaining()) {
            if (offsetBytes == 4) {
                long entry = 0x00000000FFFFFFFFl & entries.getInt();
                moov.putInt((int) (entry + offset));

            } else if (offsetBytes == 8) {
                long entry = 0xFFFFFFFFFFFFFFFFl & entries.getLong();
                entry += offset;
                moov.putLong(entry);
            }
        }
    }

    public static void patchMoov(ByteBuffer buffer, long moovSize, long stop, long patchOffset) {

        while (buffer.position() < stop) {

            Atom atom = Processor.readAtom(buffer);
            String atomType = atom.getType();

            if (atomType.equals("trak") || atomType.equals("mdia") || atomType.equals("minf") || atomType.equals("stbl")) {
                // The nested call shares the same stop, so it keeps walking whatever atoms follow
                // the container until stop is reached.
                patchMoov(buffer, atom.getSize() - 8, stop, patchOffset);
            } else if (atomType.equals("stco") || atomType.equals("co64")) {
                patchEntry(buffer, atomType, patchOffset);
            } else {
                // Any other atom is skipped by its size minus the 8-byte header already read.
                buffer.position((int) (buffer.position() + atom.getSize() - 8));
            }
        }

    }
}
