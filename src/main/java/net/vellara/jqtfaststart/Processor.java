/*
 * Rewrites a QuickTime/MP4 file so its moov atom comes before the media data, and drops free atoms
 * on the way. process opens the input and asks getIndex for the top-level atoms. It then works out
 * how far the media data will shift, reads moov into memory and has PatchAtoms adjust its chunk
 * offsets. Finally it writes ftyp, then the patched moov, then every remaining atom except free.
 * readAtom decodes an 8-byte atom header and is also used by PatchAtoms while it walks moov.
 */
package net.vellara.jqtfaststart;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import to.typing.Log;

public class Processor {

    private static final String TAG = null;

    private static final int CHUNK_SIZE = 8192;

    /**
     * A positive limit is compared against the bytes copied so far to stop copying early; 0 copies
     * everything. Every failure surfaces as FastStartException, and the input file is closed on
     * each exit path after it was opened.
     */
    public void process(String inputfile, String outputfile, int limit) throws FastStartException {

        FileChannel dataStream;

        File inputFile = new File(inputfile);
        RandomAccessFile randomAccessFile;
        try {
            randomAccessFile = new RandomAccessFile(inputFile, "r");
            dataStream = randomAccessFile.getChannel();
        } catch (FileNotFoundException ex) {
            Log.e(TAG, "File error: " + ex.getMessage());
            throw new FastStartException(ex.getMessage());
        }

        Atom[] index;
        try {
            index = getIndex(dataStream);
        } catch (FastStartException ex) {
            closeQuietly(randomAccessFile);
            throw ex;
        }

        long mdatPos = Long.MAX_VALUE;
        long freeSize = 0;
        long moovPos = 0;
        long moovSize = 0;

        if (index == null) {
            closeQuietly(randomAccessFile);
            throw new FastStartException("Index is null");
        }

        // Free atoms are counted only while no mdat has been seen yet, which in file order means
        // those lying before mdat.
        for (Atom atom : index) {
            if (atom.getType().equals("moov")) {
                moovPos = atom.getPosition();
                moovSize = atom.getSize();
            } else if (atom.getType().equals("mdat")) {
                mdatPos = atom.getPosition();
            } else if (atom.getType().equals("free") && atom.getPosition() < mdatPos) {
                freeSize += atom.getSize();
                Log.i(TAG, "Removing free atom at " + atom.getPosition() + "( " + atom.getSize() + " bytes)");
            }
        }

        // offset is how far each chunk offset in moov must move. If moov comes after mdat, a
        // 5000-byte moov moves in front of the media and 100 bytes of free go, so offsets grow by
        // 4900. If moov is already first, offset becomes -freeSize, here -100.
        long offset = moovSize - freeSize;

        if (moovPos < mdatPos) {
            offset -= moovSize;
            // When moov is already first and there is nothing to remove, this is reported as an
            // error instead of copying the file.
            if (freeSize == 0) {
                Log.e(TAG, "This file appears to already be setup for streaming!");
                closeQuietly(randomAccessFile);
                throw new FastStartException("already setup for streaming");
            }
        }

        RandomAccessFile randomAccessOutFile = null;
        try {
            // These bounds ensure moov holds at least its header, fits in one ByteBuffer and lies
            // inside the file before it is read.
            if (moovSize < 8 || moovSize > Integer.MAX_VALUE || moovPos < 0 || moovSize > dataStream.size() - moovPos) {
                Log.e(TAG, "Invalid moov atom size: " + moovSize);
                throw new FastStartException("moov atom size is invalid");
            }

            dataStream.position(moovPos);

            ByteBuffer moov = ByteBuffer.allocate((int) moovSize);

            dataStream.read(moov);
            // Skips moov's own 8-byte header so patchMoov starts at its first child. The stop
            // value works out to moovSize, which is the buffer's end.
            moov.position(8);

            PatchAtoms.patchMoov(moov, moovSize - 8, moov.position() + moovSize - 8, offset);

            Log.i(TAG, "Writing output...");

            FileChannel outputStream;
            File outFile = new File(outputfile);
            try {
                randomAccessOutFile = new RandomAccessFile(outFile, "rw");
                outputStream = randomAccessOutFile.getChannel();
            } catch (FileNotFoundException ex) {
                Log.e(TAG, "File error: " + ex.getMessage());
                throw new FastStartException(ex.getMessage());
            }

            for (Atom atom : index) {
                if (atom.getType().equals("ftyp")) {
                    Log.d(TAG, "Writing ftyp at " + atom.getPosition() + " of size " + atom.getSize() + " bytes");
                    dataStream.transferTo(atom.getPosition(), atom.getSize(), outputStream);
                }
            }

            moov.position(0);
            outputStream.write(moov);

            Log.d(TAG, "Current position " + outputStream.position());

            long written = 0;

            for (Atom atom : index) {
                String atomType = atom.getType();
                // Free atoms are dropped wherever they sit, and ftyp and moov were already written
                // ahead of the rest.
                if (atomType.equals("ftyp") || atomType.equals("moov") || atomType.equals("free")) {
                    Log.d(TAG, "Skipping atom: " + atom);
                    continue;
                }
                else {
                    Log.d(TAG, "Writing atom: " + atom);
                    Log.d(TAG, "Wrote " + written + " bytes so far");
                    dataStream.position(atom.getPosition());
                    // Whole CHUNK_SIZE pieces are copied first, then the remainder. For example, a
                    // 20000-byte atom goes as two 8192-byte chunks and then 3616 bytes.
                    for (long x = 0; x < atom.getSize() / CHUNK_SIZE; x++) {
                        long transferred = dataStream.transferTo(dataStream.position(), CHUNK_SIZE, outputStream);
                        dataStream.position(dataStream.position() + transferred);
                        written += CHUNK_SIZE;
                        // This break leaves only the chunk loop, so the remainder step below still
                        // runs for this atom.
                        if (limit > 0 && written >= limit) {
                            break;
                        }
                    }

                    if (atom.getSize() % CHUNK_SIZE != 0) {
                        long transferred = dataStream.transferTo(dataStream.position(), atom.getSize() % CHUNK_SIZE, outputStream);
                        dataStream.position(dataStream.position() + transferred);
                        written += atom.getSize() % CHUNK_SIZE;
                        // This break ends the loop over all atoms.
                        if (limit > 0 && written >= limit) {
                            break;
                        }
                    }
                }
            }

            Log.d(TAG, "Wrote " + written + " bytes");

            randomAccessOutFile.close();
            randomAccessFile.close();

        } catch (IOException ex) {
            throw new FastStartException(ex.getMessage());
        } finally {
            closeQuietly(randomAccessFile);
            if (randomAccessOutFile != null) {
                closeQuietly(randomAccessOutFile);
            }
        }
    }

    /**
     * Close errors are only logged, so cleanup does not replace the exception already being
     * thrown.
     */
    private static void closeQuietly(RandomAccessFile file) {
        try {
            file.close();
        } catch (IOException ex) {
            Log.i(TAG, ex.getMessage());
        }
    }

    /**
     * Scans top-level atom headers from the channel's current position to its end, recording each
     * atom's type, size and start. An I/O error ends the scan quietly with the atoms found so far.
     * The result must contain both moov and mdat, otherwise FastStartException is thrown.
     */
    public Atom[] getIndex(FileChannel dataStream) throws FastStartException {

        ArrayList<Atom> index = new ArrayList<>();

        Log.d(TAG, "Getting index of top level atoms...");

        try {
            while (dataStream.position() != dataStream.size()) {
                long p = 8L;
                Atom atom = readAtom(dataStream);
                // A size of 1 means a 64-bit size follows the type, which makes the header 16
                // bytes instead of 8.
                if (atom.getSize() == 1L) {
                    ByteBuffer buf = ByteBuffer.allocate(8);
                    dataStream.read(buf);
                    buf.position(0);
                    atom.setSize(buf.getLong());
                    p = 16L;
                }
                Log.d(TAG, atom.getType() + ": " + atom.getSize());
                // The atom's start is the current position minus the length of the header just
                // read.
                atom.setPosition(dataStream.position() - p);
                index.add(atom);
                // A size of 0 means the atom runs to the end of the file, so no further atoms
                // follow.
                if (atom.getSize() == 0L) {
                    break;
                }
                dataStream.position(dataStream.position() + atom.getSize() - p);
            }
        } catch (IOException ex) {
            Log.i(TAG, ex.getMessage());
        }

        ArrayList<String> topLevelAtoms = new ArrayList<>(index.size());
        for (Atom atom : index) {
            topLevelAtoms.add(atom.getType());
        }

        String[] requiredAtoms = {"moov", "mdat"};
        for (String key : requiredAtoms) {
            if (!topLevelAtoms.contains(key)) {
                Log.e(TAG, key + " atom not found, is this a valid MOV/MP4 file?");
                throw new FastStartException(key + " missing");
            }
        }

        Atom[] returnIndex = new Atom[index.size()];
        for (int i = 0; i < returnIndex.length; i++) {
            returnIndex[i] = index.get(i);
        }

        return returnIndex;
    }

    public static Atom readAtom(FileChannel dataStream) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(8);

        dataStream.read(buf);
        buf.position(0);

        return readAtom(buf);
    }

    /**
     * The size is read as unsigned 32 bits and the type as 4 bytes in the platform default
     * charset. Position is passed as -1 until the caller sets it, and buf advances by 8.
     */
    public static Atom readAtom(ByteBuffer buf) {
        long size = 0xffffffffl & buf.getInt();
        byte[] typeBytes = new byte[4];
        buf.get(typeBytes);
        String type = new String(typeBytes);

        Atom atom = new Atom(type, -1L, size);

        return atom;
    }
}
